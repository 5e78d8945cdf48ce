/*
 * Replaces the native methods of GameActivity.Jni under Robolectric with Java bodies that append
 * the method name and its arguments to one static log, which tests then query by name. Each
 * @Implementation method passes its own name first to record, so every log entry is an Object[]
 * whose index 0 is the name and whose later elements are the arguments in declaration order. The
 * log and the one settable answer are static and outlive any activity, so they hold until reset is
 * called. The log itself is touched only under the class lock, and the query methods hand back
 * copies rather than the log.
 */
package sts.game;

import android.view.ViewParent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine in tests: records every GameActivity.Jni call, in order, as
 * its name followed by its arguments.
 */
@Implements(GameActivity.Jni.class)
public class ShadowJni {

    /**
     * Every call in arrival order. Primitive arguments are boxed (int as Integer, float as Float,
     * long as Long, boolean as Boolean), so a test must compare with a value of the same boxed
     * type, for example 1L for keyCrc rather than 1.
     */
    private static final List<Object[]> ms_calls = new ArrayList<>();

    /** What getFacebookInstallTrackingEnabled answers; off after reset. */
    public static boolean ms_facebookInstallTrackingEnabled;

    /**
     * Varargs keeps name and arguments in one array: record("touchMove", 1f, 2f) stores
     * {"touchMove", 1.0f, 2.0f}, and a method without arguments stores a one-element array. Array
     * arguments, such as text bytes, are stored by reference, not copied.
     */
    private static synchronized void record(Object... call) {
        ms_calls.add(call);
    }

    /**
     * Clears the log and turns install tracking back off; both are static, and nothing else in
     * this class empties them.
     */
    public static synchronized void reset() {
        ms_calls.clear();
        ms_facebookInstallTrackingEnabled = false;
    }

