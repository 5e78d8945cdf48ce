/*
 * Fetches the messaging token for the configured sender id on the IntentService worker thread,
 * then broadcasts it to the activity's token receiver, limited to the game's package. A failure is
 * only logged, and no broadcast is sent.
 */
package sts.game;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the device token for GameActivity.ms_gcmSenderId off the UI thread and broadcasts it to
 * the activity's PushNotificationDeviceTokenReceiver.
 */
abstract public class PushNotificationRegistrationService extends IntentService
{
    //Set this externally in your activity
    public static Class<?> ms_pushNotificationRegistrationClass = null;

    public PushNotificationRegistrationService()
    {
        // The name passed to the superclass names its worker thread.
        super("PushNotificationRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            // getToken blocks on the network, so it runs here and not on the UI thread; the null
            // argument passes no extra options.
            String token = InstanceID.getInstance(this).getToken(GameActivity.ms_gcmSenderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Intent update = new Intent(GameActivity.PushNotificationDeviceTokenReceiver.ms_updateAction);
            // Setting the package limits delivery to receivers in the game's own package.
            update.setPackage(GameActivity.ms_packageName);
            update.putExtra(GameActivity.PushNotificationDeviceTokenReceiver.ms_tokenKey, token);
            sendBroadcast(update);
        }
        catch (Exception e)
        {
            // Any exception ends this request with nothing sent; the next start of the service,
            // such as after a token refresh, tries again.
            Log.d(GameActivity.ms_packageName, "Unable to get the push notification token: " + e.toString());
        }
    }
}
