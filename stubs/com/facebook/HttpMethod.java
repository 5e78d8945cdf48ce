// Stand-in for the Facebook SDK 3's HttpMethod (not served here): just the members this game calls.
package com.facebook;

public enum HttpMethod
{
    GET,
    DELETE
}
