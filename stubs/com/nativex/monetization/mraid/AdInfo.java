// Stand-in for the NativeX SDK's AdInfo (not served here): just the member this game calls.
package com.nativex.monetization.mraid;

import com.nativex.monetization.enums.NativeXAdPlacement;

public class AdInfo {
    private final NativeXAdPlacement m_placement;

    /** Made by this stand-in's MonetizationManager for the placement an event is about. */
    public AdInfo(NativeXAdPlacement placement) {
        m_placement = placement;
    }

    public String getPlacement() {
        return m_placement.name();
    }
}
