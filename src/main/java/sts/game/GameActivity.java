/*
 * Hosts a native game engine inside an Android activity and bridges every platform service it
 * needs. onCreate reads the bundled config, sets up the GL surface, input views, purchase and ad
 * services, and broadcast receivers; the GL renderer then calls Jni.init on each surface change
 * and Jni.step on each frame. Input, lifecycle and async results reach native code through the Jni
 * statics, mostly queued onto the GL thread with queueEvent. The Renderer object passed to
 * Jni.init is how native code calls back into Java, and its methods post UI work to the main
 * thread with post. m_localNotificationManager exists only between onStart and onStop, so the
 * Renderer methods that use it check for null first.
 */
package sts.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.security.KeyPairGeneratorSpec;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nativex.monetization.ApplicationInputs;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;
import com.trialpay.android.Trialpay;
import com.trialpay.android.TrialpayEvent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.x509.X509V3CertificateGenerator;

import sts.game.fyber.FyberImplementation;
import sts.game.google.GoogleGamesClient;
import sts.game.iap.ProductList;
import sts.game.iap.amazon.AmazonPurchaseService;
import sts.game.iap.googleplay.GoogleplayPurchaseService;
import sts.game.iap.googleplay.util.Base64;
import sts.game.tapjoy.TapjoyImplementation;

/**
 * Abstract base activity; a concrete subclass is expected to fill the public static build
 * parameters below before onCreate runs, because getResource, the keychain alias and the ad and
 * purchase setup all read them.
 */
public abstract class GameActivity extends FragmentActivity {

    static {
        // Registers the SpongyCastle provider once per class load, so that the "SC" provider name
        // used by getEncryptionKey on older platforms can be resolved.
        Security.addProvider(new BouncyCastleProvider());
    }

    // build parameters
    public static Class ms_applicationLaunchClass = null;
    /**
     * Build parameters start as placeholders or null; the code only checks some of them (nativeX
     * id against 0, trialpay key against null) before use, so the others must be set for the
     * matching feature to work.
     */
    public static String ms_applicationName = "unset";
    public static String ms_gcmSenderId = "unset";
    public static String ms_packageName = "sts.game";
    public static String ms_fyberAppId = null;
    public static String ms_fyberSecurityToken = null;
    public static int ms_fyberInterstitialRequestCode = 0;
    public static int ms_fyberOffersRequestCode = 0;
    public static int ms_fyberVideoRequestCode = 0;
    public static int ms_nativeXAppId = 0;
    public static String ms_tapjoyAppId = "unset";
    public static String ms_trialpayAppKey = null;
    /**
     * Written true in onStart and onResume and false in onStop and onPause, so it reflects the
     * most recent of those lifecycle callbacks.
     */
    public static boolean ms_applicationInForeground = false;
    /**
     * Resolves an Android resource id by reflection on the generated R inner class, e.g. type
     * "layout" and name "main" read the static field main of ms_packageName + ".R$layout". Any
     * failure (missing class, missing field, wrong package name) is logged and 0 is returned, and
     * the facebook setup in onCreate relies on that 0 to detect a missing string.
     */
    public static int getResource(String type, String name) {
        int id = 0;

        try {
            id = (int) Class.forName(ms_packageName + ".R$" + type).getField(name).get(null);
        }
        catch (Exception e) {
            Log.w(ms_packageName, "did not find resource: " + type + "." + name);
        }

        return id;
    }

    /**
     * Native entry points implemented by the engine library; they are only declared here, and the
     * library must be loaded before the first call, since onCreate calls Jni.onCreate immediately.
     */
    public static class Jni {

        public static native void onCreate();
        /**
         * Called from Renderer.onSurfaceChanged with the surface size, display dpi, the Renderer
         * itself as the callback object, and the device and path values gathered by install().
         */
        public static native void init(int width, int height, float dpi, Renderer renderer, String deviceId, String systemVersion, String deviceModel, String languageCode, String countryCode, String configFile, String configPath, String cachePath);
        public static native void step();
        public static native void onPause();
        public static native void onResume();
        public static native void onFocusChanged(boolean hasFocus);
        public static native void onGlSurfaceCreated();
        public static native void touchMove(float x, float y);
        public static native void touchBegin(float x, float y);
        public static native void touchEnd(float x, float y);
        public static native void touchCancel(float x, float y);
        public static native void touchpadMove(int id, float x, float y);
        public static native void setMotion(float accelerationX, float accelerationY);

        /**
         * The key crc comes from an int extra widened to long, and is 0 when the extra is absent;
         * message and meta are null when absent.
         */
        public static native void updateApplicationLaunchedByType(String launchType, long keyCrc, String message, String meta);
        public static native void updatePushNotificationDeviceToken(String deviceToken);

        /**
         * Text is passed as UTF-8 bytes; an empty array is what every cancel path in this class
         * sends.
         */
        public static native void completeTextInput(byte[] text);

        public static native void completeSystemAlertMessage();
        public static native void completeSystemConfirmMessage(boolean confirmed);

        public static native void completeAsyncResolve(String hostname, InetAddress[] addresses);

        public static native void onKeyDown(int key);
        public static native void onKeyUp(int key);

        /**
         * Receives the parent of the window's root view, found in setProcessTouchpadAsPointer.
         */
        public static native boolean processTouchpadAsPointer(ViewParent touchpad_view_, boolean process_as_pointer_);

        public static native void onFacebookLoginComplete();
        public static native boolean getFacebookInstallTrackingEnabled();
        public static native void onFacebookLogin(String id, String token);
        public static native void onFacebookLogout();
        public static native void onFacebookFriend(String id, byte[] name, String picture_url);

        public static native void onGooglegamesLogin();

        public static native void onTapjoyVideoCompleted(boolean completed);
        public static native void onFacebookRequest(String request_id, String from_id, String request_data);
        public static native void onFacebookRequestSent(String request_type, String to_ids);

        /**
         * Purchase callbacks invoked by the purchase service classes; the failure message travels
         * as bytes, matching the other text-carrying entry points.
         */
        public static native void onInAppPurchaseSkusReceived(ProductList products_);
        public static native void onInAppPurchaseSuccess(String purchase_token_, String product_id_, String receipt_data_, String signature_);
        public static native void onInAppPurchaseFailure(String product_id_, byte[] message_);

        public static native void fyberVideoStarted();
        public static native void fyberVideoCompleted();
        public static native void setFyberImplementation(FyberImplementation implementation);
        public static native void setFyberIsCheckingForVideo(boolean isFetchingVideo);
        public static native void setFyberIsVideoAvailable(boolean isAvailable);
        public static native void setFyberIsInterstitialAvailable(boolean isAvailable);
        public static native void checkForAvailableFyberVideo();

        public static native void setTrialpayIsFetchingOfferWall(boolean isFetchingOfferWall);

        public static native void setNativeXAvailable(boolean isAvailable);
        public static native void setNativeXIsFetchingOfferWall(boolean isFetchingOfferWall);
    }

    /**
     * Device and path values filled by install() during onCreate and read only when the renderer
     * calls Jni.init.
     */
    private String m_deviceModel;
    private String m_deviceId;
    private String m_languageCode;
    private String m_countryCode;
    private String m_systemVersion;
    private String m_configPath;
    private String m_cachePath;

    /**
     * True only for the fixed manufacturer and model list checked in onCreate; it gates the
     * reflection lookup used by isTouchpadEvent and the result of isTouchpadOpen.
     */
    static private boolean ms_touchpadSupport;

