// Stand-in for the Amazon In-App Purchasing SDK's PurchasingService (not served here): just the
// members this game calls, answering later on the main thread as the SDK does. The store side is
// kept in memory: the catalogue is empty and purchases fail until a test's own call (addProduct,
// setPaid) says otherwise.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService
{
    public static final boolean IS_SANDBOX_MODE = true;

    public static void registerListener(Context context, PurchasingListener listener)
    {
        ms_listener = listener;
    }

    public static RequestId getProductData(Set<String> skus)
    {
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<>();
        for (String sku : skus)
        {
            if (ms_catalogue.containsKey(sku))
                products.put(sku, ms_catalogue.get(sku));
        }
        final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products);
        answer(() -> ms_listener.onProductDataResponse(response));
        return requestId;
    }

    public static RequestId purchase(String sku)
    {
        final RequestId requestId = new RequestId();
        PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
        Receipt receipt = null;
        if (ms_paid && !ms_catalogue.containsKey(sku))
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        else if (ms_paid)
        {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date(), null);
            ms_receipts.put(receipt.getReceiptId(), receipt);
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, userData(), status, receipt);
        answer(() -> ms_listener.onPurchaseResponse(response));
        return requestId;
    }

    // One page always holds every receipt, so hasMore is false and reset changes nothing.
    public static RequestId getPurchaseUpdates(boolean reset)
    {
        final RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                userData(), new ArrayList<>(ms_receipts.values()), false);
        answer(() -> ms_listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        if (ms_receipts.containsKey(receiptId))
            ms_fulfillments.put(receiptId, result);
    }

    // --- the store's side, called by tests ---

    public static void addProduct(String sku, String price, String currencyCode)
    {
        ms_catalogue.put(sku, new Product(new Price(new BigDecimal(price), Currency.getInstance(currencyCode))));
    }

    public static void setPaid(boolean paid)
    {
        ms_paid = paid;
    }

    /** Marks a receipt cancelled (refunded), as the store does after a refund. */
    public static void cancelReceipt(String receiptId)
    {
        Receipt receipt = ms_receipts.get(receiptId);
        if (receipt != null)
            ms_receipts.put(receiptId, new Receipt(receiptId, receipt.getSku(), receipt.getPurchaseDate(), new Date()));
    }

    /** The fulfillment the app reported for a receipt, or null if none. */
    public static FulfillmentResult getFulfillment(String receiptId)
    {
        return ms_fulfillments.get(receiptId);
    }

    /** Empties the store: no products, no receipts, unpaid. */
    public static void reset()
    {
        ms_catalogue.clear();
        ms_receipts.clear();
        ms_fulfillments.clear();
        ms_paid = false;
    }

    private static UserData userData()
    {
        return new UserData(ms_userId, Locale.getDefault().getCountry());
    }

    private static void answer(final Runnable delivery)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ms_listener != null)
                delivery.run();
        });
    }

    private static PurchasingListener ms_listener;
    private static boolean ms_paid = false;
    private static final String ms_userId = UUID.randomUUID().toString();
    private static final Map<String, Product> ms_catalogue = new HashMap<>();
    private static final Map<String, Receipt> ms_receipts = new LinkedHashMap<>();
    private static final Map<String, FulfillmentResult> ms_fulfillments = new HashMap<>();
}
