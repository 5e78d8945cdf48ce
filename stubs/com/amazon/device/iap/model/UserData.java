// Stand-in for the Amazon In-App Purchasing SDK's UserData (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

public final class UserData
{
    public UserData(String userId, String marketplace)
    {
        m_userId = userId;
        m_marketplace = marketplace;
    }

    public String getUserId()
    {
        return m_userId;
    }

    public String getMarketplace()
    {
        return m_marketplace;
    }

    private final String m_userId;
    private final String m_marketplace;
}
