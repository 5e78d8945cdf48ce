/*
 * Configures the shared sts.game runtime for this game. Its static initializer writes the app
 * name, package, push and ad identifiers, receiver classes and notification resources into static
 * fields of the base classes, then loads the native library and sets the AppsFlyer key. Each
 * nested receiver or service subclass calls forceInitialize from its own static block. Calling a
 * static method of Champions makes the JVM run this initializer first, so the configuration is in
 * place even when Android starts one of those components before any activity.
 */
package sts.ch;

import com.appsflyer.AppsFlyerLib;

import sts.game.GameActivity;

public class Champions extends GameActivity
{
    /**
     * Runs once per process, on the first use of Champions, whether that comes from the activity
     * launching or from a nested class calling forceInitialize.
     */
    static
    {
        GameActivity.ms_applicationLaunchClass = Champions.class;

        GameActivity.ms_applicationName         = "Champions";
        GameActivity.ms_gcmSenderId             = "YOUR_GCM_SENDER_ID";
        GameActivity.ms_packageName             = "sts.ch";
        GameActivity.ms_fyberAppId              = "YOUR_FYBER_APP_ID";
        GameActivity.ms_fyberSecurityToken      = "YOUR_FYBER_SECURITY_TOKEN";
        GameActivity.ms_fyberInterstitialRequestCode = 8792;
        GameActivity.ms_fyberOffersRequestCode  = 8795;
        GameActivity.ms_fyberVideoRequestCode   = 8796;
        GameActivity.ms_nativeXAppId             = 0;
        GameActivity.ms_tapjoyAppId             = "YOUR_TAPJOY_APP_ID";
        GameActivity.ms_trialpayAppKey          = "YOUR_TRIALPAY_APP_KEY";
        GameActivity.ms_applicationInForeground = false;

        // Token update broadcasts use this action, which is prefixed with this package name.
        GameActivity.PushNotificationDeviceTokenReceiver.ms_updateAction = "sts.ch.notification_token.update";

        // Each base class receives the concrete nested subclass of this app, so intents and
        // components built by the base classes resolve to these types.
        sts.game.BootReceiver.ms_bootReceiverClass = BootReceiver.class;

        sts.game.NotificationReceiver.ms_notificationReceiverClass     = NotificationReceiver.class;
        sts.game.NotificationReceiver.ms_notificationLaunchClass       = sts.ch.Champions.class;
        sts.game.NotificationReceiver.ms_notificationSmallIcon         = R.drawable.notification_bw;
        sts.game.NotificationReceiver.ms_notificationStackFormatString = R.string.notification_stack_format_string;
        sts.game.NotificationReceiver.ms_addAction                     = "sts.ch.notification.add";
        sts.game.NotificationReceiver.ms_clearAction                   = "sts.ch.notification.clear";

        sts.game.PushNotificationRegistrationService.ms_pushNotificationRegistrationClass = PushNotificationRegistrationService.class;

        // Loads libchampions, so its native code is available as soon as this class has been
        // initialized.
        System.loadLibrary("champions");
        AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_KEY");
    }
    //
    // force initialization of class
    //
    static void forceInitialize()
    {
    }
    //
    // classes
    //
    public static class BootReceiver extends sts.game.BootReceiver
    {
        static
        {
            // This empty static call triggers Champions' static initializer before the receiver
            // does any work.
            forceInitialize();
        }
    }

    public static class NotificationReceiver extends sts.game.NotificationReceiver
    {
        static
        {
            forceInitialize();
        }
    }

    public static class PushNotificationListenerService extends sts.game.PushNotificationListenerService
    {
        static
        {
            forceInitialize();
        }
    }

    public static class PushNotificationRegistrationService extends sts.game.PushNotificationRegistrationService
    {
        static
        {
            forceInitialize();
        }
    }

    public static class PushNotificationTokenRefreshService extends sts.game.PushNotificationTokenRefreshService
    {
        static
        {
            forceInitialize();
        }
    }
}
