// Stand-in for the Facebook SDK 3's Request (not served here): just the members this game calls.
// It is answered by the stand-in's in-memory Graph, later on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request
{
    public interface Callback
    {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session m_session;
    private final String m_graphPath;
    private final Bundle m_parameters;
    private final HttpMethod m_method;
    private final Callback m_callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method)
    {
        this(session, graphPath, parameters, method, null);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod method, Callback callback)
    {
        m_session = session;
        m_graphPath = graphPath;
        m_parameters = ( parameters == null ) ? new Bundle() : parameters;
        m_method = ( method == null ) ? HttpMethod.GET : method;
        m_callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback)
    {
        return new Request(session, "me", null, HttpMethod.GET, new Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                if ( callback != null )
                {
                    callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                }
            }
        });
    }

    /**
     * The SDK's executeAsync returns a RequestAsyncTask; this one returns nothing.
     */
    public void executeAsync()
    {
        final String token = ( m_session == null ) ? null : m_session.getAccessToken();

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the fields parameter reaches the Graph; the SDK sends every parameter in
                // the bundle.
                Response response = Graph.answer(token, m_graphPath, m_parameters.getString("fields"), m_method);
                if ( m_callback != null )
                {
                    m_callback.onCompleted(response);
                }
            }
        });
    }
}
