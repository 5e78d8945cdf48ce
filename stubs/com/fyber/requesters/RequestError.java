// Stand-in for the Fyber SDK's RequestError (not served here): just the member this game calls.
package com.fyber.requesters;

import com.fyber.ads.AdFormat;

public class RequestError {
    private final String m_description;

    RequestError(AdFormat format) {
        m_description = "Fyber was not started before the " + format + " request";
    }

    public String getDescription() {
        return m_description;
    }
}
