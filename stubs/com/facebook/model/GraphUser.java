// Stand-in for the Facebook SDK 3's GraphUser (not served here): just the members this game calls.
package com.facebook.model;

public interface GraphUser extends GraphObject
{
    String getId();

    String getName();
}
