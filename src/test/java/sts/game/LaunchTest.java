/*
 * Checks the first launch of Champions: the render view and the hidden text input, values read
 * from the client configuration, and the lifecycle calls that reach JNI. A second test checks that
 * a view intent carrying request ids launches as a Facebook request.
 */
package sts.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sts.ch.Champions;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchesWithRenderViewHiddenInputAndSourceFromClientCfgAndLifecycleReachesJni() throws Exception {
        ActivityController<Champions> controller = Launch.controller();
        Champions activity = controller.get();

        assertNotNull(activity.getRenderView());
        assertEquals(View.INVISIBLE, activity.findViewById(sts.ch.R.id.text_input_layout).getVisibility());
        assertEquals("googleplay", field(activity, "m_sourceName"));
        assertEquals("1.0", field(activity, "m_clientVersion"));

        // Pause, resume and a focus change add onPause, onResume and onFocusChanged after the
        // launch's onCreate and onResume; the on prefix filters out every other recorded JNI call.
        controller.pause().resume();
        activity.onWindowFocusChanged(true);
        Launch.idle();
        assertEquals(Arrays.asList("onCreate", "onResume", "onPause", "onResume", "onFocusChanged"),
            ShadowJni.names().stream().filter(name -> name.startsWith("on")).toList());
    }

    @Test
    public void requestIdsUriLaunchesAsFacebookRequest() {
        // The recorded calls are reset before this test builds its own activity with a launch
        // intent.
        ShadowJni.reset();
        Robolectric.buildActivity(Champions.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?request_ids=1,2"))).setup();
        // The recorded arguments are the launch type, a key of 0 and two null values.
        assertArrayEquals(new Object[] { "facebook_request", 0L, null, null }, ShadowJni.last("updateApplicationLaunchedByType"));
    }

    /**
     * The name is looked up on GameActivity, where the fields are declared, because
     * getDeclaredField does not search superclasses.
     */
    static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = GameActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
