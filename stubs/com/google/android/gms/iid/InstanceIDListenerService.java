// Stand-in for Google Play services' InstanceIDListenerService (not served here): a token
// refresh arrives as the intent the host starts the service with; the kept tokens are dropped,
// so the next getToken makes new ones.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service
{
    public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

    public void onTokenRefresh() { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
        {
            getSharedPreferences(InstanceID.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
