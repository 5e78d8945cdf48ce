// Stand-in for Google Play services' GCM (not served here): just the member this game uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging
{
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
