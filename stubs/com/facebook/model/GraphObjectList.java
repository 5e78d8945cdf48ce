// Stand-in for the Facebook SDK 3's GraphObjectList (not served here): just the members this game calls.
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T>
{
    <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
