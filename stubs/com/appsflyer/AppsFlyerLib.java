// Stand-in for the AppsFlyer SDK's AppsFlyerLib (not served here): just the members this game calls.
// The key is kept; sendTracking records each launch, and getAppsFlyerUID makes the install's id on
// first use, both in the SharedPreferences of the context given.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppsFlyerLib {
    private static final String PREFERENCES = "appsflyer";
    private static String ms_appsFlyerKey = null;

    public static void setAppsFlyerKey(String key) {
        ms_appsFlyerKey = key;
    }

    /**
     * Records the launch (count and time, under the key) for this install; nothing without a key.
     */
    public static void sendTracking(Context context) {
        if (ms_appsFlyerKey == null || ms_appsFlyerKey.isEmpty()) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit()
                .putString("key", ms_appsFlyerKey)
                .putInt("launches", preferences.getInt("launches", 0) + 1)
                .putLong("last_launch", System.currentTimeMillis())
                .apply();
    }

    /**
     * One id per install: made on first use and kept. Synchronized, as the engine asks from its
     * own thread.
     */
    public static synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID();
            preferences.edit().putString("uid", uid).commit();
        }
        return uid;
    }
}
