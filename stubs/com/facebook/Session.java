// Stand-in for the Facebook SDK 3's Session (not served here): just the members this game calls.
// The token of a login is cached in SharedPreferences, so a later openActiveSession opens from it
// without the login UI. The login UI signs in the Graph's login user (see Graph.setLoginUser).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session
{
    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest
    {
        private final List<String> m_permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions)
        {
            m_permissions = permissions;
        }
    }

    private static final String TOKEN_CACHE = "com.facebook.Session.TokenCache";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_PERMISSIONS = "permissions";

    private static Session ms_activeSession;

    private final Context m_context;
    private final StatusCallback m_callback;
    private final Set<String> m_permissions = new LinkedHashSet<String>();
    private SessionState m_state;
    private String m_token;

    private Session(Context context, StatusCallback callback)
    {
        m_context = context.getApplicationContext();
        m_callback = callback;
    }

    public static Session getActiveSession()
    {
        return ms_activeSession;
    }

    /**
     * Opens at once from a cached token. Without one, shows the login UI when allowed (the
     * session opens or closes later), else answers null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback)
    {
        SharedPreferences cache = activity.getApplicationContext().getSharedPreferences(TOKEN_CACHE, 0);
        String token = cache.getString(KEY_TOKEN, null);

        if ( token == null && !allowLoginUI )
        {
            return null;
        }

        Session session = new Session(activity, callback);
        ms_activeSession = session;

        // A cached token is taken as is; the SDK also checks that a cached token has not expired.
        if ( token != null )
        {
            session.m_token = token;
            String cached = cache.getString(KEY_PERMISSIONS, "");
            if ( cached.length() > 0 )
            {
                session.m_permissions.addAll(Arrays.asList(cached.split(",")));
            }
            session.setState(SessionState.OPENED, null);
        }
        else
        {
            session.m_state = SessionState.OPENING;
            session.showLoginUi(permissions);
        }
        return session;
    }

    public boolean isOpened()
    {
        return m_state == SessionState.OPENED;
    }

    public String getAccessToken()
    {
        return m_token;
    }

    public boolean isPermissionGranted(String permission)
    {
        return m_permissions.contains(permission);
    }

    /**
     * The user grants what is asked, later on the main thread.
     */
    public void requestNewReadPermissions(final NewPermissionsRequest request)
    {
        if ( !isOpened() )
        {
            throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not open.");
        }

        // The SDK reports granted permissions to the status callback as OPENED_TOKEN_UPDATED; here
        // the callback is not called.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if ( isOpened() && request.m_permissions != null )
                {
                    m_permissions.addAll(request.m_permissions);
                    saveTokenCache();
                }
            }
        });
    }

    public void closeAndClearTokenInformation()
    {
        m_context.getSharedPreferences(TOKEN_CACHE, 0).edit().clear().commit();
        m_token = null;
        m_permissions.clear();
        if ( m_state != SessionState.CLOSED )
        {
            setState(SessionState.CLOSED, null);
        }
    }

    /**
     * This stand-in's login UI is no activity, so no result is ever pending here.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    private void showLoginUi(final List<String> permissions)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                String token = Graph.logIn();
                if ( token == null )
                {
                    setState(SessionState.CLOSED, new FacebookException("Log in attempt aborted."));
                    return;
                }

                m_token = token;
                if ( permissions != null )
                {
                    // Every permission asked for counts as granted, whereas on Facebook the user
                    // may decline some.
                    m_permissions.addAll(permissions);
                }
                saveTokenCache();
                setState(SessionState.OPENED, null);
            }
        });
    }

    private void saveTokenCache()
    {
        m_context.getSharedPreferences(TOKEN_CACHE, 0).edit()
            .putString(KEY_TOKEN, m_token)
            .putString(KEY_PERMISSIONS, TextUtils.join(",", m_permissions))
            .commit();
    }

    private void setState(final SessionState state, final Exception exception)
    {
        m_state = state;
        if ( m_callback != null )
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    m_callback.call(Session.this, state, exception);
                }
            });
        }
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void forgetActiveSession()
    {
        ms_activeSession = null;
    }
}
