package sts.game.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sts.game.GameActivity;

/**
 * Owns the GoogleApiClient of the Games API and the given scopes. It connects on start or when the
 * user asks, and tells its listener how each sign-in ended. A failed sign-in that the user started
 * and that has a resolution is resolved through an activity; its result comes back through the
 * request callback registered with GameActivity.
 */
public class GoogleApiClientHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    public interface GoogleApiClientHelperListener
    {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    // Bit of the clients flag that asks for the Games API.
    public static final int CLIENT_GAMES = 1;
    // Result code of a Games activity when the client must connect again.
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    public GoogleApiClientHelper(GameActivity activity, int clients, Collection<Scope> scopes, String packageName)
    {
        m_activity = activity;
        m_clients = clients;
        m_scopes = new ArrayList<Scope>(scopes);
        m_packageName = packageName;
        m_resolutionRequestCode = 0;
    }

    /**
     * Builds the client and registers the request callback for sign-in resolutions. The listener
     * then receives onSignInSucceeded and onSignInFailed.
     */
    public void setup(GoogleApiClientHelperListener listener)
    {
        m_listener = listener;

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_activity, this, this);
        if ( ( m_clients & CLIENT_GAMES ) != 0 )
        {
            builder.addApi(Games.API);
            builder.addScope(Games.SCOPE_GAMES);
        }
        for ( Scope scope : m_scopes )
        {
            builder.addScope(scope);
        }
        m_apiClient = builder.build();

        if ( m_resolutionRequestCode == 0 )
        {
            m_resolutionRequestCode = m_activity.registerRequestCallback(new ResolutionRequestCallback());
        }
    }

    public void enableDebugLog(boolean enabled)
    {
        m_debugLog = enabled;
    }

    /**
     * May run on a background thread. An already connected client reports success again.
     */
    public void beginUserInitiatedSignIn()
    {
        debugLog("beginUserInitiatedSignIn");
        m_userInitiated = true;

        if ( m_apiClient.isConnected() )
        {
            notifyListener(true);
        }
        else if ( !m_connecting )
        {
            connect();
        }
    }

    /**
     * True from connect until the sign-in has ended, including while a resolution is shown.
     */
    public boolean isConnecting()
    {
        return m_connecting;
    }

    public void onStart(GameActivity activity)
    {
        debugLog("onStart");
        m_activity = activity;

        if ( !m_apiClient.isConnected() && !m_connecting )
        {
            connect();
        }
    }

    /**
     * Disconnects. A resolution still on screen keeps its sign-in going, since its result comes
     * back later.
     */
    public void onStop()
    {
        debugLog("onStop");
        m_apiClient.disconnect();

        if ( !m_resolving )
        {
            m_connecting = false;
        }
    }

    public void signOut()
    {
        debugLog("signOut");
        m_userInitiated = false;

        if ( m_apiClient.isConnected() )
        {
            Games.signOut(m_apiClient);
        }
        m_apiClient.disconnect();
        m_connecting = false;
    }

    public void disconnect()
    {
        debugLog("disconnect");
        m_apiClient.disconnect();
        m_connecting = false;
    }

    public GoogleApiClient getApiClient()
    {
        return m_apiClient;
    }

    public void unsubscribeFromResultCodes()
    {
        if ( m_resolutionRequestCode != 0 )
        {
            m_activity.unregisterRequestCallback(m_resolutionRequestCode);
            m_resolutionRequestCode = 0;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        debugLog("connected");
        m_connecting = false;
        m_userInitiated = false;
        notifyListener(true);
    }

    /**
     * Only a sign-in the user started shows a resolution. Any other failure ends the sign-in.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        debugLog("connection failed: " + result.getErrorCode());

        if ( m_userInitiated && result.hasResolution() && m_resolutionRequestCode != 0 )
        {
            try
            {
                m_resolving = true;
                result.startResolutionForResult(m_activity, m_resolutionRequestCode);
                return;
            }
            catch ( IntentSender.SendIntentException e )
            {
                debugLog("resolution could not be started");
                m_resolving = false;
            }
        }

        m_connecting = false;
        m_userInitiated = false;
        notifyListener(false);
    }

    private void connect()
    {
        debugLog("connecting");
        m_connecting = true;
        m_apiClient.connect();
    }

    private void notifyListener(boolean success)
    {
        if ( m_listener != null )
        {
            if ( success )
            {
                m_listener.onSignInSucceeded();
            }
            else
            {
                m_listener.onSignInFailed();
            }
        }
    }

    private void debugLog(String message)
    {
        if ( m_debugLog )
        {
            Log.d(m_packageName, "GoogleApiClientHelper: " + message);
        }
    }

    /**
     * A resolved sign-in (RESULT_OK), or one that must reconnect, connects again. Anything else,
     * such as the user cancelling, ends the sign-in as failed.
     */
    private class ResolutionRequestCallback implements GameActivity.RequestCallback
    {
        @Override
        public void execute(int resultCode, Intent data)
        {
            debugLog("resolution result " + resultCode);

            if ( !m_resolving )
            {
                return;
            }
            m_resolving = false;

            if ( resultCode == Activity.RESULT_OK || resultCode == RESULT_RECONNECT_REQUIRED )
            {
                m_apiClient.disconnect();
                connect();
            }
            else
            {
                m_connecting = false;
                m_userInitiated = false;
                notifyListener(false);
            }
        }
    }

    private GameActivity m_activity;
    private final int m_clients;
    private final List<Scope> m_scopes;
    private final String m_packageName;
    private GoogleApiClientHelperListener m_listener;
    private GoogleApiClient m_apiClient;
    private int m_resolutionRequestCode;
    private boolean m_debugLog;
    private volatile boolean m_connecting;
    private volatile boolean m_userInitiated;
    private volatile boolean m_resolving;
}
