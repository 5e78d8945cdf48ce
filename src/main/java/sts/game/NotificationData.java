package sts.game;

/**
 * One notification, scheduled or shown. The timestamp is in seconds since the epoch.
 */
public class NotificationData
{
    public int m_notificationKeyCrc;
    public int m_instanceKey;
    public String m_longMessage;
    public String m_shortMessage;
    public long m_timestamp;

    public NotificationData(int notificationKeyCrc, int instanceKey, String longMessage, String shortMessage, long timestamp)
    {
        m_notificationKeyCrc = notificationKeyCrc;
        m_instanceKey = instanceKey;
        m_longMessage = longMessage;
        m_shortMessage = shortMessage;
        m_timestamp = timestamp;
    }

    /**
     * The request code of the notification's PendingIntent: the same key crc and instance key
     * always give the same value.
     */
    public int buildPendingIntentKey()
    {
        return (31 * m_notificationKeyCrc) + m_instanceKey;
    }
}
