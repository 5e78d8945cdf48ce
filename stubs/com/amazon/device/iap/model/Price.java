// Stand-in for the Amazon In-App Purchasing SDK's Price (not served here): just the members this
// game calls.
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public final class Price
{
    public Price(BigDecimal value, Currency currency)
    {
        m_value = value;
        m_currency = currency;
    }

    public BigDecimal getValue()
    {
        return m_value;
    }

    public Currency getCurrency()
    {
        return m_currency;
    }

    private final BigDecimal m_value;
    private final Currency m_currency;
}
