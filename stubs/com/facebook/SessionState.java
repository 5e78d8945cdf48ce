// Stand-in for the Facebook SDK 3's SessionState (not served here): just the members this game calls.
package com.facebook;

public enum SessionState
{
    OPENING,
    OPENED,
    CLOSED;

    public boolean isOpened()
    {
        return this == OPENED;
    }

    public boolean isClosed()
    {
        return this == CLOSED;
    }
}
