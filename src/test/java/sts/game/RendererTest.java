/*
 * Robolectric tests of GameActivity.Renderer as the bridge between Android and the native engine.
 * They cover GL callbacks, touch and key input, the text input row, dialogs, URLs and email,
 * device queries, name resolution, the keychain and the motion sensor. Launch builds the activity
 * through an ActivityController kept in m_controller, so a test can drive the lifecycle. Each test
 * calls renderer methods or sends platform events, runs Launch.idle where the work is posted to
 * the main looper, and checks the argument arrays ShadowJni recorded for engine calls.
 */
package sts.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import sts.ch.Champions;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    /**
     * Kept so the text input test can pause the activity and check that the open input is
     * cancelled.
     */
    private ActivityController<Champions> m_controller;
    private Champions m_activity;
    private GameActivity.Renderer m_renderer;

    @Before
    public void launch() {
        m_controller = Launch.controller();
        m_activity = m_controller.get();
        m_renderer = Launch.renderer(m_activity);
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private String lastTextInput() {
        // completeTextInput sends UTF-8 bytes as its first argument; an empty result is what every
        // cancel path in the text input test reports.
        return new String((byte[])ShadowJni.last("completeTextInput")[0], StandardCharsets.UTF_8);
    }

    @Test
    public void glCallbacksReachCreatedInitAndStepAfterOneClearingFrame() throws Exception {
        List<String> gl_calls = new ArrayList<>();
        // A GL10 proxy that records each method name and returns null, so frames run without a
        // real GL context.
        GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> { gl_calls.add(method.getName()); return null; });

        m_renderer.onSurfaceCreated(gl, null);
        m_renderer.onSurfaceChanged(gl, 800, 480);
        // The first frame after the surface change only clears and does not step; the engine steps
        // from the second frame on.
        m_renderer.onDrawFrame(gl);
        assertTrue(ShadowJni.calls("step").isEmpty());
        assertTrue(gl_calls.contains("glClear"));
        m_renderer.onDrawFrame(gl);

        assertEquals(1, ShadowJni.calls("onGlSurfaceCreated").size());
        assertEquals(1, ShadowJni.calls("step").size());
        // The init arguments hold the surface size from onSurfaceChanged and a positive float.
        // They also hold the renderer itself, the device id stored under "deviceId" in the
        // activity's private preferences, language and country, a config string carrying
        // source=googleplay, and the files directory.
        Object[] init = ShadowJni.last("init");
        assertEquals(800, init[0]);
        assertEquals(480, init[1]);
        assertTrue((Float)init[2] > 0);
        assertEquals(m_renderer, init[3]);
        assertEquals(m_activity.getPreferences(Context.MODE_PRIVATE).getString("deviceId", null), init[4]);
        assertEquals("en", init[7]);
        assertEquals("US", init[8]);
        assertTrue(((String)init[9]).contains("source=googleplay"));
        assertEquals(m_activity.getFilesDir().getAbsolutePath(), init[10]);

        // the device id is made once and kept
        Launch.champions();
        assertEquals(init[4], m_activity.getPreferences(Context.MODE_PRIVATE).getString("deviceId", null));
    }

    @Test
    public void touchesAndKeysReachTheEngine() {
        View view = m_activity.getRenderView();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[5];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[5];
        // Five pointers, with ids 0 to 4 at (10,100), (20,200) and so on, are built once; each
        // obtain call's pointer count decides how many of them an event carries.
        for (int i = 0; i < 5; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (i + 1);
            coords[i].y = 100 * (i + 1);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index goes into the action bits above ACTION_POINTER_INDEX_SHIFT; here it is
        // index 1, the second finger.
        int second_down = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, second_down, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int fifth_down = MotionEvent.ACTION_POINTER_DOWN | (4 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // The fifth finger's down is sent, yet only two touchBegin calls are expected, so it never
        // reaches the engine.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, fifth_down, 5, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Moves the second finger from x 20 to 25 for the following move and up events.
        coords[1].x = 25;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int second_up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, second_up, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        List<Object[]> begins = ShadowJni.calls("touchBegin");
        assertEquals(2, begins.size());
        assertArrayEquals(new Object[] { 10f, 100f }, begins.get(0));
        assertArrayEquals(new Object[] { 20f, 200f }, begins.get(1));
        // The second touchMove call carries the second finger's new position, (25, 200).
        assertArrayEquals(new Object[] { 25f, 200f }, ShadowJni.calls("touchMove").get(1));
        // Lifting the second finger ends its touch at its last position.
        assertArrayEquals(new Object[] { 25f, 200f }, ShadowJni.last("touchEnd"));

        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // A repeated down with repeat count 1 is not forwarded, so onKeyDown is called once.
        view.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), now, 1));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1, ShadowJni.calls("onKeyDown").size());
        // Both down and up pass the engine the value 152 for DPAD_UP.
        assertArrayEquals(new Object[] { 152 }, ShadowJni.last("onKeyDown"));
        assertArrayEquals(new Object[] { 152 }, ShadowJni.last("onKeyUp"));
    }

    @Test
    public void textInputShowsTheRowAndSendsOrCancelsTheText() {
        EditText input = m_activity.findViewById(sts.ch.R.id.text_input);
        View row = m_activity.findViewById(sts.ch.R.id.text_input_layout);

        // Type 2 selects the e-mail input type, and 12 becomes the max length in the first input
        // filter.
        m_renderer.beginTextInput(2, utf8("élan"), utf8("e-mail"), 12, false);
        Launch.idle();
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("élan", input.getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
        assertEquals(12, ((InputFilter.LengthFilter)input.getFilters()[0]).getMax());

        // The editor action sends the current text and hides the row as INVISIBLE, not GONE.
        input.onEditorAction(0);
        assertEquals("élan", lastTextInput());
        assertEquals(View.INVISIBLE, row.getVisibility());

        m_renderer.beginTextInput(0, utf8("ok"), utf8(""), 12, true);
        Launch.idle();
        ((ViewGroup)row).getChildAt(1).performClick();
        assertEquals("ok", lastTextInput());

        m_renderer.beginTextInput(0, utf8("back"), utf8(""), 12, true);
        Launch.idle();
        // Releasing the back key in the field cancels the input, sending an empty string and
        // hiding the row.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("", lastTextInput());
        assertEquals(View.INVISIBLE, row.getVisibility());

        m_renderer.beginTextInput(0, utf8("cancel"), utf8(""), 12, true);
        Launch.idle();
        ((ViewGroup)row).getChildAt(2).performClick();
        assertEquals("", lastTextInput());

        m_renderer.beginTextInput(0, utf8("pause"), utf8(""), 12, true);
        Launch.idle();
        // The reset ensures lastTextInput reads the call made by the pause, not one left by an
        // earlier step.
        ShadowJni.reset();
        m_controller.pause();
        assertEquals("", lastTextInput());
        assertEquals(View.INVISIBLE, row.getVisibility());
    }

    @Test
    public void dialogsReportTheButtonPressed() {
        m_renderer.systemAlertMessage(utf8("Title"), utf8("Message"), utf8("OK"));
        Launch.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // The alert reports completion once, with no arguments, after its button is pressed.
        assertEquals(1, ShadowJni.calls("completeSystemAlertMessage").size());

        m_renderer.systemConfirmMessage(utf8("Title"), utf8("Sure?"), utf8("Yes"), utf8("No"));
        Launch.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.idle();
        // The confirm dialog reports true for the positive button and false for the negative one.
        assertArrayEquals(new Object[] { true }, ShadowJni.last("completeSystemConfirmMessage"));
        m_renderer.systemConfirmMessage(utf8("Title"), utf8("Sure?"), utf8("Yes"), utf8("No"));
        Launch.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertArrayEquals(new Object[] { false }, ShadowJni.last("completeSystemConfirmMessage"));
    }

    @Test
    public void urlsAndEmail() {
        Intent browse = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.com/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for this exact https intent, so canHandleUrl finds a handler; the
        // unknown scheme has none.
        shadowOf(m_activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        assertTrue(m_renderer.canHandleUrl("https://example.com/"));
        assertFalse(m_renderer.canHandleUrl("unknown-scheme:nothing"));

        m_renderer.handleUrl("https://example.com/");
        assertEquals(browse.getData(), shadowOf(m_activity).getNextStartedActivity().getData());
        m_renderer.handleEmail("a@example.com", utf8("Hi"), utf8("<b>Body</b>"));
        // The started intent wraps the e-mail intent in its EXTRA_INTENT extra, so the recipient
        // and subject are read from the inner intent.
        Intent email = shadowOf(m_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "a@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities on, starting an unresolved intent throws, so the test passes only
        // if handleUrl does not let that exception escape.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        m_renderer.handleUrl("unknown-scheme:nothing");
    }

    @Test
    public void deviceQueriesAnswer() throws Exception {
        // An existing asset gives a descriptor and a missing one gives null.
        assertNotNull(m_renderer.getAssetFd("Client.cfg"));
        assertNull(m_renderer.getAssetFd("missing.dat"));

        m_renderer.disableIdle();
        Launch.idle();
        // disableIdle keeps the screen on and enableIdle clears it; both are posted, so the test
        // idles after each.
        assertTrue(m_activity.getRenderView().getKeepScreenOn());
        m_renderer.enableIdle();
        Launch.idle();
        assertFalse(m_activity.getRenderView().getKeepScreenOn());

        m_activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Launch.idle();
        // Level 45 over scale 100 gives 0.45, and USB plugging counts as plugged in.
        assertEquals(0.45f, m_renderer.getBatteryLevel(), 1e-6);
        assertTrue(m_renderer.isPluggedIn());

        ShadowStatFs.registerStats(m_activity.getCacheDir(), 1000, 500, 400);
        // The stats register 1000 blocks, 500 free and 400 available; free disk is the 400
        // available blocks times a 4096-byte block, 1638400.
        assertEquals(400L * 4096, m_renderer.getFreeDisk());
        assertNotNull(m_renderer.getHardwareDeviceId());
        // The MAC address is reported as an empty string.
        assertEquals("", m_renderer.getHardwareMacAddress());
        assertFalse(m_renderer.isTouchpadOpen());
        assertTrue(m_renderer.deviceCanShowLongNotifications());

        m_renderer.exit();
        Launch.idle();
        // exit is posted and finishes the activity.
        assertTrue(m_activity.isFinishing());
    }

    @Test
    public void asyncResolveReportsAddressesOrNone() throws Exception {
        m_renderer.beginAsyncResolve("localhost");
        m_renderer.beginAsyncResolve("no-such-host.invalid");
        // Resolution runs off the main thread and its result is posted back, so this polls up to
        // 200 times, 25 ms apart, until both results arrive.
        for (int i = 0; i < 200 && ShadowJni.calls("completeAsyncResolve").size() < 2; ++i) {
            Thread.sleep(25);
            Launch.idle();
        }
        List<Object[]> results = ShadowJni.calls("completeAsyncResolve");
        assertEquals(2, results.size());
        for (Object[] result : results) {
            InetAddress[] addresses = (InetAddress[])result[1];
            // localhost gives at least one address; the .invalid host gives an array that is
            // present but empty.
            assertEquals(result[0].equals("localhost"), addresses.length > 0);
        }
    }

    @Test
    public void keychainRoundTripIsStoredEncrypted() {
        m_renderer.setKeychainValue("password", "s3cret");
        assertEquals("s3cret", m_renderer.getKeychainValue("password"));
        // The value is stored in the "keychain_data" preferences under the same key, but not as
        // plain text; a missing key reads as "".
        String stored = m_activity.getSharedPreferences("keychain_data", Context.MODE_PRIVATE).getString("password", "");
        assertFalse(stored.isEmpty());
        assertNotEquals("s3cret", stored);
        assertEquals("", m_renderer.getKeychainValue("missing"));
    }

    @Test
    public void motionReadingsReachTheEngine() {
        SensorManager manager = (SensorManager)m_activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added to the shadow manager before motionInstall, so there is a
        // sensor to listen to.
        sensors.addSensor(accelerometer);

        m_renderer.motionInstall();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1.5f, -2.5f, 9.8f }).build());
        // Only the x and y readings are forwarded; the z value, 9.8, is dropped.
        assertArrayEquals(new Object[] { 1.5f, -2.5f }, ShadowJni.last("setMotion"));
    }
}
