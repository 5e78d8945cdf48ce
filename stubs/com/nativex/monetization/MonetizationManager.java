// Stand-in for the NativeX SDK's MonetizationManager (not served here): just the members this game calls.
// initialize with a non-zero app id, then createSession; fetchAd makes the placement's ad ready and
// reports FETCHED later on the main thread (ERROR without an initialized session); showReadyAd
// uses the ready ad up, starting an activity that shows it; release forgets everything.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;

import java.util.EnumSet;

public class MonetizationManager {
    private static ApplicationInputs ms_inputs = null;
    private static boolean ms_sessionOpen = false;
    private static boolean ms_legacyDeviceIdentifiersDisabled = false;
    private static boolean ms_loggingEnabled = false;
    private static final EnumSet<NativeXAdPlacement> ms_readyAds = EnumSet.noneOf(NativeXAdPlacement.class);

    public static void initialize(Activity activity, ApplicationInputs inputs) {
        ms_inputs = (inputs != null && inputs.m_appId != 0) ? inputs : null;
        ms_sessionOpen = false;
        ms_readyAds.clear();
    }

    public static boolean isInitialized() {
        return ms_inputs != null;
    }

    public static void disableLegacyDeviceIdentifiers(boolean disabled) {
        ms_legacyDeviceIdentifiersDisabled = disabled;
    }

    public static void enableLogging(boolean enabled) {
        ms_loggingEnabled = enabled;
    }

    public static void createSession() {
        ms_sessionOpen = isInitialized();
    }

    public static void release() {
        ms_inputs = null;
        ms_sessionOpen = false;
        ms_readyAds.clear();
    }

    public static boolean isAdReady(NativeXAdPlacement placement) {
        return ms_readyAds.contains(placement);
    }

    public static void fetchAd(Activity activity, final NativeXAdPlacement placement, final OnAdEventV2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdEvent event;
            String message;
            if (ms_sessionOpen) {
                ms_readyAds.add(placement);
                event = AdEvent.FETCHED;
                message = "ad fetched for app " + ms_inputs.m_appId + ", placement " + placement;
            } else {
                event = AdEvent.ERROR;
                message = "NativeX has no session: cannot fetch placement " + placement;
            }
            if (listener != null) {
                listener.onEvent(event, new AdInfo(placement), message);
            }
        });
    }

    /**
     * The listener is ignored, and nothing is reported when no ad is ready. The SDK's showReadyAd
     * reports the ad's display events to this listener.
     */
    public static void showReadyAd(Activity activity, NativeXAdPlacement placement, OnAdEventV2 listener) {
        if (!ms_readyAds.remove(placement)) {
            return;
        }
        Intent intent = new Intent("com.nativex.monetization.SHOW_AD");
        intent.putExtra("placement", placement.name());
        intent.putExtra("app_id", ms_inputs.m_appId);
        intent.putExtra("publisher_user_id", ms_inputs.m_publisherUserId);
        activity.startActivity(intent);
    }
}
