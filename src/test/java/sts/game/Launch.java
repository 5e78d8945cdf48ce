package sts.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sts.ch.Champions;

/**
 * The start: launches Champions under Robolectric as the device would (the device keystore is
 * registered first, as the device does before any app runs) and records what reaches the engine.
 */
public final class Launch {

    public static ActivityController<Champions> controller() {
        AndroidKeyStoreProvider.install();
        ShadowJni.reset();
        return Robolectric.buildActivity(Champions.class).setup();
    }

    public static Champions champions() {
        return controller().get();
    }

    /** The Renderer as onCreate hands it to the engine. */
    public static GameActivity.Renderer renderer(GameActivity activity) {
        return activity.new Renderer(activity);
    }

    /** Runs everything posted to the main looper (and the GL events queued there). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
