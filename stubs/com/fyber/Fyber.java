// Stand-in for the Fyber SDK's Fyber class (not served here): just the members this game calls.
// Fyber.with(appId, activity)...start() keeps the settings as the started SDK; the requesters of
// this stand-in ask it, through adIntent, for the intent that shows an ad of their format.
package com.fyber;

import android.app.Activity;
import android.content.Intent;

import com.fyber.ads.AdFormat;

public class Fyber {
    private static Fyber ms_started = null;

    private final String m_appId;
    private final Activity m_activity;
    private String m_userId = null;
    private String m_securityToken = null;

    private Fyber(String appId, Activity activity) {
        m_appId = appId;
        m_activity = activity;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId, activity);
    }

    public Fyber withUserId(String userId) {
        m_userId = userId;
        return this;
    }

    public Fyber withSecurityToken(String securityToken) {
        m_securityToken = securityToken;
        return this;
    }

    public void start() {
        if (m_appId == null || m_appId.isEmpty() || m_activity == null) {
            throw new IllegalArgumentException("Fyber needs an app id and an activity to start");
        }
        ms_started = this;
    }

    /**
     * Not an SDK member: the link from this stand-in's requesters. The intent showing an ad of the
     * format for the started app and user, or null while Fyber has not been started.
     */
    public static Intent adIntent(AdFormat format) {
        Fyber started = ms_started;
        if (started == null) {
            return null;
        }
        Intent intent = new Intent("com.fyber.SHOW_" + format.name());
        intent.putExtra("app_id", started.m_appId);
        intent.putExtra("user_id", started.m_userId);
        intent.putExtra("security_token", started.m_securityToken);
        return intent;
    }
}
