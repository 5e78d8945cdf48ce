// Stand-in for Google Play services' Api (not served here): just the members this game calls.
package com.google.android.gms.common.api;

public final class Api
{
    private final String m_name;

    public Api(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
