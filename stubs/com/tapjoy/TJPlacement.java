// Stand-in for the Tapjoy SDK's TJPlacement (not served here): just the members this game calls.
// requestContent makes the content ready; showContent uses it up, starts an activity for it and
// reports show, video start and completion (with a video listener) and dismissal on the main thread.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    private static final String ACTION_SHOW_CONTENT = "com.tapjoy.SHOW_CONTENT";

    private final Context m_context;
    private final String m_name;
    private final TJPlacementListener m_listener;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private TJPlacementVideoListener m_videoListener = null;
    private boolean m_contentReady = false;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        m_context = context;
        m_name = placementName;
        m_listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        m_videoListener = listener;
    }

    public void requestContent() {
        m_mainHandler.post(() -> {
            m_contentReady = true;
            m_listener.onRequestSuccess(this);
            m_listener.onContentReady(this);
        });
    }

    public boolean isContentReady() {
        return m_contentReady;
    }

    public void showContent() {
        if (!m_contentReady) {
            return;
        }
        m_contentReady = false;

        Intent intent = new Intent(ACTION_SHOW_CONTENT);
        intent.putExtra("placement", m_name);
        intent.putExtra("app_id", Tapjoy.ms_appId);
        intent.putExtra("user_id", Tapjoy.ms_userId);
        Activity activity = Tapjoy.ms_activity;
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_context.startActivity(intent);
        }

        m_mainHandler.post(() -> {
            m_listener.onContentShow(this);
            if (m_videoListener != null) {
                m_videoListener.onVideoStart(this);
                m_videoListener.onVideoComplete(this);
            }
            m_listener.onContentDismiss(this);
        });
    }
}
