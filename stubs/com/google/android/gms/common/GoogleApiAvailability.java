// Stand-in for Google Play services' GoogleApiAvailability (not served here): just the members this game calls.
// The stand-ins in stubs/com/google/android/gms are this device's Play services, so they are available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability ms_instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return ms_instance;
    }

    public int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }

    /** Null for SUCCESS (nothing to show); otherwise a dialog naming the error code. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        if ( errorCode == ConnectionResult.SUCCESS )
        {
            return null;
        }
        return new AlertDialog.Builder(activity)
            .setMessage("Google Play services error " + errorCode)
            .setOnCancelListener(cancelListener)
            .create();
    }
}
