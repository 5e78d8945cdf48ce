// Stand-in for the Amazon In-App Purchasing SDK's Receipt (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Receipt
{
    /**
     * The SDK's Receipt is built from a builder and also carries a product type; this one has
     * neither.
     */
    public Receipt(String receiptId, String sku, Date purchaseDate, Date cancelDate)
    {
        m_receiptId = receiptId;
        m_sku = sku;
        m_purchaseDate = purchaseDate;
        m_cancelDate = cancelDate;
    }

    public String getReceiptId()
    {
        return m_receiptId;
    }

    public String getSku()
    {
        return m_sku;
    }

    public Date getPurchaseDate()
    {
        return m_purchaseDate;
    }

    public boolean isCanceled()
    {
        return m_cancelDate != null;
    }

    public JSONObject toJSON()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("receiptId", m_receiptId);
            json.put("sku", m_sku);
            json.put("purchaseDate", m_purchaseDate.getTime());
            if (m_cancelDate != null)
                json.put("cancelDate", m_cancelDate.getTime());
            return json;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private final String m_receiptId;
    private final String m_sku;
    private final Date m_purchaseDate;
    private final Date m_cancelDate;
}
