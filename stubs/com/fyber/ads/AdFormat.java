// Stand-in for the Fyber SDK's AdFormat (not served here): the formats of the three requesters this game uses.
package com.fyber.ads;

public enum AdFormat {
    OFFER_WALL,
    REWARDED_VIDEO,
    INTERSTITIAL
}