    /**
     * Applies system UI visibility flags by platform level: nothing below API 14, low-profile
     * dimming from 14 up to 18, and from 19 the immersive-sticky set that also hides the
     * navigation and status bars with a stable full-screen layout.
     */
    private void fixFullscreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int flag_value = 0;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                flag_value |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            else {
                flag_value |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                flag_value |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                flag_value |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                flag_value |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                flag_value |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                flag_value |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            getWindow().getDecorView().setSystemUiVisibility(flag_value);
        }
    }

    /**
     * Applies the flags once, then installs a listener that reapplies them whenever the system
     * shows its bars again.
     */
    private void setupFullscreenMode() {
        fixFullscreenMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A single Runnable instance is kept so removeCallbacks can cancel a pending reapply
            // before a new one is scheduled.
            final Runnable hide_system_ui_callback = new Runnable() { public void run() { fixFullscreenMode(); } };
            // The bits whose absence means the bars are visible again; below API 19 it is the
            // low-profile bit, from 19 either the immersive-sticky or hide-navigation bit.
            final int test_mask =
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) ?
                    View.SYSTEM_UI_FLAG_LOW_PROFILE :
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // When the checked bits are cleared, any pending reapply is dropped and a
                        // new one is scheduled for 3000 ms later, so repeated visibility changes
                        // leave at most one queued callback.
                        if ((visibility & test_mask) == 0) {
                            m_hideSystemUiHandler.removeCallbacks(hide_system_ui_callback);
                            m_hideSystemUiHandler.postDelayed(hide_system_ui_callback, 3000);
                        }
                    }
                });
        }
    }

    /**
     * Setup order matters: install() must run before parseSource and parseClientVersion because it
     * loads m_configFile, and the render view must exist before the renderer and listeners are
     * attached to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // setup activity
        Jni.onCreate();

        // enable fullscreen mode
        setupFullscreenMode();

        // create view
        setContentView(getResource("layout", "main"));

        // attempt to adapt device and setup our install
        install();

        // setup view
        m_renderView = (GLSurfaceView) findViewById(getResource("id", "render"));
        // Keeps the EGL context across pauses where the platform supports it, so the engine does
        // not lose its GL resources on every pause; the NoSuchMethodError catch lets older
        // platforms continue without it.
        try {
            m_renderView.setPreserveEGLContextOnPause(true);
        }
        catch (NoSuchMethodError e) {
            // method may be missing on older platforms, so ignore
        }

        // Requests an OpenGL ES 2 context; the custom factory and chooser below must agree with
        // this version.
        m_renderView.setEGLContextClientVersion(2);
        m_renderView.setEGLContextFactory(new EglContextFactory());
        m_renderView.setEGLConfigChooser(new EglConfigChooser());

        // Both values come from key=value lines in the bundled config; without a matching line
        // they fall back to "sts" and "unknown" respectively.
        m_sourceName = parseSource(m_configFile);
        Log.i(ms_packageName, "source=" + m_sourceName);

        m_clientVersion = parseClientVersion(m_configFile);
        Log.i(ms_packageName, "version=" + m_clientVersion);

        // The Renderer is created with this activity, and its onSurfaceChanged later hands itself
        // to native code through Jni.init.
        m_renderView.setRenderer(new Renderer(this));
        m_renderView.setOnTouchListener(new TouchListener());

        m_renderView.setFocusable(true);
        m_renderView.setFocusableInTouchMode(true);
        m_renderView.setOnKeyListener(new RenderViewKeyListener());

        // One specific device model gets a GO action on the soft keyboard; all others get DONE.
        // The no-extract flag keeps the keyboard from opening a full-screen editor.
        m_textInputView = (EditText)findViewById(getResource("id", "text_input"));
        if ("Kindle Fire".equals(m_deviceModel))
            m_textInputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
        else
            m_textInputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        m_textInputView.setFocusable(true);
        m_textInputView.setFocusableInTouchMode(true);

        // Keeps the window from resizing or panning when the keyboard opens, so the GL surface
        // keeps its size while text is entered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // From API 19, compares the app's usable width with the real display width; a positive
        // difference is space taken by system decoration on the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager window_manager_ = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display_ = window_manager_.getDefaultDisplay();
            Point application_size_ = new Point();
            display_.getSize(application_size_);
            Point screen_size_ = new Point();
            display_.getRealSize(screen_size_);
            // Example: a real width of 1920 and an app width of 1794 give a right margin of 126
            // pixels on the text input layout, so the input box stays clear of that region.
            if (application_size_.x < screen_size_.x) {
                int layout_id_ = getResource("id", "text_input_layout");
                LinearLayout text_input_layout_ = (LinearLayout)findViewById(layout_id_);
                FrameLayout.LayoutParams layout_params_ = (FrameLayout.LayoutParams)text_input_layout_.getLayoutParams();
                layout_params_.setMargins(0, 0, screen_size_.x - application_size_.x, 0);
                text_input_layout_.setLayoutParams(layout_params_);
            }
        }

        // Dialog listeners are created once and shared by every alert and confirm dialog the
        // Renderer shows.
        m_alertDialogListener = new AlertDialogListener();
        m_confirmDialogListener = new ConfirmDialogListener();

        // The Fyber wrapper is built with the three request codes from the build parameters, and
        // onActivityResult routes results carrying the video or interstitial code back to it.
        m_fyberImplementation = new FyberImplementation(this, ms_fyberOffersRequestCode, ms_fyberVideoRequestCode, ms_fyberInterstitialRequestCode, ms_debugFyber);
        Jni.setFyberImplementation(m_fyberImplementation);

        m_tapjoyImplementation = new TapjoyImplementation(this, ms_packageName, ms_tapjoyAppId);

        // text input events (soft keyboard)
        m_textInputView.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView text_view, int action, KeyEvent event) {
                    // Editor action (the keyboard's DONE or GO key) submits the text: it hides the
                    // keyboard and the input layout, then hands the text to native code as UTF-8
                    // bytes, falling back to the platform default encoding if UTF-8 is
                    // unavailable.
                    String text = m_textInputView.getText().toString();

                    // hide keyboard
                    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);

                    // hide the layout - this will allow the on-screen controls to be displayed
                    m_textInputLayout.setVisibility(View.INVISIBLE);

                    // notify game
                    byte utf8_text[] = null;
                    // Same conversion as onTextInputEnter; the two submit paths must stay in step.
                    try {
                        utf8_text = text.getBytes("UTF-8");
                    }
                    catch (UnsupportedEncodingException exception) {
                        Log.w(ms_packageName, "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " + exception.toString());
                        utf8_text = text.getBytes();
                    }
                    Jni.completeTextInput(utf8_text);

                    return true;
                }
            }
        );

        // The back key on the text field cancels input; both down and up are consumed, but only
        // the up event hides the UI and reports an empty result, so the game sees one cancellation
        // per press.
        m_textInputView.setOnKeyListener(
            new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // hide keyboard
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);

                            // hide the layout - this will allow the on-screen controls to be displayed
                            m_textInputLayout.setVisibility(View.INVISIBLE);

                            // notify game
                            Jni.completeTextInput(new byte[0]);
                        }
                        // Returning true for the down event too keeps back from reaching the
                        // activity and closing it while text input is open.
                        return true;
                    }
                    return false;
                }
            }
        );

        // After each edit a zero-length span is set at position 0 with inclusive-inclusive flags,
        // so text inserted at that edge extends the span and takes the white color.
        m_textInputView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // set the foreground color to white for newly entered characters
                m_textInputView.getText().setSpan(new ForegroundColorSpan(Color.WHITE), 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // The layout stays hidden until Renderer.beginTextInput makes it visible.
        m_textInputLayout = (LinearLayout)findViewById(getResource("id", "text_input_layout"));
        m_textInputLayout.setVisibility(View.INVISIBLE);

        // setup callbacks
        m_registeredCallbacks = new HashMap<Integer, RequestCallback>();
        // Callback ids start at 1 and grow with each registration; they double as activity request
        // codes in onActivityResult.
        m_nextCallbackId = 1;

        // initialize purchase service
        if (m_sourceName.equals("googleplay"))
            GoogleplayPurchaseService.setup(this);
        else
        if (m_sourceName.equals("amazon"))
            AmazonPurchaseService.setup(this);

        // setup facebook session
        String facebook_app_id = null;
        // A 0 resource id means getResource found no facebook_app_id string, and an empty string
        // is treated the same way, so m_facebookSession stays null; every use of it elsewhere
        // checks for null.
        int resource_id = getResource("string", "facebook_app_id");
        if (resource_id == 0) {
            facebook_app_id = null;
        }
        else {
            facebook_app_id = getString(resource_id);
        }
        if ((facebook_app_id != null) && (facebook_app_id.length() > 0)) {
            m_facebookSession = new FacebookSession(this, facebook_app_id);
            Log.i(ms_packageName, String.format("Found facebook app id %s in resources.", facebook_app_id));
        }
        else {
            Log.i(ms_packageName, "Unable to retrieve facebook app id from resources.");
        }

        // check if google play services are available
        m_googleGamesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);

        // set volume control to audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // listener for battery levels - will get an initial callback with current battery status
        m_pluggedIn = false;
        // Defaults until the first battery broadcast: not plugged in and full charge.
        m_batteryLevel = 1.0f;
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // at once and later changes follow.
        m_batteryLevelReceiver = new BroadcastReceiver () {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any nonzero plug type counts as plugged in.
                m_pluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                // Level and scale both default to 100 when missing, which gives 1.0; e.g. level 45
                // over scale 100 gives 0.45. They are read as floats so the division keeps the
                // fraction.
                float level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                m_batteryLevel = level / scale;
            }
        };
        // Both receivers registered here are unregistered in onDestroy; adding another receiver
        // needs a matching unregister there.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(m_batteryLevelReceiver, filter);

        // receive notifications about the push notifications service updates
        m_pushNotificationDeviceTokenReceiver = new PushNotificationDeviceTokenReceiver(this);
        // The action string is a static on the receiver class that is null unless set elsewhere
        // before onCreate.
        IntentFilter token_filter = new IntentFilter(PushNotificationDeviceTokenReceiver.ms_updateAction);
        registerReceiver(m_pushNotificationDeviceTokenReceiver, token_filter);

        // check for touchpad support
        ms_touchpadSupport =
            Build.MANUFACTURER.equals("Sony Ericsson") && (
                Build.MODEL.equals("R800a") ||
                Build.MODEL.equals("R800i") ||
                Build.MODEL.equals("R800x") ||
                Build.MODEL.equals("R800at") ||
                Build.MODEL.equals("Z1i"));

        // attempt to setup touchpad support
        if (ms_touchpadSupport) {
            // The reflected getSource lookup is made only on the listed devices; on failure the
            // method stays null and isTouchpadEvent then always returns false.
            try {
                ms_motionEventGetSourceMethod = MotionEvent.class.getMethod("getSource");
            }
            catch (Exception e) {
            }
        }

        // check for facebook request and notification launches
        boolean facebook_request_activity = false;
        // A launch URI that carries a request_ids query parameter is reported as a
        // facebook_request launch and takes priority over notification extras.
        Uri data = getIntent().getData();
        if (data != null) {
            String request_ids = data.getQueryParameter("request_ids");
            if (request_ids != null) {
                facebook_request_activity = true;
            }
        }
        // Only one launch type is reported per onCreate: facebook request if present, otherwise
        // the notification extras if they carry a launch type, otherwise nothing.
        if (facebook_request_activity) {
            Jni.updateApplicationLaunchedByType("facebook_request", 0, null, null);
        }
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("notification_launch_type")) {
                    String launch_type = extras.getString("notification_launch_type");
                    // Missing extras become 0 or null, so native code must accept those defaults.
                    long key_crc = extras.containsKey("notification_key_crc") ? extras.getInt("notification_key_crc") : 0;
                    String message = extras.containsKey("alarm_message") ? extras.getString("alarm_message") : null;
                    String meta = extras.containsKey("notification_meta") ? extras.getString("notification_meta") : null;
                    Jni.updateApplicationLaunchedByType(launch_type, key_crc, message, meta);
                }
            }
        }

        // Sent once per activity creation with the application context.
        AppsFlyerLib.sendTracking(getApplicationContext());

        // setup google games
        if (m_googleGamesAvailable && (m_googleGamesClient == null))
            m_googleGamesClient = new GoogleGamesClient(this, ms_packageName, false);
    }

    /**
     * Teardown mirrors onCreate: the two receivers registered there are removed, and both purchase
     * services are shut down regardless of which one the source selected.
     */
    @Override
    protected void onDestroy() {

        unregisterReceiver(m_batteryLevelReceiver);
        unregisterReceiver(m_pushNotificationDeviceTokenReceiver);

        // shutdown is called on both services even though onCreate sets up at most one, so each
        // must tolerate shutdown without setup.
        GoogleplayPurchaseService.shutdown();
        AmazonPurchaseService.shutdown();

        // The client is nulled after disconnect so later logins create a fresh one.
        if (m_googleGamesClient != null) {
            m_googleGamesClient.disconnect();
            m_googleGamesClient = null;
        }

        // NativeX is only released if nativeXLoad initialized it.
        if (MonetizationManager.isInitialized()) {
            MonetizationManager.release();
        }

        super.onDestroy();
    }

    /**
     * Creates a fresh notification manager on every start; onStop saves and discards it, so
     * Renderer notification methods are no-ops while the activity is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.onStart();
        }

        // Set before loading notifications, so receivers that check foreground state see it as
        // soon as the activity is visible.
        ms_applicationInForeground = true;

        // load and clear any scheduled local notifications
        m_localNotificationManager = new LocalNotificationManager();
        // Loads stored notifications into the new manager, after which the broadcast below asks
        // the receiver class to clear scheduled ones.
        m_localNotificationManager.load(getApplicationContext());

        {
            // An explicit broadcast to the receiver class set in NotificationReceiver, restricted
            // to this package, carrying the clear action.
            Intent intent = new Intent(this, NotificationReceiver.ms_notificationReceiverClass);
            intent.setPackage(ms_packageName);
            intent.setAction(NotificationReceiver.ms_clearAction);
            sendBroadcast(intent);
        }

        // Tapjoy is started after notification handling; its null check only matters if
        // construction in onCreate did not run.
        if (m_tapjoyImplementation != null) {
            m_tapjoyImplementation.onStart(this);
        }
    }

    /**
     * onStop assumes onStart ran, since it dereferences m_localNotificationManager without a null
     * check.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (m_googleGamesClient != null) {
            m_googleGamesClient.onStop();
        }

        // Cleared before saving notifications so the foreground flag is false for anything that
        // runs during or after the save.
        ms_applicationInForeground = false;

        // save any scheduled local notifications
        m_localNotificationManager.save(getApplicationContext());
        // Setting the field to null is what makes the Renderer notification accessors return
        // defaults until the next onStart.
        m_localNotificationManager = null;

        if (m_tapjoyImplementation != null) {
            m_tapjoyImplementation.onStop(this);
        }
    }

    /**
     * Clears any pending text and cancels input on pause, so native code receives an empty
     * completion and is not left waiting for text after the activity returns.
     */
    @Override
    protected void onPause() {

        // clear text fields
        m_textInputView.setText("");

        // Marked as background before the superclass pause runs.
        ms_applicationInForeground = false;
        super.onPause();
        // cancelTextInput also sends an empty completeTextInput to native code, so any pending
        // text request ends with an empty result.
        cancelTextInput();
        m_renderView.onPause();
        if (m_facebookSession != null) {
            m_facebookSession.onPause();
        }
        // The native pause is queued on the GL thread, like every other engine call tied to the
        // surface.
        m_renderView.queueEvent(new Runnable() { public void run() {
            Jni.onPause();
        }});

    }

    /**
     * Resume clears text, marks the app as foreground, restarts the GL view and facebook session,
     * rechecks Play services, reapplies full-screen flags, then notifies native code on the GL
     * thread.
     */
    @Override
    protected void onResume() {
        m_textInputView.setText("");

        ms_applicationInForeground = true;
        super.onResume();
        m_renderView.onResume();
        if (m_facebookSession != null) {
            m_facebookSession.onResume();
        }
        // Availability is rechecked on every resume because Play services can be installed or
        // updated while the app is in the background.
        m_googleGamesAvailable = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        // Full-screen flags may have been reset while paused, so they are reapplied each time.
        fixFullscreenMode();
        m_renderView.queueEvent(new Runnable() { public void run() {
            Jni.onResume();
        }});

        // Starts a new NativeX session each resume, but only once nativeXLoad has initialized the
        // manager.
        if (MonetizationManager.isInitialized()) {
            MonetizationManager.createSession();
        }
    }

    /**
     * Focus changes are queued on the GL thread before the superclass handles them.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // hasFocus is read inside the Runnable, which compiles only because the parameter is
        // effectively final.
        m_renderView.queueEvent(new Runnable() { public void run() {
            Jni.onFocusChanged(hasFocus);
        }});
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Dispatch order is fixed: the facebook login code first, then the Fyber video and
     * interstitial codes, then registered callbacks. If a registered callback id equals one of the
     * Fyber codes, the Fyber branch takes the result and the callback never runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 64206 is the facebook login request code
        if (requestCode == 64206 && m_facebookSession != null)
            m_facebookSession.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == ms_fyberVideoRequestCode || requestCode == ms_fyberInterstitialRequestCode)
            m_fyberImplementation.onActivityResult(requestCode, resultCode, data);
        else if (m_registeredCallbacks.containsKey(requestCode)) {
            // The callback stays registered after it runs; callers remove it with
            // unregisterRequestCallback if it should run only once.
            RequestCallback callback = m_registeredCallbacks.get(requestCode);
            callback.execute(resultCode, data);
        }
    }

    /**
     * Click handler for the layout's enter control; it performs the same steps as the
     * editor-action listener in onCreate.
     */
    public void onTextInputEnter(View view) {
        String text = m_textInputView.getText().toString();

        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);

        // hide the layout - this will allow the on-screen controls to be displayed
        m_textInputLayout.setVisibility(View.INVISIBLE);

        // notify game
        byte utf8_text[] = null;
        try {
            utf8_text = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException exception) {
            Log.w(ms_packageName, "Unable to convert string to utf-8 encoded bytes; falling back to default encoding: " + exception.toString());
            utf8_text = text.getBytes();
        }
        Jni.completeTextInput(utf8_text);
    }

    /**
     * Click handler for the layout's cancel control; it sends native code an empty text result
     * through cancelTextInput.
     */
    public void onTextInputCancel(View view) {
        cancelTextInput();
    }

    /**
     * Inner classes and the token receiver read the GL view through this accessor to queue work on
     * the render thread.
     */
    public GLSurfaceView getRenderView() { return m_renderView; }
    private GLSurfaceView m_renderView;

    /**
     * Forwards a push-notification device token from a broadcast to native code on the GL thread.
     */
    public static class PushNotificationDeviceTokenReceiver extends BroadcastReceiver {

        /**
         * Name of the string extra that holds the token; a missing extra yields a null token,
         * which is passed on unchanged.
         */
        public static final String ms_tokenKey = "token";
        /**
         * Must be assigned before GameActivity.onCreate builds its IntentFilter from it.
         */
        public static String ms_updateAction = null;

        private GameActivity m_activity;

        /**
         * Holds the activity so onReceive can reach its render view; the receiver is registered
         * and unregistered by that same activity.
         */
        PushNotificationDeviceTokenReceiver(GameActivity activity) {
            m_activity = activity;
        }

        /**
         * The token is captured into a final local so the queued Runnable can read it after
         * onReceive returns.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String token = intent.getStringExtra(ms_tokenKey);
            m_activity.getRenderView().queueEvent(new Runnable() { public void run() {
                Jni.updatePushNotificationDeviceToken(token);
            }});
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private PushNotificationDeviceTokenReceiver m_pushNotificationDeviceTokenReceiver;

    /**
     * Written by the battery receiver on the main thread and read by Renderer getters, which may
     * run on another thread; both fields hold only the latest broadcast.
     */
    private float m_batteryLevel;
    private boolean m_pluggedIn;
    private BroadcastReceiver m_batteryLevelReceiver;

    private boolean m_googleGamesAvailable;

    /**
     * Defaults kept only until onCreate parses the config file.
     */
    private String m_sourceName = "unknown";
    private String m_clientVersion = "unknown";

    private TapjoyImplementation m_tapjoyImplementation;

    private FacebookSession m_facebookSession;

    private FyberImplementation m_fyberImplementation;

    private LocalNotificationManager m_localNotificationManager;

    /**
     * Set true in onSurfaceCreated; the next onDrawFrame clears the screen instead of stepping and
     * resets it to false.
     */
    private boolean m_surfaceCreated = false;
    private boolean m_trialpayInitialized = false;
    /**
     * Pending flags let a fetch callback know whether a show was requested; they are cleared when
     * the fetch fails or the ad is shown.
     */
    private boolean m_nativeXOfferWallShowPending = false;
    private boolean m_nativeXFeaturedOfferShowPending = false;

    private EditText m_textInputView;
    private LinearLayout m_textInputLayout;

    /**
     * Maps request codes to callbacks; ids come from m_nextCallbackId, so they count up from 1.
     */
    private Map<Integer, RequestCallback> m_registeredCallbacks;
    private int m_nextCallbackId;

    /**
     * Full text of the bundled Client.cfg asset, or an empty string if it could not be opened; it
     * is also passed unchanged to Jni.init.
     */
    private String m_configFile;

    // settings
    private static String ms_keychainDataPreferencesFile = "keychain_data";
    /**
     * Two preference files: one holds the RSA-encrypted AES key under "key", the other the
     * AES-encrypted values by caller key.
     */
    private static String ms_keychainKeyPreferencesFile = "keychain_key";
    /**
     * Evaluated once at class initialization from ms_packageName's initial value; a later
     * assignment to ms_packageName does not change this alias.
     */
    private static String ms_keychainAlias = ms_packageName;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the delayed
     * full-screen reapply runs there.
     */
    private Handler m_hideSystemUiHandler = new Handler();
    // method references
    private static Method ms_motionEventGetSourceMethod = null;

    /**
     * Compile-time debug switches that only turn extra logging on.
     */
    private static boolean ms_debugGoogleGames = false;
    private static boolean ms_debugFyber = false;
    private static boolean ms_debugNativeX = false;
    private static boolean ms_debugNativeXVerbose = false;

    /**
     * Drains and logs every pending EGL error, since eglGetError returns one error per call until
     * it reports success.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(ms_packageName, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    /**
     * Scans config lines for one whose part before the first "=" is exactly "source"; e.g.
     * "source=googleplay" returns "googleplay". Lines are trimmed first, so surrounding spaces are
     * ignored, but a space next to "=" stays part of the key or value.
     */
    private static String parseSource(String configFile) {
        // An empty config yields a single empty line, which matches nothing, so the default is
        // returned.
        String[] lines = configFile.split("\n");
        for (String line : lines) {
            String[] components = line.trim().split("=");
            // The first matching line wins; later duplicates are ignored.
            if (components[0].equals("source")) {
                return components[1];
            }
        }

        // This fallback is not "googleplay" or "amazon", so neither purchase service is set up
        // when the config has no source line.
        return "sts";
    }

    /**
     * Same line parsing as parseSource, for the key "version"; e.g. "version=1.2" returns "1.2",
     * and a config with no such line gives "unknown".
     */
    private static String parseClientVersion(String configFile) {
        String[] lines = configFile.split("\n");
        for (String line : lines) {
            String[] components = line.trim().split("=");
            if (components[0].equals("version")) {
                return components[1];
            }
        }

        return "unknown";
    }

    /**
     * Hands the parent of the window's root view to native code with the pointer flag; any
     * exception is logged and swallowed so surface creation carries on.
     */
    private void setProcessTouchpadAsPointer(final boolean process_as_pointer_) {
        try {
            // Called from onSurfaceCreated, which runs on the GL thread, yet it reads the window's
            // views directly.
            View root_view_ = getWindow().getDecorView().getRootView();
            if (root_view_ != null) {
                ViewParent root_view_parent_ = root_view_.getParent();
                if (root_view_parent_ != null)
                    Jni.processTouchpadAsPointer(root_view_parent_, process_as_pointer_);
            }
        } catch (Exception e) {
            Log.e(ms_packageName, "Unable to set processTouchpadAsPointer: " + e.toString());
        }
    }

    /**
     * Free space on the cache path as available blocks times block size, computed in long to avoid
     * int overflow; e.g. 50,000 blocks of 4096 bytes give 204,800,000.
     */
    public long getAvailableCacheBytes() {
        // Fallback of 100,000,000 bytes, returned if StatFs or its calls throw anything.
        long available_bytes = 100 * 1000 * 1000;
        try {
            StatFs stat = new StatFs(m_cachePath);
            // The cast to long before the multiply keeps the product from overflowing int on large
            // volumes.
            available_bytes = ((long)stat.getAvailableBlocks()) * stat.getBlockSize();
        }
        catch (Throwable t) {
        }
        return available_bytes;
    }

    /**
     * Created in onCreate when Play services are available, or lazily on login; set to null on
     * logout and by onGoogleGamesDisconnect.
     */
    private GoogleGamesClient m_googleGamesClient;

    /**
     * If no client exists one is created with a true flag instead of the false used in onCreate,
     * and login() is not called on that path; otherwise login() is called on the existing client.
     */
    public void googleGamesAuthLogin() {
        if (ms_debugGoogleGames)
            Log.w(ms_packageName, "Performing google games auth login.");

        if (m_googleGamesClient == null) {
            if (ms_debugGoogleGames)
                Log.w(ms_packageName, "Creating google games client.");
            m_googleGamesClient = new GoogleGamesClient(this, ms_packageName, true);
        }
        else
            m_googleGamesClient.login();
    }

    /**
     * Logged in only when a client exists and reports itself connected.
     */
    public boolean googleGamesAuthLoggedIn() {
        return ((m_googleGamesClient != null) && m_googleGamesClient.isConnected());
    }

    /**
     * Does nothing while a connection attempt is in progress; otherwise it signs out and drops the
     * client, so the next login builds a new one.
     */
    public void googleGamesAuthLogout() {
        if (ms_debugGoogleGames)
            Log.w(ms_packageName, "Performing google games auth logout.");

        if ((m_googleGamesClient != null) && !m_googleGamesClient.isConnecting()) {
            if (ms_debugGoogleGames)
                Log.w(ms_packageName, "Signing out from existing google games session.");

            m_googleGamesClient.signOut();
            m_googleGamesClient = null;
        }
    }

    /**
     * Achievement calls are silently skipped when there is no client.
     */
    public void showGoogleGamesAchievements() {
        if (m_googleGamesClient != null)
            m_googleGamesClient.showAchievements();
    }

    public void grantGoogleGamesAchievement(String achievement_code_) {
        if (m_googleGamesClient != null)
            m_googleGamesClient.grantAchievement(achievement_code_);
    }

    /**
     * Called when the client reports a disconnect, so later calls see no client and login creates
     * a fresh one.
     */
    public void onGoogleGamesDisconnect() {
        m_googleGamesClient = null;
    }

    /**
     * Tapjoy results arrive on a non-GL thread, so the result is queued onto the GL thread before
     * reaching native code.
     */
    public void onTapjoyVideoCompleted(final boolean completed) {
        m_renderView.queueEvent(new Runnable() {
            public void run() {
                Jni.onTapjoyVideoCompleted(completed);
            }
        });
    }

    /**
     * The first call initializes Trialpay with the account id and installs the listener; later
     * calls only update the account id. Each call then flags the offer wall as fetching and fires
     * the named event.
     */
    public void trialpayShowOffers(String event_name_, String account_id_) {
        if (m_trialpayInitialized) {
            Trialpay.setSid(account_id_);
        }
        else {
            // Without an app key the method returns before setting the fetching flag, so native
            // code never sees a fetch start.
            if (ms_trialpayAppKey == null)
                return;
            // Set before initApp so a second call takes the setSid branch even if initialization
            // throws.
            m_trialpayInitialized = true;
            Trialpay.initApp(this, ms_trialpayAppKey, account_id_);
            // Every listener outcome except shouldOpen clears the fetching flag, so the flag is
            // reset however the flow ends.
            Trialpay.setEventListener(new Trialpay.EventListener(){
                @Override
                public boolean shouldOpen(TrialpayEvent event) {
                    return true;
                }

                @Override
                public void onClosed(TrialpayEvent event) {
                    Jni.setTrialpayIsFetchingOfferWall(false);
                }

                @Override
                public void onUnavailable(TrialpayEvent event) {
                    Jni.setTrialpayIsFetchingOfferWall(false);
                }

                @Override
                public void openFlow(TrialpayEvent event, String flowUUID) {
                    Jni.setTrialpayIsFetchingOfferWall(false);
                }
            });
        }
        // Set just before firing, so the listener callbacks that clear it come after.
        Jni.setTrialpayIsFetchingOfferWall(true);
        Trialpay.createEvent(event_name_, null).fire();
    }

    /**
     * Skipped when the app id is 0. Otherwise it initializes the monetization manager with the
     * account as publisher user id, opens a session, and tells native code NativeX is available.
     */
    public void nativeXLoad(String account_id_) {
        // The 0 default of ms_nativeXAppId turns the feature off.
        if (ms_nativeXAppId != 0) {
            ApplicationInputs app_inputs = new ApplicationInputs();
            app_inputs.setAppId(ms_nativeXAppId);
            app_inputs.setPublisherUserId(account_id_);
            app_inputs.setApplicationName(ms_applicationName);
            app_inputs.setPackageName(ms_packageName);
            MonetizationManager.initialize(this, app_inputs);
            // Called after initialize, as the manager must exist for these settings to apply.
            MonetizationManager.disableLegacyDeviceIdentifiers(true);
            MonetizationManager.enableLogging(ms_debugNativeXVerbose);
            MonetizationManager.createSession();
            Jni.setNativeXAvailable(true);
        }
    }

    /**
     * Shows the store offer wall at once if an ad is ready; otherwise it marks a show as pending,
     * tells native code it is fetching, and shows the ad when the fetch succeeds.
     */
    public void nativeXShowOffers() {
        if (MonetizationManager.isAdReady(NativeXAdPlacement.Store_Open)) {
            if (ms_debugNativeX)
                Log.d(ms_packageName, "nativex about to show pre-readied offer wall");
            MonetizationManager.showReadyAd(this, NativeXAdPlacement.Store_Open, null);
        }
        else {
            if (ms_debugNativeX)
                Log.d(ms_packageName, "nativex about to fetch offer wall");
            // The pending flag tells the fetch callback whether the ad should still be shown when
            // it arrives.
            m_nativeXOfferWallShowPending = true;
            Jni.setNativeXIsFetchingOfferWall(true);
            // GameActivity.this is used inside the callback because plain this there would refer
            // to the listener.
            MonetizationManager.fetchAd(this, NativeXAdPlacement.Store_Open, new OnAdEventV2() {
                public void onEvent(AdEvent adEvent, AdInfo adInfo, String s) {
                    if (ms_debugNativeX)
                        Log.d(ms_packageName, "nativex offer wall event: " + adEvent + " placement=" + adInfo.getPlacement() + " message=" + s);
                    // Events other than the three handled ones leave the pending and fetching
                    // state unchanged.
                    switch (adEvent) {
                        // With a show pending, the ad is shown and control falls through into the
                        // NO_AD and ERROR case, which clears the pending flag and the fetching
                        // state; without one, break leaves the flags untouched.
                        case FETCHED:
                            if (m_nativeXOfferWallShowPending)
                                MonetizationManager.showReadyAd(GameActivity.this, NativeXAdPlacement.Store_Open, null);
                            else
                                break;
                        // Failure paths reset the fetching state only when a show was pending, so
                        // native code sees fetching end once per request.
                        case NO_AD:
                        case ERROR:
                            if (m_nativeXOfferWallShowPending) {
                                m_nativeXOfferWallShowPending = false;
                                Jni.setNativeXIsFetchingOfferWall(false);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Same ready-or-fetch pattern as nativeXShowOffers for the launch placement, without reporting
     * fetching state to native code.
     */
    public void nativeXShowFeaturedOffer() {
        if (MonetizationManager.isAdReady(NativeXAdPlacement.Game_Launch))
            MonetizationManager.showReadyAd(this, NativeXAdPlacement.Game_Launch, null);
        else {
            // Set before fetchAd so the callback sees it even if the result arrives quickly.
            m_nativeXFeaturedOfferShowPending = true;
            MonetizationManager.fetchAd(this, NativeXAdPlacement.Game_Launch, new OnAdEventV2() {
                public void onEvent(AdEvent adEvent, AdInfo adInfo, String s) {
                    if (ms_debugNativeX)
                        Log.d(ms_packageName, "nativex featured offer event: " + adEvent + " placement=" + adInfo.getPlacement() + " message=" + s);
                    // FETCHED has no break, so after showing it falls into the NO_AD and ERROR
                    // case; the pending flag is cleared on every handled event.
                    switch (adEvent) {
                        case FETCHED:
                            if (m_nativeXFeaturedOfferShowPending)
                                MonetizationManager.showReadyAd(GameActivity.this, NativeXAdPlacement.Game_Launch, null);
                        case NO_AD:
                        case ERROR:
                            m_nativeXFeaturedOfferShowPending = false;
                            break;
                    }
                }
            });
        }
    }

    /**
     * Callback for activity results routed by onActivityResult through an id from
     * registerRequestCallback.
     */
    public interface RequestCallback {
        void execute(int resultCode, Intent data);
    }
    /**
     * No-op callback for callers that need a request code but no result handling.
     */
    public static class IgnoreRequestCallback implements RequestCallback {
        @Override
        public void execute(int resultCode, Intent data) { }
    }
    /**
     * Returns the id to use as the request code for startActivityForResult. Ids only grow and are
     * never reused within an activity instance.
     */
    public int registerRequestCallback(RequestCallback callback) {
        // Post-increment returns the current value, so the first registration gets id 1.
        int callbackId = m_nextCallbackId++;
        m_registeredCallbacks.put(callbackId, callback);
        return callbackId;
    }
    /**
     * Removing an unknown id is harmless; the map simply has no entry.
     */
    public void unregisterRequestCallback(int callbackId) {
        m_registeredCallbacks.remove(callbackId);
    }

    /**
     * Translates hardware key events on the render view into engine key codes, using a separate
     * value when Alt is held.
     */
    private class RenderViewKeyListener implements View.OnKeyListener {

        /**
         * Pair of engine codes for a platform key: one used while Alt is held and one otherwise.
         */
        private class WindowKey {
            public int m_altValue;
            public int m_noAltValue;

            /**
             * Single-value form for keys that map the same way with or without Alt.
             */
            public WindowKey(int value) {
                m_altValue = value;
                m_noAltValue = value;
            }

            /**
             * Two-value form; here only the back key uses different values.
             */
            public WindowKey(int alt_value, int no_alt_value) {
                m_altValue = alt_value;
                m_noAltValue = no_alt_value;
            }
        }
        /**
         * Keys absent from this map are not consumed and reach the default handling.
         */
        HashMap<Integer, WindowKey> m_gameKeys = new HashMap<Integer, WindowKey>();

        public RenderViewKeyListener() {
            // Back maps to 0 without Alt and to 144 with Alt; the other entries use one value for
            // both.
            m_gameKeys.put(KeyEvent.KEYCODE_BACK, new WindowKey(144, 0));
            m_gameKeys.put(KeyEvent.KEYCODE_MENU, new WindowKey(156));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_UP, new WindowKey(152));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_DOWN, new WindowKey(153));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_LEFT, new WindowKey(154));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_RIGHT, new WindowKey(155));
            m_gameKeys.put(KeyEvent.KEYCODE_ENTER, new WindowKey(27));
            m_gameKeys.put(KeyEvent.KEYCODE_SEARCH, new WindowKey(157));
            m_gameKeys.put(KeyEvent.KEYCODE_DPAD_CENTER, new WindowKey(147));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_Y, new WindowKey(145));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_X, new WindowKey(146));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_SELECT, new WindowKey(148));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_START, new WindowKey(149));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_L1, new WindowKey(150));
            m_gameKeys.put(KeyEvent.KEYCODE_BUTTON_R1, new WindowKey(151));
        }

        /**
         * Consumes mapped keys on down and up, forwarding only the first event of each (repeat
         * count 0), so a held key sends one down and one up to the engine.
         */
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Unmapped keys fall through to false, letting the platform handle them.
            if (m_gameKeys.containsKey(keyCode)) {
                int engine_key_ = 0;
                // The Alt state is read per event, so down and up of one key can map to different
                // codes if Alt changes in between.
                if (event.isAltPressed())
                    engine_key_ = m_gameKeys.get(keyCode).m_altValue;
                else
                    engine_key_ = m_gameKeys.get(keyCode).m_noAltValue;

                // Actions other than down and up, such as ACTION_MULTIPLE, drop out of the switch
                // and return false.
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Repeat events are still consumed, so auto-repeat never reaches other
                        // handlers either.
                        if (event.getRepeatCount() == 0)
                            Jni.onKeyDown(engine_key_);
                        return true;
                    case KeyEvent.ACTION_UP:
                        if (event.getRepeatCount() == 0)
                            Jni.onKeyUp(engine_key_);
                        return true;
                }
            }

            // Reached for unmapped keys and for mapped keys with other actions.
            return false;
        }
    }

    /**
     * Gathers what Jni.init later needs: config text, locale codes, OS version, model, device id,
     * and the config and cache directories, preferring external cache when the app is installed on
     * external storage.
     */
    private void install() {
        // An empty string results if the asset cannot be opened, and the parsers then return their
        // defaults.
        m_configFile = loadTextFileAsset("Client.cfg");
        Locale locale = getResources().getConfiguration().locale;
        m_languageCode = locale.getLanguage();
        m_countryCode = locale.getCountry();
        m_systemVersion = Build.VERSION.RELEASE;
        m_deviceModel = Build.MODEL;

        // Reads or creates a persistent id through loadDeviceId.
        m_deviceId = loadDeviceId();
        m_configPath = getFilesDir().getAbsolutePath();
        // The internal cache path stays in effect unless the external lookup below succeeds.
        m_cachePath = getCacheDir().getAbsolutePath();  // fallback to internal cache dir...
        // find external cache directory
        try {
            // Looks up this package by ms_packageName, so the build parameter must match the
            // installed package or the lookup throws and internal cache is kept.
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(ms_packageName, 0);
            ApplicationInfo ai = info.applicationInfo;
            // The external cache is used only when the app itself is installed on external
            // storage.
            if (ai != null && (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                // look up getExternalCacheDir by reflection
                Method get_external_cache_dir_ = GameActivity.class.getMethod("getExternalCacheDir");
                // Reflection through GameActivity.class finds the inherited public
                // getExternalCacheDir; any exception, including a null result on the next line,
                // leaves the internal path.
                java.io.File external_cache_dir_file_ = (java.io.File)get_external_cache_dir_.invoke(this);
                m_cachePath = external_cache_dir_file_.getAbsolutePath();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Looks first for a stored "deviceId" string, then a legacy stored long "id", and finally
     * generates and saves a new one.
     */
    private String loadDeviceId() {
        // query the stored device id
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // getPreferences uses this activity's private preference file, so the stored id is tied to
        // the activity class name.
        String id = settings.getString("deviceId", "");
        if (id == "") {
            // A nonzero legacy long becomes "AGD:" plus lowercase hex, e.g. 255 becomes "AGD:ff";
            // this path does not write the deviceId key.
            long id_ = settings.getLong("id", 0);
            if (id_ != 0)
                id = "AGD:" + Long.toHexString(id_);
            else
            {
                // Only newly generated ids are written back, using a synchronous commit.
                id = getNewDeviceId();
                settings.edit().putString("deviceId", id).commit();
            }
        }

        return id;
    }

    /**
     * Tries sources in order and prefixes the result by source: ANDROID_ID unprefixed, a Wi-Fi MAC
     * with "AWM:", the build serial with "ABS:", and a random long in hex with "AGD:".
     */
    private String getNewDeviceId() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID is accepted only when exactly 16 characters long and not in the fixed
        // rejection list below.
        if (id != null && id.length() == 16) {
            // check against known bad values of android_id
            if (id.equals("22a000002aa99adc") || id.equals("3b90c6a7f18e2b85") || id.equals("40b961077bac71fd") ||
                id.equals("4b128764f96e6743") || id.equals("575c2ef207c21d5b") || id.equals("67ef2b122f51423f") ||
                id.equals("9774d56d682e549c") || id.equals("c7983e8558ffc224") || id.equals("c82b0c4fd0dd3d99") ||
                id.equals("ce714dd396721112") || id.equals("f126921d6d74696f") || id.equals("f4f8b9f0fe44ad2d"))
                id = null;
        }
        else {
            // A null or wrong-length ANDROID_ID also moves on to the next source.
            id = null;
        }

        // switch to MAC address if android_id is bad
        if (id == null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The MAC path is tried only up to API 22; newer levels go straight to the serial.
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // A MAC must be 17 characters, as in "aa:bb:cc:dd:ee:ff", and must not be one of
                // the three listed fixed values.
                String macId = wifiManager.getConnectionInfo().getMacAddress();
                if (macId != null && macId.length() == 17 && !macId.equals("00:00:00:00:00:00") && !macId.equals("00:11:22:33:44:55") && !macId.equals("02:00:00:00:00:00"))
                    id = "AWM:" + macId;
            }
        }

        // switch to serial number if nothing else works
        if (id == null)
            if (Build.SERIAL != null && !Build.SERIAL.isEmpty())
                id = "ABS:" + Build.SERIAL;

        // if all attempts fail, generate random unique device id
        if (id == null)
            id = "AGD:" + Long.toHexString(new Random().nextLong());

        // Never null: the random fallback always assigns a value.
        return id;
    }

    /**
     * Reads a whole asset into memory in 1024-byte chunks. If opening fails, an empty string is
     * returned; if reading fails partway, whatever was read so far is returned.
     */
    private String loadTextFileAsset(String name) {
        InputStream is = null;
        String content = "";

        // The outer catch covers open and close failures, while the inner catch covers read
        // failures so partial data is kept.
        try {
            is = getAssets().open(name);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            try {
                while ((len = is.read(buf)) != -1)
                    baos.write(buf, 0, len);
            }
            catch (IOException e) {
                Log.w(ms_packageName, "config load fail");
            }

            // The streams are closed only on the success path; an exception from open skips them.
            baos.close();
            is.close();
            // toString decodes with the platform default charset.
            content = baos.toString();
        }
        catch (IOException e) {
            Log.w(ms_packageName, "config open fail");
        }

        return content;
    }

    /**
     * Hides the keyboard and input layout and sends native code an empty result; onPause and the
     * Renderer's cancelTextInput both use this.
     */
    private void cancelTextInput() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_textInputView.getWindowToken(), 0);
        m_textInputLayout.setVisibility(View.INVISIBLE);

        // notify game
        Jni.completeTextInput(new byte[0]);
    }

    /**
     * True only when the reflected getSource exists and reports the touchpad source; any
     * reflection failure counts as not a touchpad.
     */
    private static boolean isTouchpadEvent(MotionEvent event) {
        // The method reference is set only on supported devices, so all other devices always take
        // the touch-screen path.
        if (ms_motionEventGetSourceMethod != null) {
            try {
                // Unboxes the Integer returned by reflection before comparing it.
                int source = (Integer)ms_motionEventGetSourceMethod.invoke(event);
                return source == InputDevice.SOURCE_TOUCHPAD;
            }
            catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Turns motion events into engine touch calls, tracking the last position of pointer ids 0 to
     * 3 and ignoring higher ids.
     */
    private static class TouchListener implements View.OnTouchListener {
        /**
         * Fixed at 4, so a fifth simultaneous finger, whose id is 4 or more, is never reported.
         */
        static final int ms_maximumTouchCount = 4;
        float[] m_touchX = new float[ms_maximumTouchCount];
        float[] m_touchY = new float[ms_maximumTouchCount];

        /**
         * Always returns true, so the view consumes every motion event.
         */
        public boolean onTouch(View view, MotionEvent event) {
            // Touchpad events split by x at 483 into pad 0 or pad 1, each shifted by its own
            // offset; e.g. x=300, y=200 becomes pad 0 at (107, 20), and x=800, y=200 becomes pad 1
            // at (27, 20).
            if (isTouchpadEvent(event)) {
                int touchpad_count = event.getPointerCount();
                for (int i = 0; i < touchpad_count; ++i) {
                    final float x = event.getX(i);
                    final float y = event.getY(i);
                    if (x < 483)
                        Jni.touchpadMove(0, x - 193, y - 180);
                    else
                        Jni.touchpadMove(1, x - 773, y - 180);
                }
            }
            else {
                // Each event first refreshes stored positions for all tracked pointers, so every
                // branch below reads current coordinates.
                for (int i = 0; i < event.getPointerCount(); ++i) {
                    int id = event.getPointerId(i);
                    // Bounds check keeps ids from indexing outside the 4-entry arrays.
                    if (id >= 0 && id < ms_maximumTouchCount) {
                        m_touchX[id] = event.getX(i);
                        m_touchY[id] = event.getY(i);
                    }
                }

                // Pulls the pointer index encoded in the action; for ACTION_DOWN and ACTION_MOVE
                // it is 0.
                final int action = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                // The index is turned into a stable pointer id so it can look up the stored
                // position.
                final int id = event.getPointerId(action);
                if (id >= 0 && id < ms_maximumTouchCount) {
                    // The masked action decides which engine call is made for this pointer.
                    final int status = event.getAction() & MotionEvent.ACTION_MASK;
                    final float x = m_touchX[id];
                    final float y = m_touchY[id];
                    switch (status) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            Jni.touchBegin(x, y);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            Jni.touchEnd(x, y);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // A move reports every tracked pointer, not just the one the action
                            // index names, since one move event can carry several moved pointers.
                            for (int i = 0; i < event.getPointerCount(); ++i) {
                                final int id_ = event.getPointerId(i);
                                if (id_ >= 0 && id_ < ms_maximumTouchCount) {
                                    final float x_ = m_touchX[id_];
                                    final float y_ = m_touchY[id_];
                                    Jni.touchMove(x_, y_);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            Jni.touchCancel(x, y);
                            break;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Drives the engine from the GL thread and is the object native code calls back into; UI work
     * inside it is posted to the main thread and engine results go back through Jni.
     */
    public class Renderer implements GLSurfaceView.Renderer {

        private float m_dpi;
        private int m_width;
        private int m_height;
        private Activity m_activity;

        public Renderer(Activity activity) {
            m_activity = activity;
        }
        /**
         * Normally advances the engine one step per frame; the first frame after a surface
         * creation instead clears color, depth and stencil to black and resets the flag.
         */
        public void onDrawFrame(GL10 gl) {
            // m_surfaceCreated belongs to the outer activity, so it is shared with
            // onSurfaceCreated on the same GL thread.
            if (!m_surfaceCreated)
                Jni.step();
            else {

                // wipe screen on activity restore
                m_surfaceCreated = false;
                // Opaque black clear so the restored surface shows no leftover content for that
                // frame.
                gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
            }
        }

        /**
         * Runs on every surface size change, re-running Jni.init with fresh sizes; native init
         * must therefore cope with repeated calls.
         */
        public void onSurfaceChanged(GL10 g, int width, int height) {
            // patch kindle fire height with correction: 600 -> 580
            if ("Kindle Fire".equals(m_deviceModel) && height == 600)
                height = 580;
            // Sizes are stored after the model-specific correction, so native code gets the
            // corrected height.
            m_width = width;
            m_height = height;

            // get dpi through display
            DisplayMetrics metrics = new DisplayMetrics();
            // densityDpi is an int bucket value stored as a float for the init call.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            m_dpi = metrics.densityDpi;
            // The Renderer passes itself, giving native code this object for every callback method
            // below.
            Jni.init(m_width, m_height, m_dpi, this, m_deviceId, m_systemVersion, m_deviceModel, m_languageCode, m_countryCode, m_configFile, m_configPath, m_cachePath);
        }

        /**
         * Logs the channel, depth and stencil bits the context actually got, then notifies native
         * code and turns on touchpad-as-pointer handling.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Arms the one-frame screen clear in onDrawFrame.
            m_surfaceCreated = true;
            // Six slots, filled in order with red, green, blue, alpha, depth and stencil bits.
            int[] value = new int[6];
            gl.glGetIntegerv(GL10.GL_RED_BITS, value, 0);
            gl.glGetIntegerv(GL10.GL_GREEN_BITS, value, 1);
            gl.glGetIntegerv(GL10.GL_BLUE_BITS, value, 2);
            gl.glGetIntegerv(GL10.GL_ALPHA_BITS, value, 3);
            gl.glGetIntegerv(GL10.GL_DEPTH_BITS, value, 4);
            gl.glGetIntegerv(GL10.GL_STENCIL_BITS, value, 5);
            Log.d(ms_packageName, String.format("gl: renderer:%s vendor:%s r:%d g:%d b:%d a:%d d:%d s:%d", gl.glGetString(GL10.GL_RENDERER), gl.glGetString(GL10.GL_VENDOR), value[0], value[1], value[2], value[3], value[4], value[5]));
            Jni.onGlSurfaceCreated();
            ((GameActivity)m_activity).setProcessTouchpadAsPointer(true);
        }

        /**
         * finish must run on the main thread, so it is posted through the render view.
         */
        public void exit() {
            m_renderView.post(new Runnable() {
                public void run() {
                    ((Activity)m_renderView.getContext()).finish();
                }
            });
        }

        /**
         * Starts the registration service only when Play services report success; otherwise it
         * just logs. The resulting token returns through the broadcast handled by
         * PushNotificationDeviceTokenReceiver.
         */
        public void requestNotificationToken() {
            // only request a token when google play services are available
            int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_activity);
            // Any result other than SUCCESS, including update-required states, skips the request.
            if (available == ConnectionResult.SUCCESS) {
                Log.d(ms_packageName, "Requesting notification token");
                Intent intent = new Intent(m_activity, PushNotificationRegistrationService.ms_pushNotificationRegistrationClass);
                startService(intent);
            }
            else {
                Log.d(ms_packageName, "Error requesting notification token - google play services unavailable");
            }
        }

        /**
         * Ignored while stopped, when the manager is null. The long ids are narrowed to int,
         * keeping the low 32 bits, e.g. 4294967295 becomes -1, and the decoded message is passed
         * for two parameters.
         */
        public void scheduleLocalNotification(long notification_key_crc, long instance_key, byte[] message, long timestamp) {
            if (m_localNotificationManager != null) {
                try {
                    // A UTF-8 failure drops the notification silently.
                    m_localNotificationManager.scheduleLocalNotification(getApplicationContext(), (int)notification_key_crc, (int)instance_key, new String(message, "UTF-8"), new String(message, "UTF-8"), timestamp);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

        /**
         * Uses the same int narrowing as scheduleLocalNotification so the cancel matches the
         * scheduled key.
         */
        public void cancelLocalNotification(long notification_key_crc, long instance_key) {
            if (m_localNotificationManager != null)
                m_localNotificationManager.cancelLocalNotification(getApplicationContext(), (int)notification_key_crc, (int)instance_key);
        }

        /**
         * Each notification getter returns false and each setter does nothing while the manager is
         * null between onStop and onStart.
         */
        public boolean getNotificationsPreferenceExists() {
            return (m_localNotificationManager != null) ? m_localNotificationManager.getNotificationsPreferenceExists() : false;
        }

        public void setNotificationsPreferenceExists(boolean enabled_) {
            if (m_localNotificationManager != null)
                m_localNotificationManager.setNotificationsPreferenceExists(enabled_);
        }

        public boolean getLocalNotificationsEnabled() {
            return (m_localNotificationManager != null) ? m_localNotificationManager.getLocalNotificationsEnabled() : false;
        }

        public void setLocalNotificationsEnabled(boolean enabled_) {
            if (m_localNotificationManager != null)
                m_localNotificationManager.setLocalNotificationsEnabled(enabled_);
        }

        public boolean getPushNotificationsEnabled() {
            return (m_localNotificationManager != null) ? m_localNotificationManager.getPushNotificationsEnabled() : false;
        }

        public void setPushNotificationsEnabled(boolean enabled_) {
            if (m_localNotificationManager != null)
                m_localNotificationManager.setPushNotificationsEnabled(enabled_);
        }

        public boolean getNotificationSoundEnabled() {
            return (m_localNotificationManager != null) ? m_localNotificationManager.getNotificationSoundEnabled() : false;
        }

        public void setNotificationSoundEnabled(boolean enabled_) {
            if (m_localNotificationManager != null)
                m_localNotificationManager.setNotificationSoundEnabled(enabled_);
        }

        public boolean getNotificationVibrateEnabled() {
            return (m_localNotificationManager != null) ? m_localNotificationManager.getNotificationVibrateEnabled() : false;
        }

        public void setNotificationVibrateEnabled(boolean enabled_) {
            if (m_localNotificationManager != null)
                m_localNotificationManager.setNotificationVibrateEnabled(enabled_);
        }

        /**
         * Configures and shows the text input on the main thread: it decodes the default and
         * placeholder text, applies the length limit and keyboard type, fills the field, shows the
         * layout, and forces the keyboard open.
         */
        public void beginTextInput(final int flags, final byte[] utf8_default_text, final byte[] utf8_placeholder_text, final int maximum_length, final boolean select_text) {

            // show keyboard on ui thread
            GameActivity.this.m_renderView.post(
                new Runnable() {
                    @Override
                    public void run() {

                        // convert from bytes to string using the desired utf-8 encoding
                        String default_text;
                        String placeholder_text;
                        try {
                            // Both byte arrays must be non-null; the fallback uses the platform
                            // default charset only if UTF-8 is unsupported.
                            default_text = new String(utf8_default_text, "UTF-8");
                            placeholder_text = new String(utf8_placeholder_text, "UTF-8");
                        }
                        catch (UnsupportedEncodingException exception) {
                            Log.w(ms_packageName, "Unable to create string from bytes using the UTF-8 encoding; falling back to default string construction: " + exception.toString());
                            default_text = new String(utf8_default_text);
                            placeholder_text = new String(utf8_placeholder_text);
                        }

                        // clear the text view, and disassociate any selection and composite region text
                        m_textInputView.setText("");
                        // The field is cleared and the selection reset before new filters and
                        // input type apply, so old text does not carry over.
                        m_textInputView.setSelection(0, 0);

                        // restrict the maximum number of characters you can enter
                        InputFilter[] filterArray = new InputFilter[1];
                        // The filter replaces any earlier filters, so only the current request's
                        // length limit applies.
                        filterArray[0] = new InputFilter.LengthFilter(maximum_length);
                        m_textInputView.setFilters(filterArray);

                        // restrict the on screen keyboard type
                        if (flags == 1) // password
                            m_textInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        else
                        if (flags == 2) // email address
                            m_textInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        else
                        if (flags == 4) // number
                            m_textInputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        else
                            m_textInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                        // Flags map 1 to password, 2 to email and 4 to number; any other value,
                        // including combined bits such as 3, gets sentence-capitalized text.
                        m_textInputView.setText(default_text);
                        m_textInputView.setHint(placeholder_text);
                        // The caret is placed at the end first; it is set again below once the
                        // layout is visible.
                        m_textInputView.setSelection(default_text.length(), default_text.length());

                        // show the text input layout
                        m_textInputLayout.setVisibility(View.VISIBLE);
                        // Focus must move to the field before showSoftInput, or the keyboard has
                        // no target.
                        m_textInputView.requestFocus();
                        GameActivity.this.m_renderView.requestLayout();

                        // select the default text in the editor field
                        if (select_text)
                            m_textInputView.setSelection(0, default_text.length());
                        else
                            m_textInputView.setSelection(default_text.length(), default_text.length());

                        // display the keyboard
                        InputMethodManager imm = (InputMethodManager)GameActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED opens the keyboard even when the platform would otherwise
                        // decline.
                        imm.showSoftInput(m_textInputView, InputMethodManager.SHOW_FORCED);
                    }
                }
            );
        }

        /**
         * Posts the activity's private cancelTextInput to the main thread, so native code still
         * gets an empty completeTextInput.
         */
        public void cancelTextInput() {

            // cancel text input on ui thread
            GameActivity.this.m_renderView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        ((GameActivity)GameActivity.this.m_renderView.getContext()).cancelTextInput();
                    }
                }
            );
        }

        /**
         * Decodes the three strings on the calling thread and shows a one-button dialog on the
         * main thread; its button calls Jni.completeSystemAlertMessage through the shared
         * listener.
         */
        public void systemAlertMessage(final byte[] utf8_title, final byte[] utf8_message, final byte[] utf8_ok) {

            // If decoding fails no dialog is shown and native code receives no completion.
            try {
                final String title_          = new String(utf8_title,   "UTF-8");
                final String message_        = new String(utf8_message, "UTF-8");
                final String ok_             = new String(utf8_ok,      "UTF-8");

                // show alert dialog on ui thread
                GameActivity.this.m_renderView.post(
                    new Runnable() {
                        public void run() {

                            // show alert
                            AlertDialog.Builder builder = new AlertDialog.Builder((GameActivity)m_activity);
                            builder.setTitle(title_).setMessage(message_).setPositiveButton(ok_, ((GameActivity)m_activity).m_alertDialogListener);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                );
            }
            catch (UnsupportedEncodingException e) { }
        }

        /**
         * Like systemAlertMessage with a second button; the shared confirm listener reports true
         * for the positive button and false for the negative one.
         */
        public void systemConfirmMessage(final byte[] utf8_title, final byte[] utf8_message, final byte[] utf8_ok, final byte[] utf8_cancel) {

            try {
                final String title_          = new String(utf8_title,   "UTF-8");
                final String message_        = new String(utf8_message, "UTF-8");
                final String ok_             = new String(utf8_ok,      "UTF-8");
                final String cancel_         = new String(utf8_cancel,  "UTF-8");

                // show confirm dialog on ui thread
                GameActivity.this.m_renderView.post(
                    new Runnable() {
                        public void run() {

                            // show confirm
                            AlertDialog.Builder builder = new AlertDialog.Builder((GameActivity)m_activity);
                            // Both buttons use the same listener, which tells them apart by the
                            // button constant.
                            builder.setTitle(title_).setMessage(message_).setPositiveButton(ok_, ((GameActivity)m_activity).m_confirmDialogListener).setNegativeButton(cancel_, ((GameActivity)m_activity).m_confirmDialogListener);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                );
            }
            catch (UnsupportedEncodingException e) { }
        }

        /**
         * True when at least one activity in the default category resolves a VIEW intent for the
         * URL.
         */
        public boolean canHandleUrl(String url) {

            // check if any activity can handle the url
            Intent test_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager manager = GameActivity.this.getPackageManager();
            List<ResolveInfo> info = manager.queryIntentActivities(test_intent, PackageManager.MATCH_DEFAULT_ONLY);
            // An empty result list means nothing can open it.
            return (info.size() > 0);
        }

        /**
         * Opens the URL with a VIEW intent; if no activity can handle it the error is swallowed
         * and nothing happens.
         */
        public void handleUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                GameActivity.this.startActivity(intent);
            }
            catch (ActivityNotFoundException exception) {
            }
        }

        /**
         * Opens a chooser for a single recipient string, UTF-8 subject and an HTML body converted
         * with Html.fromHtml; decoding or launch failures are swallowed.
         */
        public void handleEmail(final String to_addresses_, final byte[] subject_, final byte[] body_) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                String[] to_addresses = {to_addresses_};
                intent.putExtra(Intent.EXTRA_EMAIL, to_addresses);
                intent.putExtra(Intent.EXTRA_SUBJECT, new String(subject_, "UTF-8"));
                // The body is sent as styled text parsed from HTML, not as raw markup.
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(new String(body_, "UTF-8")));
                GameActivity.this.startActivity(Intent.createChooser(intent, "Email:"));
            }
            catch (UnsupportedEncodingException e) { }
            catch (ActivityNotFoundException e) { }
        }

        /**
         * Returns null when the asset cannot be opened as a descriptor, so callers must check.
         */
        public AssetFileDescriptor getAssetFd(String name_) {
            AssetFileDescriptor afd_ = null;
            try {
                afd_ = GameActivity.this.getAssets().openFd(name_);
            }
            catch (IOException exception) {
            }
            return afd_;
        }

        /**
         * Keep-screen-on is a view property that must be changed on the main thread, hence the
         * post.
         */
        public void disableIdle() {
            m_renderView.post(
                new Runnable() {
                    public void run() {
                        m_renderView.setKeepScreenOn(true);
                    }
                }
            );
        }

        public void enableIdle() {
            m_renderView.post(
                new Runnable() {
                    public void run() {
                        m_renderView.setKeepScreenOn(false);
                    }
                }
            );
        }

        /**
         * Returns the latest values from the battery receiver, defaulting to 1.0 and not plugged
         * in until the first broadcast.
         */
        public float getBatteryLevel() {
            return m_batteryLevel;
        }

        public boolean isPluggedIn() {
            return m_pluggedIn;
        }

        /**
         * Reports free bytes on the cache path chosen by install(), with the 100,000,000-byte
         * fallback.
         */
        public long getFreeDisk() {
            return ((GameActivity)m_activity).getAvailableCacheBytes();
        }

        /**
         * Returns raw ANDROID_ID with no filtering, unlike getNewDeviceId, and an empty string
         * when it is null.
         */
        public String getHardwareDeviceId() {
            String id = Settings.Secure.getString(GameActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null)
                id = "";
            return id;
        }

        /**
         * Reads the Wi-Fi MAC only up to API 22; above that, or when unavailable, it returns an
         * empty string.
         */
        public String getHardwareMacAddress() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    String mac_address_ = wifiManager.getConnectionInfo().getMacAddress();
                    if (mac_address_ != null)
                        return mac_address_;
                }
            }
            return "";
        }

        public String getAppsFlyerUid() {
            return AppsFlyerLib.getAppsFlyerUID(m_activity);
        }

        /**
         * AsyncTask must be created and started on the main thread, so the resolver is launched
         * from a post; its result goes back to native code on the GL thread.
         */
        public void beginAsyncResolve(final String hostname) {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    new Resolver(hostname).execute();
                }
            });
        }

        public FacebookSession getFacebookSession() {
            return m_facebookSession;
        }

        public boolean googleGamesIsAvailable() {
            return m_googleGamesAvailable;
        }

        /**
         * The Google Games and monetization wrappers below post to the main thread and call the
         * activity method of the same name, so native code may call them from any thread.
         */
        public void googleGamesAuthLogin() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).googleGamesAuthLogin();
                }
            });
        }

        public boolean googleGamesAuthLoggedIn() {
            return ((GameActivity)m_activity).googleGamesAuthLoggedIn();
        }

        public void googleGamesAuthLogout() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).googleGamesAuthLogout();
                }
            });
        }

        public void showGoogleGamesAchievements() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).showGoogleGamesAchievements();
                }
            });
        }

        public void grantGoogleGamesAchievement(final String achievement_code_) {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).grantGoogleGamesAchievement(achievement_code_);
                }
            });
        }

        /**
         * m_tapjoyImplementation is read inside the Runnable, on the main thread.
         */
        public void tapjoyLoad(final String account_id_) {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).m_tapjoyImplementation.initialize(GameActivity.this.getApplicationContext(), account_id_);
                }
            });
        }

        public void tapjoyShowOffers() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).m_tapjoyImplementation.showOfferWall(GameActivity.this.getApplicationContext());
                }
            });
        }

        public void tapjoyShowVideo() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).m_tapjoyImplementation.showVideo(GameActivity.this.getApplicationContext());
                }
            });
        }

        public void trialpayShowOffers(final String event_name_, final String account_id_) {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).trialpayShowOffers(event_name_, account_id_);
                }
            });
        }

        public void nativeXLoad(final String account_id_) {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).nativeXLoad(account_id_);
                }
            });
        }

        public void nativeXShowOffers() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity)m_activity).nativeXShowOffers();
                }
            });
        }

        public void nativeXShowFeaturedOffer() {
            GameActivity.this.m_renderView.post(new Runnable() {
                public void run() {
                    ((GameActivity) m_activity).nativeXShowFeaturedOffer();
                }
            });
        }

        /**
         * Landscape is reported only for ROTATION_90; ROTATION_270 and the portrait rotations are
         * all passed as false.
         */
        public void motionInstall() {
            // Rotation is read at call time, so a later rotation is not picked up without calling
            // again.
            boolean is_landscape_ = m_activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90;
            Sensors.install(m_activity, is_landscape_);
        }

        /**
         * True only on the listed devices while the hardware navigation is exposed, i.e.
         * navigationHidden is NO.
         */
        public boolean isTouchpadOpen() {
            return ms_touchpadSupport && GameActivity.this.getResources().getConfiguration().navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
        }

        /**
         * Dispatches on the config source; any source other than googleplay or amazon does
         * nothing.
         */
        public void iapRetrieveProductPrices(Set<String> product_ids_) {
            if (GameActivity.this.m_sourceName.equals("googleplay"))
                GoogleplayPurchaseService.retrieveProductPrices(product_ids_);
            if (GameActivity.this.m_sourceName.equals("amazon"))
                AmazonPurchaseService.retrieveProductPrices(product_ids_);
        }

        /**
         * Same dispatch as retrieving prices; the transaction id is passed through for the service
         * to report back.
         */
        public void iapInitiatePurchase(String transaction_id_, String product_id_) {
            if (GameActivity.this.m_sourceName.equals("googleplay"))
                GoogleplayPurchaseService.initiatePurchase(transaction_id_, product_id_);
            if (GameActivity.this.m_sourceName.equals("amazon"))
                AmazonPurchaseService.initiatePurchase(transaction_id_, product_id_);
        }

        /**
         * Only the googleplay service has a completion step here; for other sources this call does
         * nothing.
         */
        public void iapCompletePurchase(String transaction_id_) {
            if (GameActivity.this.m_sourceName.equals("googleplay"))
                GoogleplayPurchaseService.completePurchase(transaction_id_);
        }

        /**
         * Encrypts the value with the AES key from getEncryptionKey and stores it Base64-encoded
         * under the caller's key; any failure is logged and the value is not stored.
         */
        public void setKeychainValue(String key, String value) {
            try
            {
                // get the encryption key
                SecretKey key_ = getEncryptionKey();
                if (key_ != null)
                {
                    // encrypt
                    Cipher cipher_ = Cipher.getInstance("AES");
                    // The transformation "AES" uses the provider's default mode and padding, which
                    // getKeychainValue must use too to decrypt.
                    cipher_.init(Cipher.ENCRYPT_MODE, key_);
                    // The value is encoded with the platform default charset, and getKeychainValue
                    // decodes with it as well.
                    byte bytes_[] = cipher_.doFinal(value.getBytes());
                    // Base64 keeps the ciphertext storable as a preference string.
                    String encrypted_value_ = Base64.encode(bytes_);

                    // get preferences
                    SharedPreferences preferences_ = m_activity.getSharedPreferences(ms_keychainDataPreferencesFile, MODE_PRIVATE);
                    // commit writes synchronously before returning.
                    preferences_.edit().putString(key, encrypted_value_).commit();
                }
                else
                    Log.e(GameActivity.ms_packageName, String.format("Failed to store keychain value for '%s': could not retrieve encryption key", key));
            }
            catch (Exception e)
            {
                Log.e(GameActivity.ms_packageName, String.format("Failed to store keychain value for '%s': %s", key, e.toString()));
            }
        }

        /**
         * Returns the decrypted string for a key, or an empty string when the key is missing, the
         * encryption key is unavailable, or decryption fails, so callers cannot tell a stored
         * empty string from a missing one.
         */
        public String getKeychainValue(String key) {
            // get the preferences
            SharedPreferences preferences_ = m_activity.getSharedPreferences(ms_keychainDataPreferencesFile, MODE_PRIVATE);
            // The presence check comes first, so a missing entry never touches the keystore.
            if (preferences_.contains(key))
            {
                // get the encryption key
                try
                {
                    SecretKey key_ = getEncryptionKey();
                    if (key_ != null)
                    {
                        // decrypt
                        String encrypted_value_ = preferences_.getString(key, new String());
                        // Must match the transformation used in setKeychainValue.
                        Cipher cipher_ = Cipher.getInstance("AES");
                        cipher_.init(Cipher.DECRYPT_MODE, key_);
                        // If the keystore entry was recreated, getEncryptionKey has already
                        // cleared this data file, so stale ciphertext is not decrypted with a new
                        // key.
                        return new String(cipher_.doFinal(Base64.decode(encrypted_value_)));
                    }
                    else
                        Log.e(GameActivity.ms_packageName, String.format("Failed to retrieve value from keychain for key '%s': could not retrieve encryption key", key));
                }
                catch (Exception e)
                {
                    Log.e(GameActivity.ms_packageName, String.format("Failed to retrieve value from keychain for key '%s': %s", key, e.toString()));
                }
            }
            else
                Log.d(GameActivity.ms_packageName, String.format("No keychain value entry found for '%s'", key));

            // The shared return for every failure path and for a missing key.
            return "";
        }

        /**
         * Returns the AES key for keychain values, or null on any failure. It opens the platform
         * keystore (or, below API 18, a file-backed SpongyCastle keystore), creates the RSA entry
         * if missing, then decrypts the stored AES key or generates and stores a new one.
         */
        private SecretKey getEncryptionKey() {

            // we generate and use two keys: an RSA key that exists in the platform keychain, and an AES key that we
            // store in an RSA-encrypted form in an arbitrary preferences file. the RSA key is used to encrypt and
            // decrypt the AES key, and the AES key is used to encrypt and decrypt the user's arbitrary key-value data.
            KeyStore.PrivateKeyEntry rsa_private_key_;
            // Every keystore failure here ends in null, which both keychain methods treat as
            // unable to proceed.
            try
            {
                KeyStore keystore_;
                // API 18 and above use the platform keystore; older levels use a keystore file in
                // the app's files directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    // get the keystore
                    keystore_ = KeyStore.getInstance("AndroidKeyStore");
                    // The platform keystore takes no stream or password; load(null) just
                    // initializes it.
                    keystore_.load(null);
                }
                else
                {
                    // get the bouncy castle keystore
                    keystore_ = KeyStore.getInstance(KeyStore.getDefaultType(), "SC");
                    // The keystore file is read with a fixed password if it exists; otherwise an
                    // empty keystore is started and saved after the entry is created.
                    java.io.File keystore_file_ = new java.io.File(getFilesDir(), "keystore.bks");
                    if (keystore_file_.exists())
                    {
                        InputStream keystore_input_stream_ = new FileInputStream(keystore_file_);
                        // The stream is closed only after a successful load; an exception skips
                        // straight to the catch.
                        keystore_.load(keystore_input_stream_, "pw".toCharArray());
                        keystore_input_stream_.close();
                    }
                    else
                        keystore_.load(null);
                }

                // create the rsa keypair in the keychain if it doesn't already exist
                if (!keystore_.containsAlias(ms_keychainAlias))
                {
                    // Creating a new entry means any stored AES key or data was encrypted under a
                    // key that no longer exists, so both preference files are cleared below.
                    Log.d(ms_packageName, "Creating keystore entry for keychain encryption key");

                    // create the rsa keypair
                    Calendar cal_ = Calendar.getInstance();
                    // The certificate is valid from now for 10 years.
                    Date start_date_ = cal_.getTime();
                    // The validity end date is the start date plus 10 calendar years.
                    cal_.add(Calendar.YEAR, 10);
                    Date end_date_ = cal_.getTime();
                    X500Principal subject_ = new X500Principal(String.format("CN=%s",ms_packageName));
                    KeyPair rsa_key_pair_ = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        // On the platform keystore, the generator stores the key pair under the
                        // alias itself, so no explicit setKeyEntry is needed.
                        KeyPairGeneratorSpec key_spec_ = new KeyPairGeneratorSpec.Builder(m_activity).setAlias(ms_keychainAlias).setStartDate(start_date_).setEndDate(end_date_).setSerialNumber(BigInteger.ONE).setSubject(subject_).build();
                        KeyPairGenerator generator_ = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                        generator_.initialize(key_spec_);
                        rsa_key_pair_ = generator_.generateKeyPair();
                    }
                    else
                    {
                        // On older levels the pair is generated in memory with 2048-bit keys, then
                        // wrapped in a self-signed certificate so it can be stored as a key entry.
                        KeyPairGenerator generator_ = KeyPairGenerator.getInstance("RSA", "SC");
                        // 2048 is the RSA key size in bits; the platform path uses the provider's
                        // default size instead.
                        generator_.initialize(2048);
                        rsa_key_pair_ = generator_.generateKeyPair();

                        // create the certificate
                        X509V3CertificateGenerator cert_generator_ = new X509V3CertificateGenerator();
                        cert_generator_.setSerialNumber(BigInteger.ONE);
                        cert_generator_.setSubjectDN(subject_);
                        cert_generator_.setIssuerDN(subject_);
                        cert_generator_.setPublicKey(rsa_key_pair_.getPublic());
                        cert_generator_.setNotBefore(start_date_);
                        cert_generator_.setNotAfter(end_date_);
                        cert_generator_.setSignatureAlgorithm("SHA1WithRSAEncryption");
                        // Issuer and subject are the same principal, making the certificate
                        // self-signed with the new private key.
                        X509Certificate certificate = cert_generator_.generate(rsa_key_pair_.getPrivate(), "SC");

                        // add the keypair to the keychain
                        Certificate[] chain = new Certificate[1];
                        chain[0] = certificate;
                        // A private key entry needs a certificate chain; the single self-signed
                        // certificate serves.
                        keystore_.setKeyEntry(ms_keychainAlias, rsa_key_pair_.getPrivate(), null, chain);

                        // write to the keyfile
                        OutputStream keystore_output_stream_ = m_activity.openFileOutput("keystore.bks", MODE_PRIVATE);
                        // Saved with the same fixed password used when loading, so the next call
                        // finds the entry.
                        keystore_.store(keystore_output_stream_, "pw".toCharArray());
                        keystore_output_stream_.close();
                    }

                    // the keychain was reset, so remove the stale encrypted AES key
                    m_activity.getSharedPreferences(ms_keychainKeyPreferencesFile, MODE_PRIVATE).edit().clear().commit();

                    // the keychain was reset, so remove the stale encrypted key-value data
                    m_activity.getSharedPreferences(ms_keychainDataPreferencesFile, MODE_PRIVATE).edit().clear().commit();
                }

                // get keypair
                rsa_private_key_ = (KeyStore.PrivateKeyEntry)keystore_.getEntry(ms_keychainAlias, null);
            }
            catch (Exception e)
            {
                // Both the load and create paths end here on error, so the AES step never runs
                // without an RSA entry.
                Log.e(GameActivity.ms_packageName, "Failed to retrieve keychain rsa encryption key from keystore: " + e.toString());
                return null;
            }

            // The stored AES key is Base64 of its RSA-encrypted bytes.
            SharedPreferences preferences_ = m_activity.getSharedPreferences(ms_keychainKeyPreferencesFile, MODE_PRIVATE);
            // A missing key comes back as an empty string, which selects the generate branch.
            String encrypted_aes_key_base64_ = preferences_.getString("key", new String());
            // A stored key is decrypted and reused; only when none exists is a new AES key made,
            // so values stay readable across calls.
            if (!encrypted_aes_key_base64_.isEmpty())
            {
                try
                {
                    // unencrypt reusable aes encryption key
                    Cipher cipher_ = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    // PKCS1 padding must match the encryption below, or decryption fails and null
                    // is returned.
                    cipher_.init(Cipher.DECRYPT_MODE, rsa_private_key_.getPrivateKey());
                    byte encrypted_aes_key_[] = Base64.decode(encrypted_aes_key_base64_);
                    // The decrypted bytes are the raw AES key, rewrapped as a key spec.
                    byte aes_key_[] = cipher_.doFinal(encrypted_aes_key_);
                    return new SecretKeySpec(aes_key_, "AES");
                }
                catch (Exception e)
                {
                    Log.e(GameActivity.ms_packageName, "Failed to decrypt keychain aes encryption key: " + e.toString());
                    return null;
                }
            }
            else
            {
                // when no encrypted aes key exists at preferences location, create it
                try
                {
                    // create aes key, and get data
                    KeyGenerator generator_ = KeyGenerator.getInstance("AES");
                    // Generates a 256-bit AES key.
                    generator_.init(256);
                    SecretKey key_ = generator_.generateKey();
                    byte aes_key_[] = key_.getEncoded();
                    // getEncoded can return null for keys that do not expose their material; in
                    // that case nothing is stored and null is returned.
                    if (aes_key_ != null)
                    {
                        // encrypt aes key with the rsa public key
                        RSAPublicKey rsa_public_key_ = (RSAPublicKey)rsa_private_key_.getCertificate().getPublicKey();
                        // The public key comes from the entry's certificate, so encryption needs
                        // no private key access.
                        Cipher cipher_ = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        cipher_.init(Cipher.ENCRYPT_MODE, rsa_public_key_);
                        byte encrypted_aes_key_[] = cipher_.doFinal(aes_key_);
                        encrypted_aes_key_base64_ = Base64.encode(encrypted_aes_key_);
                        // The encrypted key is saved before returning, so the next call decrypts
                        // the same key.
                        preferences_.edit().putString("key", encrypted_aes_key_base64_).commit();

                        return key_;
                    }
                    else
                        Log.e(GameActivity.ms_packageName, "Could not store aes encryption key");
                }
                catch (Exception e)
                {
                    Log.e(GameActivity.ms_packageName, "Failed to create keychain aes encryption key: " + e.toString());
                }
            }

            // Reached only when key creation fails or the encoded key is null.
            return null;
        }

        /**
         * API 9 and above count as able to show long notifications.
         */
        public boolean deviceCanShowLongNotifications() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }
    }

    /**
     * Shared by confirm dialogs: positive reports true, negative reports false, and any other
     * button index sends nothing.
     */
    private static class ConfirmDialogListener implements DialogInterface.OnClickListener {

        /**
         * Dismissing the dialog without pressing a button does not call this listener.
         */
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == AlertDialog.BUTTON_POSITIVE)
                Jni.completeSystemConfirmMessage(true);
            else
            if (whichButton == AlertDialog.BUTTON_NEGATIVE)
                Jni.completeSystemConfirmMessage(false);
        }
    }

    /**
     * Any button press completes the alert; there is only one button to press.
     */
    private static class AlertDialogListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int whichButton) {
            Jni.completeSystemAlertMessage();
        }
    }

    private AlertDialogListener m_alertDialogListener;
    private ConfirmDialogListener m_confirmDialogListener;

    /**
     * Resolves a hostname on a background thread and queues the result for native code on the GL
     * thread.
     */
    private class Resolver extends AsyncTask<Void, Void, InetAddress[]> {

        private final String m_hostname;
        public Resolver(final String hostname) {
            m_hostname = hostname;
        }
        /**
         * An unknown host gives an empty array rather than null, so native code always gets an
         * array for this case.
         */
        protected InetAddress[] doInBackground(Void... arg0) {
            InetAddress[] addresses = null;
            try {
                // getAllByName returns every address it finds for the name.
                addresses = InetAddress.getAllByName(m_hostname);
            } catch (UnknownHostException e) {
                addresses = new InetAddress[0];
            }
            return addresses;
        }
        /**
         * onPostExecute runs on the main thread; the queued Runnable moves the result to the GL
         * thread.
         */
        protected void onPostExecute(final InetAddress[] result) {
            m_renderView.queueEvent(new Runnable() {
                public void run() {
                    Jni.completeAsyncResolve(m_hostname, result);
                }
            });
        }
    }

    /**
     * Creates an OpenGL ES 2 context, logging any EGL errors before and after creation.
     */
    private static class EglContextFactory implements GLSurfaceView.EGLContextFactory {

        /**
         * The EGL attribute key for the requested client version, used because the EGL10 interface
         * lacks a named constant for it.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            checkEglError("Before eglCreateContext", egl);
            // The attribute list requests version 2 and ends with EGL_NONE.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks the config with the smallest estimated per-pixel memory among those meeting the
     * minimums, breaking ties by more color bits.
     */
    private static class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /**
         * Renderable-type bit for OpenGL ES 2, declared locally because EGL10 does not define it.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        /**
         * Minimum sizes: 8 bits per color channel, any alpha, at least 16 depth bits and 1 stencil
         * bit.
         */
        private static int[] s_configAttribs = {
            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            EGL10.EGL_RED_SIZE,        8,
            EGL10.EGL_GREEN_SIZE,      8,
            EGL10.EGL_BLUE_SIZE,       8,
            EGL10.EGL_ALPHA_SIZE,      0,
            EGL10.EGL_DEPTH_SIZE,      16,
            EGL10.EGL_STENCIL_SIZE,    1,
            EGL10.EGL_NONE
        };

        /**
         * A two-pass query: first for the count of matching configs, then for the configs
         * themselves.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            // Get the number of minimally matching EGL configurations
            int[] num_config = new int[1];
            // A null array with size 0 asks only for the count.
            if (!egl.eglChooseConfig(display, s_configAttribs, null, 0, num_config))
                throw new RuntimeException("eglChooseConfig: unable to query configuration count");

            // Zero matches throws, so the GL view cannot start without a config meeting the
            // minimums.
            int numConfigs = num_config[0];
            if (numConfigs <= 0)
                throw new RuntimeException("eglChooseConfig: no matching configurations");

            // Allocate then read the array of minimally matching EGL configs
            EGLConfig[] configs = new EGLConfig[numConfigs];
            // The second query fills an array sized to the count from the first.
            if (!egl.eglChooseConfig(display, s_configAttribs, configs, configs.length, num_config))
                throw new RuntimeException("eglChooseConfig: unable to fetch reported configurations");

            // Now return the "best" one
            int[] redBits     = new int[1];
            int[] greenBits   = new int[1];
            int[] blueBits    = new int[1];
            int[] alphaBits   = new int[1];
            int[] depthBits   = new int[1];
            int[] stencilBits = new int[1];
            int[] samplesBits = new int[1];

            // prefer smallest memory consumption, then the most color bits
            int bestTotalBytes = 1000;
            // Best total starts at 1000, above any realistic per-pixel byte count, so the first
            // readable config always wins its comparison.
            int bestColorBits = 0;
            EGLConfig bestConfig = null;

            // Iterate over all the minimally matching configurations
            for (int i = 0; i < configs.length; ++i) {

                // Check the color buffer and rgb channel size.
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, redBits))
                    continue;
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_GREEN_SIZE, greenBits))
                    continue;
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_BLUE_SIZE, blueBits))
                    continue;
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_ALPHA_SIZE, alphaBits))
                    continue;

                // Check the depth buffer size.
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_DEPTH_SIZE, depthBits))
                    continue;

                // Check the stencil buffer size.
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_STENCIL_SIZE, stencilBits))
                    continue;

                // Check the number of multisample buffers.
                if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_SAMPLE_BUFFERS, samplesBits))
                    continue;

                // Example: r=g=b=8, a=0, depth 16, stencil 8, no sample buffers gives colorBits
                // 24, colorBytes (24+0+7)/8=3, depthBytes (16+8+7)/8=3, total 3+3=6; with one
                // sample buffer the color term doubles and the total is 9.
                int colorBits     = redBits[0] + greenBits[0] + blueBits[0];
                int colorBytes    = (colorBits + alphaBits[0] + 7) / 8;
                int depthBytes    = (depthBits[0] + stencilBits[0] + 7) / 8;
                int totalBytes    = ((1 + samplesBits[0]) * colorBytes) + depthBytes;
                // A smaller total always wins; an equal total wins only with more color bits, so
                // the first of several equal configs is kept.
                if (totalBytes < bestTotalBytes || totalBytes == bestTotalBytes && colorBits > bestColorBits) {
                    bestTotalBytes = totalBytes;
                    bestColorBits = colorBits;
                    bestConfig = configs[i];
                }
            }

            // Only happens when every config failed an attribute read.
            if (bestConfig == null)
                throw new RuntimeException("eglChooseConfig: unable to determine preferred configuration");

            // The chosen config's attributes are read again because the arrays hold values from
            // the last config checked, not from the winner.
            if (!egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_RED_SIZE, redBits   ) ||
                !egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_GREEN_SIZE, greenBits ) ||
                !egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_BLUE_SIZE, blueBits  ) ||
                !egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_ALPHA_SIZE, alphaBits ) ||
                !egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_DEPTH_SIZE, depthBits ) ||
                !egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_STENCIL_SIZE, stencilBits ) ||
                !egl.eglGetConfigAttrib(display, bestConfig, EGL10.EGL_SAMPLE_BUFFERS, samplesBits ))
                throw new RuntimeException("eglChooseConfig: unable to requery preferred configuration");

            Log.i(ms_packageName, String.format("selected egl config: r=%d,g=%d,b=%d,a=%d,d=%d,s=%d,m=%d", redBits[0], greenBits[0], blueBits[0], alphaBits[0], depthBits[0], stencilBits[0], samplesBits[0]));

            return bestConfig;
        }
    }

    /**
     * Holds a name and email pair; its fields are public and set only by the constructor.
     */
    public class PhoneContact {
        public String m_name;
        public String m_email;
        public PhoneContact(String name, String email) {
            m_name = name;
            m_email = email;
        }
    }

    /**
     * Swallows any exception from starting an activity for a result, so a missing handler or bad
     * intent does not crash the game and no result arrives.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {}
    }

    /**
     * Handles launches delivered to an existing instance; only notification extras are checked
     * here, not the facebook request URI that onCreate checks.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // setIntent makes later getIntent calls return this intent instead of the original launch
        // intent.
        setIntent(intent);

        // Reports the launch only when a launch type extra exists; otherwise the new intent
        // changes nothing for native code.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("notification_launch_type")) {
                String launch_type = extras.getString("notification_launch_type");
                // Defaults match onCreate: 0 for a missing key crc and null for missing message or
                // meta.
                long key_crc = extras.containsKey("notification_key_crc") ? extras.getInt("notification_key_crc") : 0;
                String message = extras.containsKey("alarm_message") ? extras.getString("alarm_message") : null;
                String meta = extras.containsKey("notification_meta") ? extras.getString("notification_meta") : null;
                Jni.updateApplicationLaunchedByType(launch_type, key_crc, message, meta);
            }
        }
    }
}
