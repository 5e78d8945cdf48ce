// Stand-in for the Trialpay SDK's Trialpay class (not served here): just the members this game calls.
// It keeps the app key, the sid and the listener that fired events report to.
package com.trialpay.android;

import android.content.Context;

import java.util.Map;

public class Trialpay {
    public interface EventListener {
        boolean shouldOpen(TrialpayEvent event);

        void onClosed(TrialpayEvent event);

        void onUnavailable(TrialpayEvent event);

        void openFlow(TrialpayEvent event, String flowUUID);
    }

    static String ms_appKey = null;
    static String ms_sid = null;
    static EventListener ms_listener = null;

    public static void initApp(Context context, String appKey, String sid) {
        ms_appKey = appKey;
        ms_sid = sid;
    }

    public static void setSid(String sid) {
        ms_sid = sid;
    }

    public static void setEventListener(EventListener listener) {
        ms_listener = listener;
    }

    public static TrialpayEvent createEvent(String eventName, Map<String, String> customParams) {
        return new TrialpayEvent(eventName, customParams);
    }
}
