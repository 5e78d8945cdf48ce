// Stand-in for Google Play services' GoogleApiClient (not served here): just the members this game calls.
// connect signs the device's player in and reports connected later, on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final Context m_context;
        private final ConnectionCallbacks m_callbacks;
        private final List<Api> m_apis = new ArrayList<Api>();
        private final List<Scope> m_scopes = new ArrayList<Scope>();

        /**
         * The failure listener is dropped. Play services calls it when connecting fails, but this
         * stub's connect never fails, and the scopes added later are never used.
         */
        public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener)
        {
            m_context = context;
            m_callbacks = connectedListener;
        }

        public Builder addApi(Api api)
        {
            m_apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope)
        {
            m_scopes.add(scope);
            return this;
        }

        public GoogleApiClient build()
        {
            if ( m_apis.isEmpty() )
            {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Context m_context;
    private final ConnectionCallbacks m_callbacks;
    private final List<Api> m_apis;
    private volatile boolean m_connected;
    // Bumped by connect and disconnect, so a pending connect that was disconnected is dropped.
    private volatile int m_attempt;

    private GoogleApiClient(Builder builder)
    {
        m_context = builder.m_context;
        m_callbacks = builder.m_callbacks;
        m_apis = new ArrayList<Api>(builder.m_apis);
    }

    public Context getContext()
    {
        return m_context;
    }

    /**
     * This stub only posts a success. Play services' connect binds to the services and signs the
     * player in.
     */
    public synchronized void connect()
    {
        if ( m_connected )
        {
            return;
        }
        final int attempt = ++m_attempt;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized ( GoogleApiClient.this )
                {
                    if ( attempt != m_attempt || m_connected )
                    {
                        return;
                    }
                    m_connected = true;
                }
                if ( m_callbacks != null )
                {
                    m_callbacks.onConnected(null);
                }
            }
        });
    }

    public synchronized void disconnect()
    {
        m_attempt++;
        m_connected = false;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public boolean hasConnectedApi(Api api)
    {
        return m_connected && m_apis.contains(api);
    }
}
