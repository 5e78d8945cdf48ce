/*
 * Keeps the stored notifications as an ordered list that can be searched and written to and read
 * from SharedPreferences. save stores each entry under keys prefixed by its list index plus one
 * "count" key, and load reads back exactly count entries with the same key scheme, so the two key
 * formats must stay identical.
 */
package sts.game;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class NotificationList extends ArrayList<NotificationData>
{                
    @SuppressWarnings("unused")
    public NotificationData find(int notificationKeyCrc, int instanceKey)
    {
        for (NotificationData data : this)
        {
            if (data.m_notificationKeyCrc == notificationKeyCrc)
            {
                if (instanceKey < 0 || data.m_instanceKey == instanceKey)
                {
                    return data;
                }
            }
        }

        return null;
    }

    public void save(SharedPreferences.Editor editor)
    {
        // The index doubles as the key prefix and, after the loop, as the entry count; two entries
        // write keys "0:..." and "1:..." and then count 2.
        int i = 0;
        for (NotificationData notification : this)
        {
            String istr = Integer.toString(i);
            String keyCrc = istr + ":notificationKeyCrc";
            String instanceKeyTag = istr + ":instanceKey";
            String longMessage = istr + ":longMessage";
            String shortMessage = istr + ":shortMessage";
            String time = istr + ":timestamp";

            editor.putInt(keyCrc, notification.m_notificationKeyCrc);
            editor.putInt(instanceKeyTag, notification.m_instanceKey);
            editor.putString(longMessage, notification.m_longMessage);
            editor.putString(shortMessage, notification.m_shortMessage);
            editor.putLong(time, notification.m_timestamp);

            i++;

        }

        editor.putInt("count", i);
    }

    public void load(SharedPreferences settings)
    {
        // Clearing first makes load replace the list contents instead of appending to them.
        clear();

        int count = settings.getInt("count", 0);
        
        for (int i = 0; i < count; i++)
        {
            String istr = Integer.toString(i);
            String keyCrc = istr + ":notificationKeyCrc";
            String instanceKeyTag = istr + ":instanceKey";
            String longMessage = istr + ":longMessage";
            String shortMessage = istr + ":shortMessage";
            String time = istr + ":timestamp";

            int keyCrcValue;
            int instanceKeyValue;
            String longMessageValue;
            String shortMessageValue;
            long timeValue;

            // Missing keys fall back to CRC 0, instance -1, empty messages and timestamp 0 instead
            // of failing.
            keyCrcValue = settings.getInt(keyCrc, 0);
            instanceKeyValue = settings.getInt(instanceKeyTag, -1);
            longMessageValue = settings.getString(longMessage, "");
            shortMessageValue = settings.getString(shortMessage, "");
            timeValue = settings.getLong(time, 0);

            NotificationData newLocalNotification = new NotificationData(keyCrcValue, instanceKeyValue, longMessageValue, shortMessageValue, timeValue);
            add(newLocalNotification);
        }
    }
}
