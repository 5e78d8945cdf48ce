// Stand-in for the Tapjoy SDK's TJPlacementVideoListener (not served here): just the members this game implements.
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String error);

    void onVideoComplete(TJPlacement placement);
}
