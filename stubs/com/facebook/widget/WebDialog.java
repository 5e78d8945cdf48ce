// Stand-in for the Facebook SDK 3's WebDialog (not served here): just the members this game calls.
// The requests dialog sends one request to each id in its "to" parameter through the stand-in's
// Graph and answers later, on the main thread, with "request" and the recipients as to[0], to[1]...
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Graph;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class WebDialog
{
    public interface OnCompleteListener
    {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder
    {
        private final Session m_session;
        private final Bundle m_parameters;
        private OnCompleteListener m_listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters)
        {
            m_session = session;
            m_parameters = ( parameters == null ) ? new Bundle() : new Bundle(parameters);
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener)
        {
            m_listener = listener;
            return this;
        }

        public WebDialog build()
        {
            return new WebDialog(m_session, m_parameters, m_listener);
        }
    }

    private final Session m_session;
    private final Bundle m_parameters;
    private final OnCompleteListener m_listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener)
    {
        m_session = session;
        m_parameters = parameters;
        m_listener = listener;
    }

    /**
     * Unlike the SDK's WebDialog, a Dialog that loads the requests page for the user to pick
     * recipients and send, this stub shows nothing. It posts to the main thread and answers from
     * the "to" and "data" parameters alone, with no one asked.
     */
    public void show()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                List<String> recipients = new ArrayList<String>();
                String to = m_parameters.getString("to");
                for ( String id : ( to == null ) ? new String[0] : to.split(",") )
                {
                    if ( id.trim().length() > 0 )
                    {
                        recipients.add(id.trim());
                    }
                }

                Bundle values = null;
                FacebookException error = null;
                String requestId = null;
                if ( recipients.isEmpty() )
                {
                    error = new FacebookException("User canceled the request: no recipients.");
                }
                else if ( ( requestId = Graph.sendRequest(( m_session == null ) ? null : m_session.getAccessToken(), recipients, m_parameters.getString("data")) ) == null )
                {
                    error = new FacebookException("Invalid OAuth access token.");
                }
                else
                {
                    values = new Bundle();
                    values.putString("request", requestId);
                    for ( int i = 0; i < recipients.size(); i++ )
                    {
                        values.putString("to[" + i + "]", recipients.get(i));
                    }
                }

                if ( m_listener != null )
                {
                    m_listener.onComplete(values, error);
                }
            }
        });
    }
}
