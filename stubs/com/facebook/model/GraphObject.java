// Stand-in for the Facebook SDK 3's GraphObject (not served here): just the members this game calls.
// Views of it are made by GraphViews over a JSON object.
package com.facebook.model;

public interface GraphObject
{
}
