/*
 * Receives a cloud message and, when its data holds a message string, rebroadcasts it inside the
 * game's package as the notification add action, so it is shown the same way as a local
 * notification.
 */
package sts.game;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Turns a received push message into the add broadcast that NotificationReceiver shows, under
 * the push notification key crc.
 */
abstract public class PushNotificationListenerService extends GcmListenerService
{
    @Override
    public void onMessageReceived(String from, Bundle data)
    {
        String message = data.getString("message");
        // Data without a message is dropped, so no empty notification is posted.
        if (message == null)
            return;

        Intent intent = new Intent(this, NotificationReceiver.ms_notificationReceiverClass);
        intent.setAction(NotificationReceiver.ms_addAction);
        intent.setPackage(GameActivity.ms_packageName);
        intent.putExtra("long_message", message);
        // A push has one text, which serves as both the long and the short message.
        intent.putExtra("short_message", message);
        intent.putExtra("notification_key_crc", NotificationReceiver.ms_pushNotificationId);
        // Every push uses instance key 0 together with the push key crc.
        intent.putExtra("instance_key", 0);
        sendBroadcast(intent);
    }
}
