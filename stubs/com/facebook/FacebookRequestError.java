// Stand-in for the Facebook SDK 3's FacebookRequestError (not served here): just the members this game calls.
package com.facebook;

public class FacebookRequestError
{
    private final int m_code;
    private final String m_message;

    FacebookRequestError(int code, String message)
    {
        m_code = code;
        m_message = message;
    }

    @Override
    public String toString()
    {
        return "{FacebookRequestError: code: " + m_code + ", message: " + m_message + "}";
    }
}
