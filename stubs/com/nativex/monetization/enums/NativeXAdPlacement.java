// Stand-in for the NativeX SDK's NativeXAdPlacement (not served here): the placements this game uses.
package com.nativex.monetization.enums;

public enum NativeXAdPlacement {
    Store_Open,
    Game_Launch
}
