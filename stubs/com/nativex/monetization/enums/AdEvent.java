// Stand-in for the NativeX SDK's AdEvent (not served here): the events this game's fetch listeners handle.
package com.nativex.monetization.enums;

public enum AdEvent {
    FETCHED,
    NO_AD,
    ERROR
}
