// Stand-in for the Amazon In-App Purchasing SDK's ProductDataResponse (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse
{
    public enum RequestStatus
    {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    public ProductDataResponse(RequestStatus status, Map<String, Product> productData)
    {
        m_status = status;
        m_productData = productData;
    }

    public RequestStatus getRequestStatus()
    {
        return m_status;
    }

    public Map<String, Product> getProductData()
    {
        return m_productData;
    }

    private final RequestStatus m_status;
    private final Map<String, Product> m_productData;
}
