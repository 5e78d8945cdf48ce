// Stand-in for the Fyber SDK's InterstitialRequester (not served here): just the members this game calls.
// request answers later on the main thread with the interstitial intent, or an error before Fyber is started.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class InterstitialRequester {
    private final RequestCallback m_callback;

    private InterstitialRequester(RequestCallback callback) {
        m_callback = callback;
    }

    public static InterstitialRequester create(RequestCallback callback) {
        return new InterstitialRequester(callback);
    }

    public void request(Context context) {
        AdRequest.answer(m_callback, AdFormat.INTERSTITIAL);
    }
}
