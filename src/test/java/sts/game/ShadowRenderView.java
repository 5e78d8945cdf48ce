package sts.game;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * No GL surface exists under Robolectric: events queued for the GL thread run on the main
 * looper instead, so a test runs them by idling it.
 */
@Implements(GLSurfaceView.class)
public class ShadowRenderView extends ShadowSurfaceView {

    @Implementation
    protected void queueEvent(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    @Implementation
    protected void onPause() { }

    @Implementation
    protected void onResume() { }
}
