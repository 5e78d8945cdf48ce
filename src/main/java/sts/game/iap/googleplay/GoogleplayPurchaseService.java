/*
 * Binds to the store's billing service on setup, then serves three requests from native code:
 * price lookup in batches, a purchase through the store's buy activity, and consumption of a
 * finished purchase. Each purchase is tied to native code's transaction id, which is sent as the
 * developer payload and checked again both on the result and on consumption. A purchase result
 * comes back through a request callback registered with GameActivity for that buy alone. A failure
 * at any step reaches native code as onInAppPurchaseFailure with a UTF-8 message.
 */
package sts.game.iap.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import sts.game.GameActivity;
import sts.game.iap.Product;
import sts.game.iap.ProductList;

/**
 * Static bridge between Google Play's in-app billing service (version 3) and native code. Every
 * result reaches JNI through the render view's event queue. All state is static, so one activity
 * is served at a time.
 *
 * Price and completion requests call the service on the caller's thread (the render thread), as
 * its calls block; the buy intent is asked and started on the UI thread.
 */
public class GoogleplayPurchaseService
{
    /**
     * Must run before the other calls: every method reads ms_activity, and queueOperation needs it
     * to reach the render view.
     */
    public static void setup(GameActivity activity)
    {
        debugLog("setup");

        ms_activity = activity;
        ms_connection = new Connection();

        // The service intent must name the Play Store's package. The service arrives later in
        // onServiceConnected; requests made before then fail.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, the connection is dropped, so shutdown does not unbind one that was
        // never bound, and every request takes its no-service path.
        if (!activity.bindService(intent, ms_connection, Context.BIND_AUTO_CREATE))
        {
            debugLog("setup: billing service not available");
            ms_connection = null;
        }
    }

    public static void shutdown()
    {
        // ms_service is cleared as well, so requests made after shutdown take their no-service
        // path.
        if (ms_connection != null)
            ms_activity.unbindService(ms_connection);

        ms_service = null;
        ms_connection = null;
        ms_activity = null;
    }

