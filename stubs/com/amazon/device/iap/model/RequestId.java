// Stand-in for the Amazon In-App Purchasing SDK's RequestId (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId
{
    @Override
    public String toString()
    {
        return m_id;
    }

    private final String m_id = UUID.randomUUID().toString();
}
