// Stand-in for the Play Store's side of Google Play's in-app billing service, version 3 (what the
// intent "com.android.vending.billing.InAppBillingService.BIND" to package com.android.vending
// binds; not served here). An instance is the binder a test hands to the host for that intent.
// Its catalogue is empty and every buy answers "user cancelled" until the test's own calls
// (addProduct, setPaid) say otherwise. A buy let through gives a buy intent whose intent carries
// what the purchase activity's result carries; the host delivers that result, as the Play Store would.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub
{
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    public InAppBillingService(Context context)
    {
        m_context = context;
    }

    // --- the store's side, called by tests ---

    /** Adds a product; its price is shown formatted in its currency, e.g. ("0.99", "USD"). */
    public void addProduct(String sku, String price, String currencyCode)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        m_catalogue.put(sku, format.format(new BigDecimal(price)));
    }

    public void setPaid(boolean paid)
    {
        m_paid = paid;
    }

    // --- IInAppBillingService ---

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null)
            return response(RESULT_DEVELOPER_ERROR);

        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus)
        {
            if (m_catalogue.containsKey(sku))
                details.add(json("productId", sku, "type", type, "price", m_catalogue.get(sku)).toString());
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        // Google Play answers getBuyIntent with a buy intent and reports a cancel in the purchase
        // activity's result; here an unpaid store answers user cancelled at once.
        if (!m_paid)
            return response(RESULT_USER_CANCELED);
        if (!m_catalogue.containsKey(sku))
            return response(RESULT_ITEM_UNAVAILABLE);
        for (JSONObject owned : m_owned.values())
        {
            if (sku.equals(owned.optString("productId")))
                return response(RESULT_ITEM_ALREADY_OWNED);
        }

        String token = UUID.randomUUID().toString();
        // Google Play's purchase data also has an orderId, which this stub leaves out.
        JSONObject purchase = json("packageName", packageName, "productId", sku, "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "developerPayload", developerPayload, "purchaseToken", token);
        m_owned.put(token, purchase);

        String purchaseData = purchase.toString();
        Intent result = new Intent().setPackage("com.android.vending");
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        result.putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData));

        Bundle bundle = response(RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, result,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        // Only the data list is returned; Google Play also sends item and signature lists and a
        // continuation token, which this stub ignores.
        ArrayList<String> purchases = new ArrayList<>();
        for (JSONObject owned : m_owned.values())
            purchases.add(owned.toString());
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return (m_owned.remove(purchaseToken) != null) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static JSONObject json(Object... namesAndValues)
    {
        try
        {
            JSONObject json = new JSONObject();
            for (int i = 0; i < namesAndValues.length; i += 2)
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            return json;
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    // Signs as the Play Store does: SHA1withRSA under a key of its own, Base64.
    private String sign(String data)
    {
        try
        {
            // The key is made per instance, so a check against the app's own public key from
            // Google Play fails.
            if (m_signingKey == null)
            {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                m_signingKey = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(m_signingKey.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private final Context m_context;
    private boolean m_paid = false;
    private KeyPair m_signingKey;
    private final Map<String, String> m_catalogue = new HashMap<>();
    private final Map<String, JSONObject> m_owned = new LinkedHashMap<>();
}
