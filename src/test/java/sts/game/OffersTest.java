/*
 * Robolectric tests of the renderer's offer and ad calls for Tapjoy, Fyber, TrialPay, NativeX and
 * AppsFlyer. Before each test, launch builds a fresh Champions activity and its renderer. A test
 * calls a renderer or Fyber method, then runs Launch.idle so posted work completes. It then checks
 * two things: the Jni callbacks recorded by ShadowJni, read through flags, and the intents the
 * activity started, read through nextStarted. Flag lists keep call order, so each assertion on
 * them checks a sequence of reports, not just the final value.
 */
package sts.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nativex.monetization.MonetizationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import sts.ch.Champions;
import sts.game.fyber.FyberImplementation;

@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * Rebuilt before each test; nextStarted and the Fyber result checks read the intents this
     * activity started.
     */
    private Champions m_activity;
    private GameActivity.Renderer m_renderer;

    @Before
    public void launch() {
        m_activity = Launch.champions();
        m_renderer = Launch.renderer(m_activity);
    }

    /** The boolean argument of each call of the named Jni method, oldest first. */
    private static List<Object> flags(String name) {
        // Takes argument 0 of every recorded call. A name that was never called gives an empty
        // list, which the NativeX test relies on.
        List<Object> flags = new ArrayList<>();
        for (Object[] call : ShadowJni.calls(name))
            flags.add(call[0]);
        return flags;
    }

    private Intent nextStarted() {
        // Robolectric removes the intent from the shadow's queue, so each call returns the next
        // started activity, or null once none is left.
        return shadowOf(m_activity).getNextStartedActivity();
    }

    @Test
    public void tapjoyShowsTheOfferWallAndCompletesTheVideoOnlyAfterLoad() {
        // Before tapjoyLoad, showing the video starts nothing and reports completion as false
        // once.
        m_renderer.tapjoyShowVideo();
        Launch.idle();
        assertEquals(List.of(false), flags("onTapjoyVideoCompleted"));

        // The account id given to load comes back as the user_id extra of the offer wall intent.
        m_renderer.tapjoyLoad("account-7");
        Launch.idle();
        m_renderer.tapjoyShowOffers();
        Launch.idle();
        Intent wall = nextStarted();
        assertEquals("offer_wall", wall.getStringExtra("placement"));
        assertEquals("account-7", wall.getStringExtra("user_id"));

        // After load the video opens with the free_item_movie placement and a true completion is
        // appended, so the earlier false stays first.
        m_renderer.tapjoyShowVideo();
        Launch.idle();
        assertEquals("free_item_movie", nextStarted().getStringExtra("placement"));
        assertEquals(List.of(false, true), flags("onTapjoyVideoCompleted"));
    }

    @Test
    public void fyberChecksAndShowsVideoInterstitialAndOfferWall() {
        // Takes the instance the activity handed to the engine through setFyberImplementation, so
        // the test drives the same object the game uses.
        FyberImplementation fyber = (FyberImplementation)ShadowJni.last("setFyberImplementation")[0];
        fyber.load("account-7");

        fyber.checkForAvailableVideo();
        Launch.idle();
        // One check raises the checking flag, reports availability once, then lowers the flag.
        assertEquals(List.of(true, false), flags("setFyberIsCheckingForVideo"));
        assertEquals(List.of(true), flags("setFyberIsVideoAvailable"));

        fyber.showVideo();
        assertEquals(1, ShadowJni.calls("fyberVideoStarted").size());
        // The video is started for a result; receiveResult replays RESULT_OK into the activity,
        // which reports completion and starts exactly one new availability check.
        ShadowActivity.IntentForResult video = shadowOf(m_activity).getNextStartedActivityForResult();
        assertEquals(GameActivity.ms_fyberVideoRequestCode, video.requestCode);
        shadowOf(m_activity).receiveResult(video.intent, Activity.RESULT_OK, null);
        assertEquals(1, ShadowJni.calls("fyberVideoCompleted").size());
        assertEquals(1, ShadowJni.calls("checkForAvailableFyberVideo").size());

        fyber.checkForAvailableInterstitial();
        Launch.idle();
        assertEquals(List.of(true), flags("setFyberIsInterstitialAvailable"));
        // Two show calls start only one interstitial; the null that follows proves the second call
        // started nothing.
        fyber.showInterstitial();
        fyber.showInterstitial();
        assertEquals(GameActivity.ms_fyberInterstitialRequestCode, shadowOf(m_activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(m_activity).getNextStartedActivityForResult());

        fyber.showOfferWall();
        Launch.idle();
        assertEquals(GameActivity.ms_fyberOffersRequestCode, shadowOf(m_activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void trialpaySetsTheFetchingFlagUntilTheFlowCloses() {
        // The store name and account id go straight to trialpayShowOffers, with no separate load
        // step.
        m_renderer.trialpayShowOffers("store", "account-7");
        Launch.idle();
        // Set, cleared as the flow opens, cleared again as it closes.
        assertEquals(List.of(true, false, false), flags("setTrialpayIsFetchingOfferWall"));
    }

    @Test
    public void nativeXIsOffWithAppIdZeroAndShowsOffersWithAnAppId() {
        // Release clears any MonetizationManager session left by an earlier test. With the app id
        // still 0, load never reports availability, and show toggles the fetching flag but starts
        // nothing.
        MonetizationManager.release();
        m_renderer.nativeXLoad("account-7");
        m_renderer.nativeXShowOffers();
        Launch.idle();
        assertTrue(ShadowJni.calls("setNativeXAvailable").isEmpty());
        assertEquals(List.of(true, false), flags("setNativeXIsFetchingOfferWall"));
        assertNull(nextStarted());

        // The static app id is shared by all tests, so the finally block resets it to 0 and
        // releases the manager again.
        GameActivity.ms_nativeXAppId = 4321;
        try {
            m_renderer.nativeXLoad("account-7");
            Launch.idle();
            assertEquals(List.of(true), flags("setNativeXAvailable"));

            m_renderer.nativeXShowOffers();
            Launch.idle();
            // The second show appends its own true, false pair after the pair from the disabled
            // run.
            assertEquals(List.of(true, false, true, false), flags("setNativeXIsFetchingOfferWall"));
            assertEquals("Store_Open", nextStarted().getStringExtra("placement"));

            m_renderer.nativeXShowFeaturedOffer();
            Launch.idle();
            assertEquals("Game_Launch", nextStarted().getStringExtra("placement"));
        } finally {
            GameActivity.ms_nativeXAppId = 0;
            MonetizationManager.release();
        }
    }

    @Test
    public void appsFlyerUidIsMadeOnceAndKept() {
        // Two calls on the same renderer must return the same non-empty id.
        String uid = m_renderer.getAppsFlyerUid();
        assertNotNull(uid);
        assertFalse(uid.isEmpty());
        assertEquals(uid, m_renderer.getAppsFlyerUid());
    }
}
