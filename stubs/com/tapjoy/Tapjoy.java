// Stand-in for the Tapjoy SDK's Tapjoy class (not served here): just the members this game calls.
// It keeps the app id of a successful connect, the user id and the started activity; placements
// read them when they show content.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    static String ms_appId = null;
    static String ms_userId = null;
    static Activity ms_activity = null;

    public static void setUserID(String userId) {
        ms_userId = userId;
    }

    /**
     * Succeeds for a non-empty app id and fails otherwise; the listener hears later, on the main
     * thread.
     */
    public static void connect(Context context, final String appId, Hashtable<String, Object> flags, final TJConnectListener listener) {
        final boolean connected = appId != null && !appId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected) {
                ms_appId = appId;
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        });
    }

    public static void onActivityStart(Activity activity) {
        ms_activity = activity;
    }

    public static void onActivityStop(Activity activity) {
        if (ms_activity == activity) {
            ms_activity = null;
        }
    }
}
