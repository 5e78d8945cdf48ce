// Stand-in for the Facebook SDK 3's GraphMultiResult (not served here): just the members this game calls.
package com.facebook.model;

public interface GraphMultiResult extends GraphObject
{
    GraphObjectList<GraphObject> getData();
}
