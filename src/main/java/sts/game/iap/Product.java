package sts.game.iap;

/**
 * A store product as native code receives it: the product id and its price, already formatted
 * for display in the store's currency.
 */
public class Product
{
    public String m_productId;
    public String m_price;

    public Product(String productId, String price)
    {
        m_productId = productId;
        m_price = price;
    }
}
