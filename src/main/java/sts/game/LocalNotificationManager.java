/*
 * Keeps the notification settings and the list of scheduled local notifications, and persists both
 * in the local_notifications SharedPreferences. Each notification is scheduled as an AlarmManager
 * broadcast to the configured NotificationReceiver. scheduleLocalNotification sets the alarm and
 * records the entry, cancelLocalNotification cancels and removes every matching entry, and
 * rescheduleAllLocalNotifications rebuilds all alarms from the list. Timestamps are in seconds and
 * are multiplied by 1000 before being compared with System.currentTimeMillis.
 */
package sts.game;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.Iterator;

public class LocalNotificationManager
{
   public void load( Context context )
   {
      SharedPreferences             preferences;
      //
      // load
      //
      m_localNotificationList.clear();

      preferences                  = context.getSharedPreferences( "local_notifications", ( Context.MODE_PRIVATE ) );

      // Missing keys give true for every enabled flag and false for the preference-exists flag;
      // before load runs, all of the fields hold false.
      m_notificationsPreferenceExists = preferences.getBoolean( "notifications_preference_exists",   false );
      m_localNotificationsEnabled   = preferences.getBoolean( "local_notifications_enabled",      true );
      m_pushNotificationsEnabled    = preferences.getBoolean( "push_notifications_enabled",       true );
      m_notificationSoundEnabled    = preferences.getBoolean( "notification_sound_enabled",       true );
      m_notificationVibrateEnabled  = preferences.getBoolean( "notification_vibrate_enabled",     true );

      // The list reads its own entries from the same preferences file.
      m_localNotificationList.load( preferences );
   }

   public void save( Context context )
   {
      long                    currentTimestampMilliseconds;
      Iterator<NotificationData> notificationsIterator;
      SharedPreferences.Editor editor;
      SharedPreferences       preferences;
      //
      // save
      //
      preferences                   = context.getSharedPreferences( "local_notifications", ( Context.MODE_PRIVATE ) );
      editor                        = preferences.edit();

      currentTimestampMilliseconds  = ( System.currentTimeMillis() );

      // Clearing first means entries for notifications that have left the list disappear, because
      // only the current entries are written back.
      editor.clear();

      editor.putBoolean( "notifications_preference_exists", m_notificationsPreferenceExists );
      editor.putBoolean( "local_notifications_enabled",    m_localNotificationsEnabled );
      editor.putBoolean( "push_notifications_enabled",     m_pushNotificationsEnabled );
      editor.putBoolean( "notification_sound_enabled",     m_notificationSoundEnabled );
      editor.putBoolean( "notification_vibrate_enabled",   m_notificationVibrateEnabled );

      for ( notificationsIterator = m_localNotificationList.iterator(); notificationsIterator.hasNext(); )
      {
         NotificationData data;

         data = notificationsIterator.next();

         // A notification at or before now has already fired and is removed; for example,
         // timestamp 1000 is dropped once the clock reaches 1,000,000 ms.
         if ( ( data.m_timestamp * 1000 ) <= currentTimestampMilliseconds )
         {
            notificationsIterator.remove();
         }
      }
      // Pruning happens before this write, so expired entries also leave the in-memory list.
      m_localNotificationList.save( editor );

      editor.commit();
   }

   public boolean getNotificationsPreferenceExists()
   {
      return m_notificationsPreferenceExists;
   }

   public void setNotificationsPreferenceExists( boolean enabled )
   {
      m_notificationsPreferenceExists = enabled;
   }

   public boolean getLocalNotificationsEnabled()
   {
      return m_localNotificationsEnabled;
   }

   public void setLocalNotificationsEnabled( boolean enabled )
   {
      m_localNotificationsEnabled = enabled;
   }

   public boolean getPushNotificationsEnabled()
   {
      return m_pushNotificationsEnabled;
   }

   public void setPushNotificationsEnabled( boolean enabled )
   {
      m_pushNotificationsEnabled = enabled;
   }

   public boolean getNotificationSoundEnabled()
   {
      return m_notificationSoundEnabled;
   }

   public void setNotificationSoundEnabled( boolean enabled )
   {
      m_notificationSoundEnabled = enabled;
   }

   public boolean getNotificationVibrateEnabled()
   {
      return m_notificationVibrateEnabled;
   }

   public void setNotificationVibrateEnabled( boolean enabled )
   {
      m_notificationVibrateEnabled = enabled;
   }

