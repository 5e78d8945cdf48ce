/*
 * Robolectric tests that launch the game activity, drive its Facebook session and Google Play
 * Games calls through the renderer, and check what reached the engine through the ShadowJni log
 * and what changed in Graph. Each test starts from the Graph seed laid down in launch, acts, and
 * calls Launch.idle() before asserting on anything the action produced. relaunch stands for a
 * restart of the app that keeps Graph's state.
 */
package sts.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.Graph;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import sts.ch.Champions;

/** Issue 5: Facebook sign-in and requests, Google Play Games sign-in and achievements. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Only public_profile is asked for at login, which is why user_friends starts ungranted in
     * hasPermissionFollowsWhatWasGranted.
     */
    private static final List<String> READ = Collections.singletonList("public_profile");

    private ActivityController<Champions> m_controller;
    private GameActivity.Renderer m_renderer;
    private String m_requestId;

    @Before
    public void launch() {
        // Graph is used through static methods, so it is reset before seeding: user 100 signs in,
        // has user 200 as a friend and holds one request from 200 with data "gift", whose id is
        // kept for the assertions.
        Graph.reset();
        Graph.addUser("100", "Me", "http://pics/100");
        // The non-ASCII name checks that the friend's name reaches the engine as UTF-8 bytes.
        Graph.addUser("200", "Zoë Åsa", "http://pics/200");
        Graph.addFriends("100", "200");
        m_requestId = Graph.addRequest("200", "100", "gift");
        Graph.setLoginUser("100");
        relaunch();
    }

    /**
     * Gives a new activity and renderer while leaving Graph untouched.
     */
    private void relaunch() {
        m_controller = Launch.controller();
        m_renderer = Launch.renderer(m_controller.get());
    }

    private FacebookSession facebook() {
        return m_renderer.getFacebookSession();
    }

    /**
     * The filter keeps only onFacebook* names, and comparing the exact list means each of the four
     * came once and in this order: login, then the pending request, then the friend, then
     * completion.
     */
    private void assertLoginChain() {
        assertEquals(Arrays.asList("onFacebookLogin", "onFacebookRequest", "onFacebookFriend", "onFacebookLoginComplete"),
                ShadowJni.names().stream().filter(n -> n.startsWith("onFacebook")).toList());
        assertEquals("100", ShadowJni.last("onFacebookLogin")[0]);
        assertArrayEquals(new Object[] {m_requestId, "200", "gift"}, ShadowJni.last("onFacebookRequest"));
        Object[] friend = ShadowJni.last("onFacebookFriend");
        assertEquals("200", friend[0]);
        assertArrayEquals("Zoë Åsa".getBytes(StandardCharsets.UTF_8), (byte[])friend[1]);
        assertEquals("http://pics/200", friend[2]);
    }

    private void facebookLogin() {
        facebook().login(READ);
        Launch.idle();
    }

    @Test
    public void loginWithUiThenInitFromCachedTokenRunTheChain() {
        facebookLogin();
        assertLoginChain();

        // The second pass shows no login UI: init alone must bring back the same chain.
        relaunch();
        facebook().init(READ);
        Launch.idle();
        assertLoginChain();
    }

    @Test
    public void initWithoutCachedTokenReportsLogout() {
        facebook().init(READ);
        Launch.idle();
        assertEquals(1, ShadowJni.calls("onFacebookLogout").size());
        assertTrue(ShadowJni.calls("onFacebookLogin").isEmpty());
    }

    @Test
    public void failingStepEndsInLogout() {
        facebookLogin();
        Graph.reset(); // the cached token is no longer known: "me" fails
        relaunch();
        facebook().init(READ);
        Launch.idle();
        // A failing step yields a logout and never an onFacebookLogin.
        assertTrue(ShadowJni.calls("onFacebookLogin").isEmpty());
        assertFalse(ShadowJni.calls("onFacebookLogout").isEmpty());
    }

    @Test
    public void logoutReportsLogout() {
        facebookLogin();
        facebook().logout();
        Launch.idle();
        assertFalse(ShadowJni.calls("onFacebookLogout").isEmpty());
        // Logging out also drops the granted permissions.
        assertFalse(facebook().hasPermission("public_profile"));
    }

    @Test
    public void appEventsFollowPauseAndResumeWhenTrackingIsOn() {
        // Set before pause and resume, since ShadowJni answers getFacebookInstallTrackingEnabled
        // from this flag; the expected events follow pause coming before resume.
        ShadowJni.ms_facebookInstallTrackingEnabled = true;
        m_controller.pause().resume();
        assertEquals(Arrays.asList("deactivateApp:sts.ch", "activateApp:sts.ch"), Graph.appEvents());
    }

    @Test
    public void requestDialogReportsBothRecipients() {
        facebookLogin();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("to", "111,222");
        facebook().request("gift", parameters);
        Launch.idle();
        Object[] sent = ShadowJni.last("onFacebookRequestSent");
        assertEquals("gift", sent[0]);
        // Compared as sets, because the test fixes which recipients are reported but not their
        // order in the comma-joined string.
        assertEquals(new HashSet<>(Arrays.asList("111", "222")), new HashSet<>(Arrays.asList(((String)sent[1]).split(","))));
    }

    @Test
    public void consumeRequestRemovesItFromTheGraph() {
        facebookLogin();
        // Uses the id the engine was handed, not m_requestId, so this checks that what was
        // reported can be consumed.
        facebook().consumeRequest((String)ShadowJni.last("onFacebookRequest")[0]);
        Launch.idle();
        assertFalse(Graph.hasRequest(m_requestId, "100"));
    }

    @Test
    public void hasPermissionFollowsWhatWasGranted() {
        facebookLogin();
        assertTrue(facebook().hasPermission("public_profile"));
        assertFalse(facebook().hasPermission("user_friends"));
        facebook().requestNewReadPermissions(Collections.singletonList("user_friends"));
        Launch.idle();
        assertTrue(facebook().hasPermission("user_friends"));
    }

    private void gamesLogin() {
        m_renderer.googleGamesAuthLogin();
        Launch.idle();
    }

    private ShadowActivity.IntentForResult showAchievements() {
        m_renderer.showGoogleGamesAchievements();
        Launch.idle();
        // Robolectric gives null here when no activity was started for a result, which
        // reconnectRequiredResultDropsTheClient relies on.
        return shadowOf(m_controller.get()).getNextStartedActivityForResult();
    }

    @Test
    public void gamesLoginReachesJniAndIsLoggedIn() {
        assertTrue(m_renderer.googleGamesIsAvailable());
        gamesLogin();
        assertEquals(1, ShadowJni.calls("onGooglegamesLogin").size());
        assertTrue(m_renderer.googleGamesAuthLoggedIn());
    }

    @Test
    public void laterOnStartSignsInAgainWithoutAsking() {
        gamesLogin();
        // Stopping logs out; restart runs onStart again, which must sign in without asking and
        // report a second login.
        m_controller.stop();
        assertFalse(m_renderer.googleGamesAuthLoggedIn());
        m_controller.restart();
        Launch.idle();
        assertEquals(2, ShadowJni.calls("onGooglegamesLogin").size());
        assertTrue(m_renderer.googleGamesAuthLoggedIn());
    }

    @Test
    public void grantedAchievementIsShownForResult() {
        gamesLogin();
        m_renderer.grantGoogleGamesAchievement("first_win");
        Launch.idle();
        ShadowActivity.IntentForResult shown = showAchievements();
        assertTrue(shown.requestCode > 0);
        assertEquals(Collections.singletonList("first_win"), shown.intent.getStringArrayListExtra("achievements"));
    }

    @Test
    public void reconnectRequiredResultDropsTheClient() {
        gamesLogin();
        ShadowActivity.IntentForResult shown = showAchievements();
        // After this result the client is dropped, so showing achievements starts nothing and
        // gives null.
        shadowOf(m_controller.get()).receiveResult(shown.intent, 10001, null);
        assertFalse(m_renderer.googleGamesAuthLoggedIn());
        assertNull(showAchievements());
    }

    @Test
    public void logoutSignsOutAndNextOnStartDoesNotSignIn() {
        gamesLogin();
        m_renderer.googleGamesAuthLogout();
        Launch.idle();
        assertFalse(m_renderer.googleGamesAuthLoggedIn());
        m_controller.stop();
        m_controller.restart();
        Launch.idle();
        // Still one login: after an explicit logout, onStart does not sign in again.
        assertEquals(1, ShadowJni.calls("onGooglegamesLogin").size());
        assertFalse(m_renderer.googleGamesAuthLoggedIn());
    }
}
