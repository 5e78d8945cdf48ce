/*
 * Drives local and push notifications through a launched Champions activity and its Renderer,
 * calling it as the engine would. The Robolectric alarm and notification shadows are checked for
 * scheduling and cancelling, persistence across a stop, single and stacked notifications in the
 * background, launch intents from a tap, rescheduling after boot, and the push token and message
 * path. Each test begins from a fresh launch made in launch().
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

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import sts.ch.Champions;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application m_application;
    private ActivityController<Champions> m_controller;
    private GameActivity.Renderer m_renderer;

    /**
     * Runs before each test: a fresh launch resets the recorded JNI calls, and the Renderer is
     * built for that launch's activity.
     */
    @Before
    public void launch() {
        m_controller = Launch.controller();
        m_renderer = Launch.renderer(m_controller.get());
        m_application = RuntimeEnvironment.getApplication();
    }

    private long inAnHour() {
        // Timestamps are in seconds, so milliseconds are divided by 1000; adding 3600 puts the
        // entry an hour ahead.
        return System.currentTimeMillis() / 1000 + 3600;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager)m_application.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification shown() {
        NotificationManager manager = (NotificationManager)m_application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 0. The stacked notification is also read under this id, so it
        // replaces the single one.
        return shadowOf(manager).getNotification(0);
    }

    /** Sends the next scheduled alarm's broadcast as the system would when it is due. */
    private void fireAlarm() throws Exception {
        // getNextScheduledAlarm takes the alarm off the shadow's list, so successive calls fire
        // successive alarms; idle lets the receiver's posted work run.
        alarms().getNextScheduledAlarm().operation.send();
        Launch.idle();
    }

    private void schedule(long key, long instance, String message, long timestamp) {
        // Messages go in as UTF-8 bytes, as the engine passes them.
        m_renderer.scheduleLocalNotification(key, instance, message.getBytes(StandardCharsets.UTF_8), timestamp);
    }

    @Test
    public void cancellingLeavesOneAlarmAndStopStartKeepsItAndThePreferences() {
        schedule(7, 1, "first", inAnHour());
        schedule(7, 2, "second", inAnHour());
        // Cancelling key 7, instance 1 leaves only the alarm for instance 2.
        m_renderer.cancelLocalNotification(7, 1);
        assertEquals(1, alarms().getScheduledAlarms().size());

        // A timestamp of 1000 seconds lies far in the past.
        schedule(9, 1, "past", 1000);
        m_renderer.setNotificationsPreferenceExists(true);
        m_renderer.setLocalNotificationsEnabled(false);
        m_renderer.setNotificationSoundEnabled(false);
        // The stop and start around the checks show that the values outlive the activity's stop.
        m_controller.pause().stop().start();

        assertTrue(m_renderer.getNotificationsPreferenceExists());
        assertFalse(m_renderer.getLocalNotificationsEnabled());
        // Push notifications and vibration were never set, so they read as on.
        assertTrue(m_renderer.getPushNotificationsEnabled());
        assertFalse(m_renderer.getNotificationSoundEnabled());
        assertTrue(m_renderer.getNotificationVibrateEnabled());
        // the past entry is dropped on save, the cancelled one is gone
        assertEquals(1, m_application.getSharedPreferences("local_notifications", Context.MODE_PRIVATE).getInt("count", 0));
        // Entry 0 is the remaining instance 2 of key 7.
        assertEquals(2, m_application.getSharedPreferences("local_notifications", Context.MODE_PRIVATE).getInt("0:instanceKey", 0));
    }

    @Test
    public void alarmsShowOneThenAStackedNotificationInTheBackgroundOnlyAndClearRemovesIt() throws Exception {
        // While the activity is resumed, a due alarm shows nothing.
        schedule(7, 1, "foreground", inAnHour());
        fireAlarm();
        assertNull("the game is in the foreground", shown());

        // The extra 1 and 2 seconds order these alarms, so first fires before second.
        schedule(7, 2, "first", inAnHour() + 1);
        schedule(7, 3, "second", inAnHour() + 2);
        m_controller.pause().stop();
        fireAlarm();
        assertEquals("first", shadowOf(shown()).getContentText());

        // The second alarm stacks on the first: the text counts both messages, and the lines keep
        // them in order.
        fireAlarm();
        Notification stacked = shown();
        assertEquals("2 new messages", shadowOf(stacked).getContentText());
        CharSequence[] lines = stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("first", lines[0].toString());
        assertEquals("second", lines[1].toString());

        // Sending the delete intent, as a swipe would, clears the stacked messages.
        stacked.deleteIntent.send();
        Launch.idle();
        assertNull(shown());

        // restart(), not start(): after stop() only restart() lets the next stop() run onStop
        m_controller.restart().resume();
        // With the preference present and local notifications off, an alarm firing in the
        // background shows nothing.
        m_renderer.setNotificationsPreferenceExists(true);
        m_renderer.setLocalNotificationsEnabled(false);
        schedule(7, 4, "off", inAnHour());
        m_controller.pause().stop();
        fireAlarm();
        assertNull("local notifications are off", shown());
    }

    @Test
    public void tappingTheNotificationOpensTheGameWithTheLaunchType() throws Exception {
        schedule(7, 1, "first", inAnHour());
        m_controller.pause().stop();
        fireAlarm();
        // The saved intent is what a tap would launch.
        Intent tap = shadowOf(shown().contentIntent).getSavedIntent();

        ActivityController<Champions> launched = Robolectric.buildActivity(Champions.class, tap);
        // The reset comes after the first launch, so last() sees only this launch's calls.
        ShadowJni.reset();
        launched.setup();
        assertArrayEquals(new Object[] { "local_notification", 7L, null, null }, ShadowJni.last("updateApplicationLaunchedByType"));

        ShadowJni.reset();
        // A tap that reaches the running activity as a new intent gives the same launch type and
        // key.
        m_controller.newIntent(tap);
        assertArrayEquals(new Object[] { "local_notification", 7L, null, null }, ShadowJni.last("updateApplicationLaunchedByType"));

        // the game's start clears the shown notification
        m_controller.start();
        Launch.idle();
        assertNull(shown());
    }

    @Test
    public void bootSchedulesTheStoredNotificationsAgain() {
        schedule(7, 1, "first", inAnHour());
        m_controller.pause().stop();
        // Cancelling the alarm leaves none scheduled, as after a reboot.
        m_application.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        assertNull(alarms().peekNextScheduledAlarm());

        // The boot broadcast reaches the boot receiver, which reads the stored entry and sets its
        // alarm again.
        m_application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Launch.idle();
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void pushTokenMessageAndRefresh() throws Exception {
        // The request starts the registration service, and the test then runs onHandleIntent
        // itself on the test thread.
        m_renderer.requestNotificationToken();
        Intent registration = shadowOf(m_application).getNextStartedService();
        Robolectric.buildService(Champions.PushNotificationRegistrationService.class, registration).create().get().onHandleIntent(registration);
        Launch.idle();
        // The token arrives through the broadcast to the activity's receiver and then through JNI.
        String token = (String)ShadowJni.last("updatePushNotificationDeviceToken")[0];
        assertTrue(token.length() > 0);

        m_controller.pause().stop();
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).putExtra("message", "Your champion is ready");
        // startCommand hands the message to the listener service while the game is stopped, so it
        // is shown as a notification.
        Robolectric.buildService(Champions.PushNotificationListenerService.class, message).create().startCommand(0, 1);
        Launch.idle();
        assertEquals("Your champion is ready", shadowOf(shown()).getContentText());
        assertEquals("push_notification", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("notification_launch_type"));

        // The refresh service only starts the registration service again; the token it fetches
        // must differ from the first.
        Robolectric.buildService(Champions.PushNotificationTokenRefreshService.class, new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        registration = shadowOf(m_application).getNextStartedService();
        assertEquals(Champions.PushNotificationRegistrationService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(Champions.PushNotificationRegistrationService.class, registration).create().get().onHandleIntent(registration);
        Launch.idle();
        assertNotEquals(token, ShadowJni.last("updatePushNotificationDeviceToken")[0]);
    }
}
