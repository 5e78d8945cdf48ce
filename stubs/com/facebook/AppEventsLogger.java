// Stand-in for the Facebook SDK 3's AppEventsLogger (not served here): just the members this game calls.
// The app events go to the stand-in's in-memory Graph instead of Facebook's servers.
package com.facebook;

import android.content.Context;

public class AppEventsLogger
{
    public static void activateApp(Context context)
    {
        Graph.logAppEvent(context.getPackageName(), "activateApp");
    }

    public static void deactivateApp(Context context)
    {
        Graph.logAppEvent(context.getPackageName(), "deactivateApp");
    }
}
