package sts.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sts.ch.Champions;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchesWithRenderViewHiddenInputAndSourceFromClientCfg() throws Exception {
        Champions activity = Launch.champions();

        assertNotNull(activity.getRenderView());
        assertEquals(View.INVISIBLE, activity.findViewById(sts.ch.R.id.text_input_layout).getVisibility());
        assertEquals("googleplay", field(activity, "m_sourceName"));
        assertTrue(ShadowJni.names().contains("onCreate"));
    }

    static Object field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = GameActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }
}