   /**
    * Sets an alarm at timestamp (in seconds) that broadcasts an add intent carrying the messages
    * and keys. The notification is recorded so it can later be saved, cancelled or rescheduled.
    */
   public void scheduleLocalNotification( Context context, int notificationKeyCrc, int instanceKey, String longMessage, String shortMessage, long timestamp )
   {
      long                currentTimestampMilliseconds;
      AlarmManager        alarmManager;
      Intent              intent;
      PendingIntent       pendingIntent;
      Calendar            calendar;
      boolean             restoredFromThePast;
      int                 pendingIntentKey;
      NotificationData    notificationData;
      //
      // schedule local notification
      //
      currentTimestampMilliseconds  = ( System.currentTimeMillis() );
      // Flags times already past; for example, 1000 s against a clock of 2,000,000 ms gives true.
      // The alarm is still set for that past time.
      restoredFromThePast           = ( ( 1000 * timestamp ) < currentTimestampMilliseconds );

      intent = new Intent( context, NotificationReceiver.ms_notificationReceiverClass );
      intent.setAction( NotificationReceiver.ms_addAction );
      intent.setPackage( GameActivity.ms_packageName );
      intent.setFlags( ( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP ) );
      intent.putExtra( "long_message",              longMessage );
      intent.putExtra( "short_message",             shortMessage );
      intent.putExtra( "notification_key_crc",      notificationKeyCrc );
      intent.putExtra( "instance_key",              instanceKey );
      intent.putExtra( "restored_from_the_past",    restoredFromThePast );

      notificationData = new NotificationData
      (
         notificationKeyCrc,
         instanceKey,
         longMessage,
         shortMessage,
         timestamp
      );
      // cancelLocalNotification rebuilds this same request code, action, package and receiver
      // class so that it matches this PendingIntent.
      pendingIntentKey = ( notificationData.buildPendingIntentKey() );

      try
      {
         // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
         // scheduling the same keys again updates the messages.
         pendingIntent = PendingIntent.getBroadcast( context, pendingIntentKey, intent, PendingIntent.FLAG_UPDATE_CURRENT );
      }
      catch ( SecurityException exception )
      {
         Log.d( GameActivity.ms_packageName, "LocalNotificationManager::scheduleLocalNotification: Unable to schedule local notification because of an exception:  " + exception.toString() );
         // On this path no alarm is set and nothing is added to the list.
         return;
      }

      calendar = Calendar.getInstance();
      calendar.setTimeInMillis( 1000 * timestamp );

      alarmManager = (AlarmManager)( context.getSystemService( Context.ALARM_SERVICE ) );
      alarmManager.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent );
      //
      // add scheduled notification to list
      //
      m_localNotificationList.add( notificationData );
   }

   public void cancelLocalNotification( Context context, int notificationKeyCrc, int instanceKey )
   {
      AlarmManager        alarmManager;
      Intent              intent;
      PendingIntent       pendingIntent;
      NotificationData    notificationData;
      int                 pendingIntentKey;
      //
      // cancel local notification
      //
      notificationData = m_localNotificationList.find( notificationKeyCrc, instanceKey );

      // Loops because the list can hold several entries with the same keys. Each pass cancels one
      // alarm and removes one entry until find returns null.
      while ( notificationData != null )
      {
         pendingIntentKey = ( notificationData.buildPendingIntentKey() );

         intent        = new Intent( context, NotificationReceiver.ms_notificationReceiverClass );
         intent.setAction( NotificationReceiver.ms_addAction );
         intent.setPackage( GameActivity.ms_packageName );
         // With flags 0 this looks up the existing PendingIntent; intent matching ignores extras,
         // so the messages don't need to be rebuilt.
         pendingIntent = PendingIntent.getBroadcast( context, pendingIntentKey, intent, 0 );

         alarmManager = (AlarmManager)( context.getSystemService( Context.ALARM_SERVICE ) );
         alarmManager.cancel( pendingIntent );
         //
         // remove cancelled notification from list
         //
         m_localNotificationList.remove( notificationData );
         notificationData = m_localNotificationList.find( notificationKeyCrc, instanceKey );
      }
   }

   public void rescheduleAllLocalNotifications( Context context )
   {
      NotificationList              localNotificationListOriginal;
      //
      // reschedule every stored notification
      //
      localNotificationListOriginal = ( new NotificationList() );
      localNotificationListOriginal.addAll( m_localNotificationList );

      m_localNotificationList.clear();

      for ( NotificationData localNotification : localNotificationListOriginal )
      {
         scheduleLocalNotification( context, localNotification.m_notificationKeyCrc, localNotification.m_instanceKey, localNotification.m_longMessage, localNotification.m_shortMessage, localNotification.m_timestamp );
      }
   }

   private boolean                  m_notificationsPreferenceExists     = false;
   private boolean                  m_localNotificationsEnabled         = false;
   private boolean                  m_pushNotificationsEnabled          = false;
   private boolean                  m_notificationSoundEnabled          = false;
   private boolean                  m_notificationVibrateEnabled        = false;
   private NotificationList         m_localNotificationList             = ( new NotificationList() );
}