    public static void retrieveProductPrices(Set<String> productIdentifiers)
    {
        debugLog("retrieveProductPrices");

        final List<Product> prices = new ArrayList<Product>();
        // ms_service is read once into a local, since the connection callbacks may clear it on the
        // main thread while the loop runs.
        final IInAppBillingService service = ms_service;
        if (service != null)
        {
            // The set is copied into a list so it can be cut into batches. For example, 45 ids
            // give the ranges 0 to 20, 20 to 40 and 40 to 45.
            final List<String> skus = new ArrayList<String>(productIdentifiers);
            try
            {
                // The service answers at most ms_skuDetailsBatchSize SKUs per request.
                for (int start = 0; start < skus.size(); start += ms_skuDetailsBatchSize)
                {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(start, Math.min(start + ms_skuDetailsBatchSize, skus.size()))));
                    // getSkuDetails blocks. A RemoteException here ends the whole request with an
                    // empty list.
                    Bundle details = service.getSkuDetails(ms_apiVersion, ms_activity.getPackageName(), ms_itemType, query);
                    int response = getResponseCode(details);
                    // One failed batch also clears the products of earlier batches, so native code
                    // gets either all the prices or none.
                    if (response != ms_responseOk)
                    {
                        debugLog("retrieveProductPrices: " + describe(response));
                        prices.clear();
                        break;
                    }

                    for (String json : details.getStringArrayList("DETAILS_LIST"))
                    {
                        // A detail that lacks productId or price throws JSONException, which also
                        // empties the list.
                        JSONObject detail = new JSONObject(json);
                        prices.add(new Product(detail.getString("productId"), detail.getString("price")));
                    }
                }
            }
            catch (RemoteException | JSONException e)
            {
                Log.w(ms_packageName, "retrieveProductPrices failed: " + e.toString());
                prices.clear();
            }
        }

        // A failure still sends an empty list, so native code gets a reply either way.
        queueOperation(new Runnable()
        {
            public void run()
            {
                // The list is wrapped at delivery time, on the render thread.
                GameActivity.Jni.onInAppPurchaseSkusReceived(new ProductList(prices));
            }
        });
    }

    public static void initiatePurchase(final String transactionId, final String productId)
    {
        debugLog("initiatePurchase");

        // The buy intent is started for a result, which needs the UI thread.
        final GameActivity activity = ms_activity;
        // The activity is captured first, so the runnable uses the activity that was current at
        // the call.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                startPurchase(activity, transactionId, productId);
            }
        });
    }

    /**
     * Consumes the owned purchase whose developer payload is the transaction id, so the product
     * can be bought again.
     */
    public static void completePurchase(String transactionId)
    {
        debugLog("completePurchase");

        final IInAppBillingService service = ms_service;
        if (service == null)
        {
            Log.w(ms_packageName, "completePurchase: billing service not connected");
            return;
        }

        try
        {
            // A null token asks for the first page of owned purchases; each page may name the next
            // one through INAPP_CONTINUATION_TOKEN.
            String continuationToken = null;
            do
            {
                Bundle owned = service.getPurchases(ms_apiVersion, ms_activity.getPackageName(), ms_itemType, continuationToken);
                int response = getResponseCode(owned);
                if (response != ms_responseOk)
                {
                    Log.w(ms_packageName, "completePurchase: " + describe(response));
                    // A failed page ends the search with nothing consumed.
                    return;
                }

                for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
                {
                    JSONObject purchase = new JSONObject(purchaseData);
                    // optString returns a default instead of throwing for purchases that carry no
                    // payload.
                    if (transactionId.equals(purchase.optString("developerPayload")))
                    {
                        // Only the first matching purchase is consumed, and the search ends there.
                        response = service.consumePurchase(ms_apiVersion, ms_activity.getPackageName(), purchase.getString("purchaseToken"));
                        debugLog("completePurchase: consume " + describe(response));
                        return;
                    }
                }

                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);

            // Reached after the last page without a match.
            Log.w(ms_packageName, "completePurchase: no purchase carries " + transactionId);
        }
        catch (RemoteException | JSONException e)
        {
            Log.w(ms_packageName, "completePurchase failed: " + e.toString());
        }
    }

    private static void startPurchase(GameActivity activity, String transactionId, String productId)
    {
        // Runs on the UI thread. Every failure path reports to native code through purchaseFailed.
        final IInAppBillingService service = ms_service;
        if (service == null)
        {
            purchaseFailed(productId, "Billing service not connected");
            return;
        }

        // 0 marks that no callback has been registered yet, so the catch only unregisters one that
        // was.
        int requestCode = 0;
        try
        {
            // The transaction id travels as the developer payload, so the purchase carries it.
            Bundle buy = service.getBuyIntent(ms_apiVersion, activity.getPackageName(), productId, ms_itemType, transactionId);
            int response = getResponseCode(buy);
            if (response != ms_responseOk)
            {
                purchaseFailed(productId, describe(response));
                return;
            }

            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            PurchaseCallback callback = new PurchaseCallback(activity, transactionId, productId);
            // The code is stored in the callback before the buy activity starts, so the result can
            // unregister it.
            requestCode = activity.registerRequestCallback(callback);
            callback.m_requestCode = requestCode;
            // The result comes back under requestCode to the registered callback; no fill-in
            // content or flags are passed.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (RemoteException | IntentSender.SendIntentException e)
        {
            if (requestCode != 0)
                activity.unregisterRequestCallback(requestCode);
            purchaseFailed(productId, e.toString());
        }
    }

    /**
     * Receives the buy intent's result. It unregisters itself, as each buy has its own request
     * code.
     */
    private static class PurchaseCallback implements GameActivity.RequestCallback
    {
        PurchaseCallback(GameActivity activity, String transactionId, String productId)
        {
            m_activity = activity;
            m_transactionId = transactionId;
            m_productId = productId;
        }

        @Override
        public void execute(int resultCode, Intent data)
        {
            // Unregistered first, so the request code is freed whatever the outcome.
            m_activity.unregisterRequestCallback(m_requestCode);

            // A cancelled buy may come without data; a response code other than OK wins.
            String message = "Purchase cancelled";
            // Example: a cancel with RESULT_CANCELED and no data gives response OK, skips the
            // success branch and keeps "Purchase cancelled"; data carrying response code 7 gives
            // "Item already owned".
            final int response = (data != null) ? getResponseCode(data.getExtras()) : ms_responseOk;
            if (response != ms_responseOk)
                message = describe(response);
            else if (resultCode == Activity.RESULT_OK && data != null)
            {
                final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                try
                {
                    // A missing purchase extra makes the parse fail, so it is reported as bad
                    // purchase data.
                    JSONObject purchase = new JSONObject(purchaseData != null ? purchaseData : "");
                    // The payload must equal this buy's transaction id, so a result belonging to
                    // another purchase is reported as a failure.
                    if (m_transactionId.equals(purchase.optString("developerPayload")))
                    {
                        final String purchaseToken = purchase.getString("purchaseToken");
                        final String productId = purchase.getString("productId");
                        queueOperation(new Runnable()
                        {
                            public void run()
                            {
                                // Native code receives the raw purchase JSON and its signature
                                // along with the token and the product id.
                                GameActivity.Jni.onInAppPurchaseSuccess(purchaseToken, productId, purchaseData, signature);
                            }
                        });
                        return;
                    }
                    message = "Purchase does not carry the transaction id";
                }
                catch (JSONException e)
                {
                    message = "Bad purchase data: " + e.getMessage();
                }
            }

            // A failure reports the product id this buy asked for, not one read from the result.
            purchaseFailed(m_productId, message);
        }

        private final GameActivity m_activity;
        private final String m_transactionId;
        private final String m_productId;
        private int m_requestCode;
    }

    private static class Connection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            debugLog("onServiceConnected");
            // The binder becomes usable only here; until then ms_service stays null and requests
            // fail or return empty.
            ms_service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            debugLog("onServiceDisconnected");
            // After a disconnect, requests fail or return empty until the service connects again.
            ms_service = null;
        }
    }

    private static void purchaseFailed(final String productId, String message)
    {
        debugLog("purchase failed: " + productId + ": " + message);
        // The message crosses to JNI as UTF-8 bytes.
        final byte[] utf8Message = message.getBytes(Charset.forName("UTF-8"));
        queueOperation(new Runnable()
        {
            public void run()
            {
                GameActivity.Jni.onInAppPurchaseFailure(productId, utf8Message);
            }
        });
    }

    /**
     * The service's response code, an int or a long; a bundle without one means success.
     */
    private static int getResponseCode(Bundle bundle)
    {
        // bundle.get returns the boxed value, so both Integer and Long codes match Number.
        Object code = (bundle != null) ? bundle.get("RESPONSE_CODE") : null;
        return (code instanceof Number) ? ((Number) code).intValue() : ms_responseOk;
    }

    private static String describe(int responseCode)
    {
        // The code indexes the description table: 7 gives "Item already owned", while 12 or -1
        // give "Unknown response" followed by the number.
        if (responseCode >= 0 && responseCode < ms_responseDescriptions.length)
            return ms_responseDescriptions[responseCode];
        return "Unknown response " + responseCode;
    }

    private static void queueOperation(Runnable operation)
    {
        // Runs on the render thread, as AmazonPurchaseService's results do.
        ms_activity.getRenderView().queueEvent(operation);
    }

    private static void debugLog(String msg)
    {
        if (ms_debug)
            Log.w(ms_packageName, msg);
    }

    private static final int ms_responseOk = 0;
    /**
     * Entry n describes response code n, so the order must follow the codes.
     */
    private static final String[] ms_responseDescriptions = {
        "OK", "User cancelled", "Service unavailable", "Billing unavailable", "Item unavailable",
        "Developer error", "Error", "Item already owned", "Item not owned"
    };

    private static GameActivity ms_activity;
    private static Connection ms_connection;
    /**
     * Volatile, because Connection writes it on the main thread while the render thread reads it.
     */
    private static volatile IInAppBillingService ms_service;

    /**
     * Version 3 of the billing API is requested in every service call.
     */
    private static final int ms_apiVersion = 3;
    private static final String ms_itemType = "inapp";
    /**
     * The size used to split price requests into batches.
     */
    private static final int ms_skuDetailsBatchSize = 20;

    /**
     * With this false, debugLog writes nothing.
     */
    private static final boolean ms_debug = false;

    /**
     * The tag for this class's log lines.
     */
    private static final String ms_packageName = "sts.game.iap.googleplay";
}
