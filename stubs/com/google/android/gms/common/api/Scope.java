// Stand-in for Google Play services' Scope (not served here): just the members this game calls.
package com.google.android.gms.common.api;

public final class Scope
{
    private final String m_scopeUri;

    public Scope(String scopeUri)
    {
        m_scopeUri = scopeUri;
    }

    @Override
    public String toString()
    {
        return m_scopeUri;
    }
}
