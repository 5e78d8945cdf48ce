// Stand-in for the Facebook SDK 3's Response (not served here): just the members this game calls.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphViews;

import org.json.JSONObject;

public class Response
{
    private final JSONObject m_body;
    private final FacebookRequestError m_error;

    Response(JSONObject body, FacebookRequestError error)
    {
        m_body = body;
        m_error = error;
    }

    public FacebookRequestError getError()
    {
        return m_error;
    }

    /**
     * A typed view over the JSON body: each getXxx() reads the field xxx. Null on an error.
     */
    public <T extends GraphObject> T getGraphObjectAs(Class<T> type)
    {
        return ( m_body == null ) ? null : GraphViews.create(m_body, type);
    }
}
