// Stand-in for the Fyber SDK's RequestCallback (not served here): just the members this game implements.
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface RequestCallback {
    void onRequestError(RequestError error);

    void onAdAvailable(Intent intent);

    void onAdNotAvailable(AdFormat adFormat);
}
