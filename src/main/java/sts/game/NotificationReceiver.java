/*
 * Turns add and clear broadcasts into one stacked status-bar notification, backed by a list kept
 * in the "visible_notifications" preferences. Each broadcast first reloads that list, because the
 * receiver object only lives for one onReceive call. An add appends an entry, rebuilds the single
 * notification and saves. A clear empties the list, cancels the notification and saves. The
 * notification's delete intent sends the clear action back to the receiver class, so dismissing it
 * also empties the stored list.
 */
package sts.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

abstract public class NotificationReceiver extends BroadcastReceiver
{
    //The one notification ID we have
    @SuppressWarnings("FieldCanBeLocal")
    private static final int ms_notificationId = 0;

    //Set this externally in your activity
    public static Class<?> ms_notificationReceiverClass = null;
    public static Class<?> ms_notificationLaunchClass = null;
    /**
     * Resource ids: the small icon for the notification, and a format string that receives the
     * entry count when more than one entry is stacked.
     */
    public static int ms_notificationSmallIcon = 0;
    public static int ms_notificationStackFormatString = 0;
    public static String ms_addAction = null;
    public static String ms_clearAction = null;

    //The current notifications
    private NotificationList m_notifications = new NotificationList();

    /**
     * Key CRC that marks a server push message; any other key CRC counts as local for the
     * preference check, and for the launch extras when it is nonzero.
     */
    public static final int ms_pushNotificationId = 1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //Every incoming message loads and re-saves the current notifications!
        load(context);

        // Saving the emptied list leaves only count 0 in the preferences, because save clears the
        // editor before writing.
        if (intent.getAction().equals(ms_clearAction))
        {
            m_notifications.clear();
            cancelNotification(context);
            save(context);
        }
        else if (intent.getAction().equals(ms_addAction))
        {
            // Loaded fresh on each add so the user's current notification preferences decide
            // whether the entry is shown.
            LocalNotificationManager manager = new LocalNotificationManager();
            manager.load(context);

            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                String shortMessage = extras.getString("short_message");
                String longMessage = extras.getString("long_message");
                int notificationKeyCrc = extras.getInt("notification_key_crc");
                int instanceKey = extras.getInt("instance_key");
                // restored_from_the_past only silences sound and vibration below; the entry is
                // still added and shown.
                boolean restoredFromThePast = extras.getBoolean("restored_from_the_past");

                //Only take the notification if it's like what we expect... (this if statement is run at the time the notification is going to go off so we only need to check for the player preference that matches the type)
                //If we're in the foreground, don't show the notification
                if (!GameActivity.ms_applicationInForeground)
                {
                    if ((shortMessage != null) && (longMessage != null))
                    {
                        // Shown when no preference has been stored yet, or when the matching
                        // switch is on; for example key CRC 1 with push notifications disabled is
                        // dropped, while key CRC 7 only needs local notifications enabled.
                        if ((!manager.getNotificationsPreferenceExists()) || ((notificationKeyCrc != ms_pushNotificationId) && (manager.getLocalNotificationsEnabled())) || ((notificationKeyCrc == ms_pushNotificationId) && (manager.getPushNotificationsEnabled())))
                        {
                            boolean sound = (!restoredFromThePast) && (manager.getNotificationSoundEnabled());
                            boolean vibrate = (!restoredFromThePast) && (manager.getNotificationVibrateEnabled());
                            // The timestamp is stored in whole seconds, not milliseconds.
                            m_notifications.add(new NotificationData(notificationKeyCrc, instanceKey, longMessage, shortMessage, System.currentTimeMillis() / 1000));

                            //This updates the existing notification or creates a new one
                            updateNotification(context, sound, vibrate);
                            // Saving after the update lets the next broadcast reload the list with
                            // this entry included.
                            save(context);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the notification from the whole list, with the newest, last entry choosing the ticker
     * text and what a tap launches; an empty list or null context posts nothing.
     */
    private void updateNotification(Context context, boolean sound, boolean vibrate)
    {
        if (context != null && !m_notifications.isEmpty())
        {
            NotificationData lastNotification = m_notifications.get(m_notifications.size() - 1);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(ms_notificationSmallIcon);
            notificationBuilder.setColor(Color.rgb(238, 204, 68));
            notificationBuilder.setContentTitle(GameActivity.ms_applicationName);
            notificationBuilder.setAutoCancel(true);

            // With three entries the format string receives 3 and the inbox gets three
            // short-message lines; a single entry shows its long message instead.
            if (m_notifications.size() > 1)
            {
                //Set the text and add each notification to the inbox style
                notificationBuilder.setContentText(String.format(context.getResources().getText(ms_notificationStackFormatString).toString(), m_notifications.size()));

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (NotificationData scheduled : m_notifications)
                {
                    inboxStyle.addLine(scheduled.m_shortMessage);
                }
                notificationBuilder.setStyle(inboxStyle);
            }
            else
            {
                //Set the text as the current notification
                notificationBuilder.setContentText(lastNotification.m_longMessage);
            }
            notificationBuilder.setTicker(lastNotification.m_longMessage);

            // launch app when notification is tapped
            Intent notifIntent = new Intent(context, ms_notificationLaunchClass);
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Key CRC 0 gets no launch type extra, but the key CRC itself is always attached.
            if (lastNotification.m_notificationKeyCrc == ms_pushNotificationId)
            {
                //This is the key telling the game process to play the server message
                notifIntent.putExtra("notification_launch_type", "push_notification");
            }
            else if (lastNotification.m_notificationKeyCrc != 0)
            {
                //Use this to tag an extra that indicates a click to an upsell
                notifIntent.putExtra("notification_launch_type", "local_notification");
            }
            notifIntent.putExtra("notification_key_crc", lastNotification.m_notificationKeyCrc);

            //A per-notification request code and the cancel current flag keep the extras from going stale
            int pendingIntentKey = lastNotification.buildPendingIntentKey();
            PendingIntent intent = PendingIntent.getActivity(context, pendingIntentKey, notifIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(intent);

            // Dismissing the notification broadcasts the clear action to the receiver class, which
            // empties the saved list so a later add does not restack old entries.
            Intent deleteIntent = new Intent(context, ms_notificationReceiverClass);
            deleteIntent.setPackage(GameActivity.ms_packageName);
            deleteIntent.setAction(ms_clearAction);
            PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
            notificationBuilder.setDeleteIntent(pendingDeleteIntent);

            Notification notification = notificationBuilder.build();
            // Lights are always requested, while sound and vibration follow the flags worked out
            // in onReceive.
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            if (sound)
            {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (vibrate)
            {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the same fixed id replaces the previous notification instead of adding
            // another.
            notificationManager.notify(ms_notificationId, notification);
        }
    }

    private void cancelNotification(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ms_notificationId);
    }

    private void load(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("visible_notifications", Context.MODE_PRIVATE);
        m_notifications.load(settings);
    }

    private void save(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("visible_notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Clearing first removes leftover index keys when the list has shrunk, for example from
        // three entries to none.
        editor.clear();
        m_notifications.save(editor);
        editor.commit();
    }
}
