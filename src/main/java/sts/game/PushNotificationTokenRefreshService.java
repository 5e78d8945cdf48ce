package sts.game;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * A refreshed token is registered again through the registration service.
 */
abstract public class PushNotificationTokenRefreshService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
        startService(new Intent(this, PushNotificationRegistrationService.ms_pushNotificationRegistrationClass));
    }
}
