/*
 * Static bridge between the Amazon in-app purchasing service and the game's native code. setup
 * registers one Listener; the public methods start asynchronous store requests, and the listener
 * turns each response into Product lists or purchase records and queues the matching JNI call on
 * the activity's render view. Purchase requests are tracked in a map from store RequestId to SKU,
 * guarded by one lock, so the purchase response can report which SKU it belongs to. A successful
 * product-data fetch is followed by a purchase-updates query that pages through receipts and
 * reports each one. setup must run first, because queueOperation dereferences ms_activity.
 */
package sts.game.iap.amazon;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sts.game.GameActivity;
import sts.game.iap.Product;
import sts.game.iap.ProductList;

public class AmazonPurchaseService
{
    /**
     * Must run before any request is made, since callbacks that reach queueOperation need
     * ms_activity.
     */
    public static void setup(GameActivity activity)
    {
        debugLog("setup");

        ms_activity = activity;    
        ms_listener = new Listener();
        PurchasingService.registerListener(activity.getApplicationContext(), ms_listener);
    }
    
    /**
     * Clears the references this class holds.
     */
    public static void shutdown()
    {
        ms_activity = null;    
        ms_listener = null;
    }

    /**
     * Returns at once; prices arrive later in onProductDataResponse.
     */
    public static void retrieveProductPrices(Set<String> productIdentifiers)
    {
        debugLog("retrieveProductPrices");
        PurchasingService.getProductData(productIdentifiers);
    }

    public static void initiatePurchase(String requestId, String sku)
    {
        debugLog("initiatePurchase");
        
        // The purchase call itself is inside the lock, so a response handled on another thread
        // waits in onPurchaseResponse until the RequestId-to-SKU entry has been stored.
        synchronized(ms_synchronizationObject) {
            final RequestId purchaseRequestId = PurchasingService.purchase(sku);
            ms_pendingPurchases.put( purchaseRequestId, sku );
        }
    }
    
    /**
     * token is the receipt ID that was passed to native code as purchaseToken; marking it
     * FULFILLED tells the store that the item was delivered.
     */
    public static void completePurchase(String token)
    {
        debugLog("completePurchase");
        PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
    }

    private static void queueOperation( Runnable operation ) 
    {
        // Runs operation on the render view's event queue rather than on the listener's thread.
        ms_activity.getRenderView().queueEvent(operation);
    }
   
    private static void debugLog(String msg)
    {
        // ms_debug is a constant false, so these messages are never logged.
        if(ms_debug)
          Log.w(ms_packageName, msg);
    }
    
