// Stand-in for the Fyber SDK's RewardedVideoRequester (not served here): just the members this game calls.
// request answers later on the main thread with the rewarded video intent, or an error before Fyber is started.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {
    private final RequestCallback m_callback;

    private RewardedVideoRequester(RequestCallback callback) {
        m_callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public void request(Context context) {
        AdRequest.answer(m_callback, AdFormat.REWARDED_VIDEO);
    }
}
