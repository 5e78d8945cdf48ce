package sts.game.iap;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of one price request, handed to native code in one call.
 */
public class ProductList extends ArrayList<Product>
{
    public ProductList(List<Product> products)
    {
        super(products);
    }
}