    private static class Listener implements PurchasingListener
    {
        @Override
        public void onUserDataResponse(UserDataResponse response) 
        {            
            debugLog("onUserDataResponse");
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) 
        {
            
            final ProductDataResponse.RequestStatus status = response.getRequestStatus();
            debugLog("onProductDataResponse: RequestStatus (" + status + ")");

            switch (status) 
            {
            case SUCCESSFUL:
            {
                debugLog("onProductDataResponse: success, " + response.getProductData().size() + " products.");
                final List<Product> prices = new ArrayList<Product>();

                // The formatter uses the default locale and takes its currency symbol from each
                // product, so in a US locale a price of 0.99 with currency USD formats as "$0.99".
                final NumberFormat nf = NumberFormat.getCurrencyInstance();

                /*
                 * Loop through each of the available SKUs for which there is
                 * data available from the Amazon store.
                 * 
                 * ProductData is a map between an SKU and a Product object.
                 */
                for(final Map.Entry<String, com.amazon.device.iap.model.Product> entry : response.getProductData().entrySet()) 
                {
                    /* 
                     * Get the price of the 'product' object, which corresponds to the SKU of the current 
                     * entry we're iterating through.
                     */
                    final String pid = entry.getKey();
                    final Price originalPrice = entry.getValue().getPrice();
                    
                    nf.setCurrency(originalPrice.getCurrency());
                    String formattedPrice = nf.format(originalPrice.getValue());
                    
                    prices.add( new Product(pid, formattedPrice) );
                    debugLog("onProductDataResponse: available product: pid=" + pid + " price=" + formattedPrice );
                }
                
                queueOperation( new Runnable() 
                {
                    public void run() 
                    {
                        GameActivity.Jni.onInAppPurchaseSkusReceived(new ProductList(prices));
                    }
                } );
                
                // Passing true asks the store for receipts from the start of the history, not just
                // since the last query.
                PurchasingService.getPurchaseUpdates(true);                
                break;
                }
                
            // A failed fetch still gives native code an empty product list, so it gets a reply
            // either way.
            case FAILED:
            case NOT_SUPPORTED:
                debugLog("onProductDataResponse: failed, should retry request");
                final List<Product> prices = new ArrayList<Product>();
                queueOperation( new Runnable() 
                {
                    public void run() 
                    {
                        GameActivity.Jni.onInAppPurchaseSkusReceived(new ProductList(prices));
                    }
                } );                
                break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) 
        {
            debugLog("onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus()
                    + ") userId (" + response.getUserData().getUserId() +")");
            
            final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
            switch (status) 
            {
            case SUCCESSFUL:
                for (final Receipt receipt : response.getReceipts())
                {                     
                    final String purchaseToken = receipt.getReceiptId();
                    // Canceled receipts go through the same success callback with a prefix, so SKU
                    // "gems_100" becomes "REFUND:gems_100".
                    final String sku = receipt.isCanceled() ? "REFUND:" + receipt.getSku() : receipt.getSku();
                    final String uniqueId = response.getUserData().getUserId();
                    // The marketplace is sent as the signature and gets the "sandbox:" prefix in
                    // sandbox mode.
                    final String signature = (PurchasingService.IS_SANDBOX_MODE ? "sandbox:" : "") + response.getUserData().getMarketplace();
                    // One notification is queued for each receipt in this page.
                    queueOperation(new Runnable() 
                    { 
                      public void run()
                      {
                        GameActivity.Jni.onInAppPurchaseSuccess(purchaseToken, sku, uniqueId, signature);
                      }
                    });
                }
                
                // if there are more updates to be obtained
                if (response.hasMore())
                {
                    // Passing false carries on from where the previous page ended; each page
                    // arrives in another call to this method.
                    PurchasingService.getPurchaseUpdates(false);
                }
                break;
                
            case FAILED:
            case NOT_SUPPORTED:
                debugLog("onProductDataResponse: failed, should retry request");
                break;
            }
        }

        /*
         * This is the callback for purchase requests.
         */
        @Override
        public void onPurchaseResponse(PurchaseResponse response) 
        {
            synchronized(ms_synchronizationObject) {
                final String requestId = response.getRequestId().toString();
                final String userId = response.getUserData().getUserId();
                final PurchaseResponse.RequestStatus status = response.getRequestStatus();
                // remove returns null for a RequestId that was never recorded, and that null
                // productId is then passed to native code.
                final String productId = ms_pendingPurchases.remove(response.getRequestId());
    
                debugLog("onPurchaseResponse: requestId:" + requestId + " userId:" + userId + " purchaseRequestStatus:" + status + " productId:" + productId);
    
                switch (status) 
                {
                case SUCCESSFUL:
                    final Receipt receipt = response.getReceipt();
                    debugLog("onPurchaseResponse: receipt json:" + receipt.toJSON());                
                    final String purchaseToken = receipt.getReceiptId();
                    final String uniqueId = response.getUserData().getUserId();
                    final String signature = (PurchasingService.IS_SANDBOX_MODE ? "sandbox:" : "") + response.getUserData().getMarketplace();

                    queueOperation(new Runnable() 
                    { 
                      public void run()
                      {
                        // Reports the SKU recorded at purchase time rather than the one on the
                        // receipt.
                        GameActivity.Jni.onInAppPurchaseSuccess(purchaseToken, productId, uniqueId, signature);
                      }
                    });
                                            
                    break;
                    
                // This status and INVALID_SKU only log, so native code gets no callback for them.
                case ALREADY_PURCHASED:
                    debugLog("onPurchaseResponse: already purchased, should never get here for a consumable.");
                    break;
                    
                case INVALID_SKU:
                    debugLog("onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                    break;
                    
                case FAILED:
                case NOT_SUPPORTED:
                    debugLog("onPurchaseResponse: failed");
                    queueOperation(new Runnable() 
                    { 
                      public void run()
                      {
                        // The failure is reported with the pending SKU and a null second argument.
                        GameActivity.Jni.onInAppPurchaseFailure(productId, null);
                      }
                    });
                    break;
                }
            }
        }
    }

    private static Listener ms_listener;
    private static GameActivity ms_activity;

    private static final boolean ms_debug = false;            
    /**
     * Entries are added in initiatePurchase and removed in onPurchaseResponse, always while
     * holding ms_synchronizationObject.
     */
    private static HashMap<RequestId, String> ms_pendingPurchases = new HashMap<RequestId, String>();  
    private static Object ms_synchronizationObject = new Object();  

    private static final String ms_packageName = "sts.game.iap.amazon";
}
