// Stand-in for the Fyber SDK's OfferWallRequester (not served here): just the members this game calls.
// request answers later on the main thread with the offer wall intent, or an error before Fyber is started.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class OfferWallRequester {
    private final RequestCallback m_callback;

    private OfferWallRequester(RequestCallback callback) {
        m_callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public void request(Context context) {
        AdRequest.answer(m_callback, AdFormat.OFFER_WALL);
    }
}
