/*
 * Robolectric tests of in-app purchases through two stores. One is a Google Play billing service
 * object bound for each test in emptyStores; the other is Amazon's PurchasingService, whose state
 * is static. Each test stocks a store with addProduct and optionally setPaid, launches with
 * launch(source), then calls the renderer's iap methods. It checks the recorded
 * onInAppPurchaseSkusReceived, onInAppPurchaseSuccess and onInAppPurchaseFailure callbacks. Play
 * reports success only after the purchase activity's result is fed back. Amazon reports during
 * Launch.idle, and also sends updates for earlier receipts when prices are fetched.
 */
package sts.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.android.vending.billing.InAppBillingService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import sts.game.iap.ProductList;
import sts.game.iap.amazon.AmazonPurchaseService;

/** Issue 7: in-app purchases through Google Play (as shipped) and Amazon. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private GameActivity m_activity;
    private GameActivity.Renderer m_renderer;
    /**
     * A new billing object per test; tests stock it and also call consumePurchase on it directly
     * to inspect what the app left owned.
     */
    private InAppBillingService m_play;

    @Before
    public void emptyStores() {
        // PurchasingService keeps products, the paid flag and receipts in static state, so it is
        // cleared before every test.
        PurchasingService.reset();
        Application app = RuntimeEnvironment.getApplication();
        m_play = new InAppBillingService(app);
        // The host binds the Play Store's billing service to this stand-in, as a device would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), m_play);
    }

    private void launch(String source) throws Exception {
        m_activity = Launch.champions();
        // Any other source keeps the activity as launched; the tests pass "googleplay", which
        // RendererTest shows is the default source in the engine's config string.
        if (source.equals("amazon")) {
            // m_sourceName is private and onCreate has already run, so the field is set by
            // reflection and Amazon setup is called by hand afterwards.
            java.lang.reflect.Field field = GameActivity.class.getDeclaredField("m_sourceName");
            field.setAccessible(true);
            field.set(m_activity, "amazon");
            AmazonPurchaseService.setup(m_activity);  // what onCreate does for source=amazon
        }
        // Runs posted work, such as binding the billing service, before the renderer is taken.
        Launch.idle();
        m_renderer = Launch.renderer(m_activity);
    }

    private void prices(String... skus) {
        // The set removes duplicate skus before they reach the store.
        m_renderer.iapRetrieveProductPrices(new HashSet<>(Arrays.asList(skus)));
        Launch.idle();
    }

    private Object[] buy(String transactionId, String sku) {
        m_renderer.iapInitiatePurchase(transactionId, sku);
        Launch.idle();
        // Returns null when no success has been recorded in this test yet, which is how the unpaid
        // and Play cases detect that nothing succeeded.
        return ShadowJni.last("onInAppPurchaseSuccess");
    }

    @Test
    public void googlePlayPricesOnlyTheCataloguedSku() throws Exception {
        m_play.addProduct("sku.one", "0.99", "USD");
        launch("googleplay");
        // sku.two is not stocked, so it is left out of the list rather than reported without a
        // price.
        prices("sku.one", "sku.two");

        ProductList products = (ProductList) ShadowJni.last("onInAppPurchaseSkusReceived")[0];
        assertEquals(1, products.size());
        assertEquals("sku.one", products.get(0).m_productId);
        // Price "0.99" in currency "USD" is formatted with its symbol as "$0.99".
        assertEquals("$0.99", products.get(0).m_price);
    }

    @Test
    public void googlePlayUnpaidPurchaseFails() throws Exception {
        m_play.addProduct("sku.one", "0.99", "USD");
        launch("googleplay");
        // Without setPaid the store reports a cancel; the failure carries the sku and a UTF-8
        // message.
        assertNull(buy("tx-1", "sku.one"));

        Object[] failure = ShadowJni.last("onInAppPurchaseFailure");
        assertEquals("sku.one", failure[0]);
        assertEquals("User cancelled", new String((byte[]) failure[1], "UTF-8"));
    }

    @Test
    public void googlePlayPaidPurchaseSucceedsAndCompletionConsumesIt() throws Exception {
        m_play.addProduct("sku.one", "0.99", "USD");
        m_play.setPaid(true);
        launch("googleplay");
        // Even a paid Play purchase gives no success yet, because Play answers only through the
        // purchase activity's result.
        assertNull(buy("tx-2", "sku.one"));

        // The Play Store's purchase activity answers; the host delivers its result.
        ShadowActivity.IntentSenderRequest request = shadowOf(m_activity).getLastIntentSenderRequest();
        // The result is the intent saved in the pending intent the billing service returned;
        // passing it to onActivityResult with the original request code plays the store activity
        // finishing.
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        m_activity.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
        Launch.idle();

        Object[] success = ShadowJni.last("onInAppPurchaseSuccess");
        JSONObject purchase = new JSONObject((String) success[2]);
        // The success arguments are the purchase token, the sku, the purchase JSON and its
        // signature; developerPayload carries the engine's transaction id, tx-2.
        assertEquals(purchase.getString("purchaseToken"), success[0]);
        assertEquals("sku.one", success[1]);
        assertEquals("tx-2", purchase.getString("developerPayload"));
        assertEquals(result.getStringExtra("INAPP_DATA_SIGNATURE"), success[3]);
        assertFalse(((String) success[3]).isEmpty());

        // Completing the purchase consumes it, so a direct second consume with API version 3
        // returns 8, the code the assertion message names as not owned.
        m_renderer.iapCompletePurchase("tx-2");
        assertEquals("a second consume finds it not owned", 8,
                m_play.consumePurchase(3, m_activity.getPackageName(), (String) success[0]));
    }

    @Test
    public void amazonPricesInTheirCurrencyThenPurchaseUpdates() throws Exception {
        PurchasingService.addProduct("sku.one", "0.99", "EUR");
        PurchasingService.setPaid(true);
        launch("amazon");
        String receiptId = (String) buy("tx-3", "sku.one")[0];
        // Clears the calls made by the purchase, so names() lists only what the price request
        // caused.
        ShadowJni.reset();
        prices("sku.one", "sku.two");

        // A price request yields the product list and then an update for the earlier receipt, in
        // that order.
        assertEquals(Arrays.asList("onInAppPurchaseSkusReceived", "onInAppPurchaseSuccess"), ShadowJni.names());
        ProductList products = (ProductList) ShadowJni.last("onInAppPurchaseSkusReceived")[0];
        assertEquals(1, products.size());
        // "0.99" in "EUR" is formatted as "€0.99", in the product's own currency.
        assertEquals("€0.99", products.get(0).m_price);
        assertEquals(receiptId, ShadowJni.last("onInAppPurchaseSuccess")[0]);
    }

    @Test
    public void amazonUnpaidPurchaseFails() throws Exception {
        PurchasingService.addProduct("sku.one", "0.99", "USD");
        launch("amazon");
        assertNull(buy("tx-4", "sku.one"));

        assertEquals("sku.one", ShadowJni.last("onInAppPurchaseFailure")[0]);
    }

    @Test
    public void amazonPaidPurchaseSucceedsSignedSandboxAndMarketplace() throws Exception {
        PurchasingService.addProduct("sku.one", "0.99", "USD");
        PurchasingService.setPaid(true);
        launch("amazon");
        Object[] success = buy("tx-5", "sku.one");

        assertEquals("sku.one", success[1]);
        // The fourth success argument joins "sandbox:" with the default locale's country, in place
        // of a signature.
        assertEquals("sandbox:" + Locale.getDefault().getCountry(), success[3]);
    }

    @Test
    public void amazonCancelledReceiptArrivesAsRefund() throws Exception {
        PurchasingService.addProduct("sku.one", "0.99", "USD");
        PurchasingService.setPaid(true);
        launch("amazon");
        String receiptId = (String) buy("tx-6", "sku.one")[0];
        // After cancelling, the next price fetch reports the same receipt again, with the sku
        // prefixed by "REFUND:".
        PurchasingService.cancelReceipt(receiptId);
        prices("sku.one");

        Object[] update = ShadowJni.last("onInAppPurchaseSuccess");
        assertEquals(receiptId, update[0]);
        assertEquals("REFUND:sku.one", update[1]);
    }

    @Test
    public void amazonCompletePurchaseNotifiesFulfilment() throws Exception {
        PurchasingService.addProduct("sku.one", "0.99", "USD");
        PurchasingService.setPaid(true);
        launch("amazon");
        String receiptId = (String) buy("tx-7", "sku.one")[0];
        // completePurchase is called on the static service with the receipt id, and the store
        // records the receipt as FULFILLED.
        AmazonPurchaseService.completePurchase(receiptId);

        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment(receiptId));
    }
}
