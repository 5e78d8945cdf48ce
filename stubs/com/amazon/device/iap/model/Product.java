// Stand-in for the Amazon In-App Purchasing SDK's Product (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

public final class Product
{
    public Product(Price price)
    {
        m_price = price;
    }

    public Price getPrice()
    {
        return m_price;
    }

    private final Price m_price;
}
