// Stand-in for the Facebook SDK 3's FacebookException (not served here): just the members this game calls.
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException(String message)
    {
        super(message);
    }
}
