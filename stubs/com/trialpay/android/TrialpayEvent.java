// Stand-in for the Trialpay SDK's TrialpayEvent (not served here): just the member this game calls.
// fire() answers later on the main thread: onUnavailable when the app was never initialized with
// a key; otherwise, if the listener's shouldOpen agrees, openFlow with a flow id made from the app
// key, sid, event and flow count, then onClosed.
package com.trialpay.android;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class TrialpayEvent {
    private static int ms_flowCount = 0;

    private final String m_name;
    private final Map<String, String> m_customParams;

    TrialpayEvent(String name, Map<String, String> customParams) {
        m_name = name;
        m_customParams = customParams;
    }

    public void fire() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            final Trialpay.EventListener listener = Trialpay.ms_listener;
            if (listener == null) {
                return;
            }
            if (Trialpay.ms_appKey == null || Trialpay.ms_appKey.isEmpty()) {
                listener.onUnavailable(this);
                return;
            }
            if (!listener.shouldOpen(this)) {
                return;
            }
            String flow = Trialpay.ms_appKey + "\n" + Trialpay.ms_sid + "\n" + m_name + "\n" + m_customParams + "\n" + (++ms_flowCount);
            listener.openFlow(this, UUID.nameUUIDFromBytes(flow.getBytes(StandardCharsets.UTF_8)).toString());
            handler.post(() -> listener.onClosed(this));
        });
    }
}
