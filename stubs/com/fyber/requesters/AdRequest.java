// Part of the Fyber requesters' stand-ins (not an SDK class): the answer all three give, later on
// the main thread: the format's intent once Fyber is started, a request error before.
package com.fyber.requesters;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;

class AdRequest {
    static void answer(final RequestCallback callback, final AdFormat format) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = Fyber.adIntent(format);
            if (intent != null) {
                callback.onAdAvailable(intent);
            } else {
                callback.onRequestError(new RequestError(format));
            }
        });
    }
}
