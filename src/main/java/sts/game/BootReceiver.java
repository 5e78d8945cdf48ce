package sts.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so the stored local notifications are scheduled again once the
 * device has booted.
 */
abstract public class BootReceiver extends BroadcastReceiver
{
    //Set this externally in your activity
    public static Class<?> ms_bootReceiverClass = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            LocalNotificationManager manager = new LocalNotificationManager();
            manager.load(context);
            manager.rescheduleAllLocalNotifications(context);
            manager.save(context);
        }
    }
}