    /** The arguments of each call of the named method, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        // The result is a fresh list of fresh arrays without the name, so a test may change it
        // without touching the log, though the argument objects themselves stay shared.
        List<Object[]> calls = new ArrayList<>();
        for (Object[] call : ms_calls)
            if (call[0].equals(name))
                calls.add(java.util.Arrays.copyOfRange(call, 1, call.length));
        return calls;
    }

    /** The arguments of the newest call of the named method, or null. */
    public static Object[] last(String name) {
        // Not synchronized itself, but it reads through calls, which is. A name never recorded
        // gives an empty list and so null, letting a test tell that no call happened instead of
        // failing on an index.
        List<Object[]> calls = calls(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** The names of all calls, oldest first. */
    public static synchronized List<String> names() {
        // Names only, in order, so a test can check the sequence of different calls, such as
        // onFacebookLogin coming before onFacebookLoginComplete. The cast holds because every
        // record call here passes a String first.
        List<String> names = new ArrayList<>();
        for (Object[] call : ms_calls)
            names.add((String)call[0]);
        return names;
    }

    @Implementation
    protected static void onCreate() { record("onCreate"); }

    @Implementation
    protected static void init(int width, int height, float dpi, GameActivity.Renderer renderer, String deviceId, String systemVersion, String deviceModel, String languageCode, String countryCode, String configFile, String configPath, String cachePath) { record("init", width, height, dpi, renderer, deviceId, systemVersion, deviceModel, languageCode, countryCode, configFile, configPath, cachePath); }

    @Implementation
    protected static void step() { record("step"); }

    @Implementation
    protected static void onPause() { record("onPause"); }

    @Implementation
    protected static void onResume() { record("onResume"); }

    @Implementation
    protected static void onFocusChanged(boolean hasFocus) { record("onFocusChanged", hasFocus); }

    @Implementation
    protected static void onGlSurfaceCreated() { record("onGlSurfaceCreated"); }

    @Implementation
    protected static void touchMove(float x, float y) { record("touchMove", x, y); }

    @Implementation
    protected static void touchBegin(float x, float y) { record("touchBegin", x, y); }

    @Implementation
    protected static void touchEnd(float x, float y) { record("touchEnd", x, y); }

    @Implementation
    protected static void touchCancel(float x, float y) { record("touchCancel", x, y); }

    @Implementation
    protected static void touchpadMove(int id, float x, float y) { record("touchpadMove", id, x, y); }

    @Implementation
    protected static void setMotion(float accelerationX, float accelerationY) { record("setMotion", accelerationX, accelerationY); }

    @Implementation
    protected static void updateApplicationLaunchedByType(String launchType, long keyCrc, String message, String meta) { record("updateApplicationLaunchedByType", launchType, keyCrc, message, meta); }

    @Implementation
    protected static void updatePushNotificationDeviceToken(String deviceToken) { record("updatePushNotificationDeviceToken", deviceToken); }

    @Implementation
    protected static void completeTextInput(byte[] text) { record("completeTextInput", text); }

    @Implementation
    protected static void completeSystemAlertMessage() { record("completeSystemAlertMessage"); }

    @Implementation
    protected static void completeSystemConfirmMessage(boolean confirmed) { record("completeSystemConfirmMessage", confirmed); }

    @Implementation
    protected static void completeAsyncResolve(String hostname, InetAddress[] addresses) { record("completeAsyncResolve", hostname, addresses); }

    @Implementation
    protected static void onKeyDown(int key) { record("onKeyDown", key); }

    @Implementation
    protected static void onKeyUp(int key) { record("onKeyUp", key); }

    /**
     * Always answers false after logging, whatever the arguments.
     */
    @Implementation
    protected static boolean processTouchpadAsPointer(ViewParent touchpad_view_, boolean process_as_pointer_) { record("processTouchpadAsPointer", touchpad_view_, process_as_pointer_); return false; }

    @Implementation
    protected static void onFacebookLoginComplete() { record("onFacebookLoginComplete"); }

    /**
     * Answers the static flag, which is false unless a test sets it after reset; the query itself
     * is logged like any other call.
     */
    @Implementation
    protected static boolean getFacebookInstallTrackingEnabled() { record("getFacebookInstallTrackingEnabled"); return ms_facebookInstallTrackingEnabled; }

    @Implementation
    protected static void onFacebookLogin(String id, String token) { record("onFacebookLogin", id, token); }

    @Implementation
    protected static void onFacebookLogout() { record("onFacebookLogout"); }

    @Implementation
    protected static void onFacebookFriend(String id, byte[] name, String picture_url) { record("onFacebookFriend", id, name, picture_url); }

    @Implementation
    protected static void onGooglegamesLogin() { record("onGooglegamesLogin"); }

    @Implementation
    protected static void onTapjoyVideoCompleted(boolean completed) { record("onTapjoyVideoCompleted", completed); }

    @Implementation
    protected static void onFacebookRequest(String request_id, String from_id, String request_data) { record("onFacebookRequest", request_id, from_id, request_data); }

    @Implementation
    protected static void onFacebookRequestSent(String request_type, String to_ids) { record("onFacebookRequestSent", request_type, to_ids); }

    @Implementation
    protected static void onInAppPurchaseSkusReceived(sts.game.iap.ProductList products_) { record("onInAppPurchaseSkusReceived", products_); }

    @Implementation
    protected static void onInAppPurchaseSuccess(String purchase_token_, String product_id_, String receipt_data_, String signature_) { record("onInAppPurchaseSuccess", purchase_token_, product_id_, receipt_data_, signature_); }

    @Implementation
    protected static void onInAppPurchaseFailure(String product_id_, byte[] message_) { record("onInAppPurchaseFailure", product_id_, message_); }

    @Implementation
    protected static void fyberVideoStarted() { record("fyberVideoStarted"); }

    @Implementation
    protected static void fyberVideoCompleted() { record("fyberVideoCompleted"); }

    @Implementation
    protected static void setFyberImplementation(sts.game.fyber.FyberImplementation implementation) { record("setFyberImplementation", implementation); }

    @Implementation
    protected static void setFyberIsCheckingForVideo(boolean isFetchingVideo) { record("setFyberIsCheckingForVideo", isFetchingVideo); }

    @Implementation
    protected static void setFyberIsVideoAvailable(boolean isAvailable) { record("setFyberIsVideoAvailable", isAvailable); }

    @Implementation
    protected static void setFyberIsInterstitialAvailable(boolean isAvailable) { record("setFyberIsInterstitialAvailable", isAvailable); }

    @Implementation
    protected static void checkForAvailableFyberVideo() { record("checkForAvailableFyberVideo"); }

    @Implementation
    protected static void setTrialpayIsFetchingOfferWall(boolean isFetchingOfferWall) { record("setTrialpayIsFetchingOfferWall", isFetchingOfferWall); }

    @Implementation
    protected static void setNativeXAvailable(boolean isAvailable) { record("setNativeXAvailable", isAvailable); }

    @Implementation
    protected static void setNativeXIsFetchingOfferWall(boolean isFetchingOfferWall) { record("setNativeXIsFetchingOfferWall", isFetchingOfferWall); }
}
