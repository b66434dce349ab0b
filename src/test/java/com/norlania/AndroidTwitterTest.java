/*
 * Drives the Twitter bridge as the engine does, against a local Twitter server. One test logs in
 * through the login activity's WebView, which stores a token in the activity's private
 * preferences. A later bridge instance then posts with that stored token after a confirmation
 * dialog, and logging out clears both the token and the secret. The other test posts with a stored
 * token the server refuses and expects an error dialog built from texts the engine set. Results
 * arrive off the main thread, so waitFor polls the condition while it keeps running the main
 * looper.
 */
package com.norlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.EngineLog;
import com.Nornetia.Android.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.twitter.TwitterServer;

/**
 * AndroidTwitter as the engine drives it, against the Twitter server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidTwitterTest {

    /**
     * Static so that one server serves every test in the run, because its URLs are fixed in
     * twitter4j after the first use.
     */
    private static TwitterServer sServer;

    private ClawActivity mActivity;
    /**
     * The activity's private preferences, where the bridge keeps the token and secret under
     * PREF_KEY_TOKEN and PREF_KEY_SECRET.
     */
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        if (sServer == null) {
            // twitter4j reads these once, when it is first used.
            sServer = new TwitterServer();
            System.setProperty("twitter4j.oauth.requestTokenURL", sServer.url() + "oauth/request_token");
            System.setProperty("twitter4j.oauth.authenticationURL", sServer.url() + "oauth/authenticate");
            System.setProperty("twitter4j.oauth.accessTokenURL", sServer.url() + "oauth/access_token");
            System.setProperty("twitter4j.restBaseURL", sServer.url() + "1.1/");
        }
        mActivity = Game.start().get();
        mPrefs = mActivity.getPreferences(Context.MODE_PRIVATE);
        // Marking here limits later comparisons to the engine calls each test makes.
        EngineLog.mark();
    }

    @Test
    public void logInThenInANewSessionPostAndLogOut() throws Exception {
        AndroidTwitter twitter = new AndroidTwitter();
        twitter.Initialize();
        // LogIn starts the login activity through an intent. Idling lets that start happen, so the
        // intent can then be captured and the activity built from it.
        twitter.LogIn();
        idle();

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        AndroidTwitterActivity login = Robolectric.buildActivity(AndroidTwitterActivity.class, intent).setup().get();
        WebView webView = login.webview;
        // The login URL may be loaded from another thread, so the test waits until the WebView has
        // one.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        long start = System.nanoTime();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // Finishing the login page itself must return within a second, so any network work it
        // triggers must not run on the UI thread.
        assertTrue("the login page's end held the UI thread", System.nanoTime() - start < 1000000000L);
        // The WebView would follow the page's redirect to the callback and report it finished.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the callback URL, can be
        // handed to onPageFinished as the WebView would report them.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page.getHeaderField("Location"));
        waitFor(() -> EngineLog.calls().contains("AndroidTwitter.OnTwitterLogin(true)"));
        assertEquals(Arrays.asList("AndroidTwitter.OnTwitterLogin(true)"), EngineLog.calls());
        // A successful login leaves the access token in the preferences, where the next bridge
        // finds it.
        assertNotNull(mPrefs.getString(AndroidTwitter.PREF_KEY_TOKEN, null));

        // A new session: the engine builds a new bridge, which posts with the stored token.
        EngineLog.mark();
        twitter = new AndroidTwitter();
        twitter.Initialize();
        twitter.SendNotification("I fitted 12 shapes");
        idle();
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Post a Tweet", shadowOf(confirmation).getTitle());
        // The default confirmation message is the default prefix, then ": ", then the tweet text.
        assertEquals("DoodleFit2 is about to post the following tweet: I fitted 12 shapes",
                shadowOf(confirmation).getMessage());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The tweet is only sent after the positive click, and asynchronously, so the test waits
        // until the server has received it.
        waitFor(() -> sServer.tweets().contains("I fitted 12 shapes"));

        twitter.LogOut();
        waitFor(() -> EngineLog.calls().contains("AndroidTwitter.OnTwitterLogout(true)"));
        assertEquals(Arrays.asList("AndroidTwitter.OnTwitterLogin(true)", "AndroidTwitter.OnTwitterLogout(true)"),
                EngineLog.calls());
        assertNull(mPrefs.getString(AndroidTwitter.PREF_KEY_TOKEN, null));
        // Logging out removes both stored values, so a later session would have to log in again.
        assertNull(mPrefs.getString(AndroidTwitter.PREF_KEY_SECRET, null));
    }

    @Test
    public void refusedPostShowsTheErrorDialogWithTheSetTexts() throws Exception {
        // A token stored from an earlier login that the server no longer knows.
        mPrefs.edit().putString(AndroidTwitter.PREF_KEY_TOKEN, "revoked")
                .putString(AndroidTwitter.PREF_KEY_SECRET, "secret").commit();
        AndroidTwitter twitter = new AndroidTwitter();
        twitter.Initialize();
        // The first text becomes the positive button label and the second the negative one, as the
        // error dialog's "Yes" and the confirmation's "No" show.
        twitter.SetButtonText("Yes", "No");
        twitter.SetConfirmationText("Share it?", "You are about to tweet");
        twitter.SetErrorText("Oops", "The tweet was not sent", "Could not log in");
        twitter.SendNotification("Level 3 done");
        idle();

        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Share it?", shadowOf(confirmation).getTitle());
        // The custom prefix and the tweet are joined with ": ", just as the default texts are.
        assertEquals("You are about to tweet: Level 3 done", shadowOf(confirmation).getMessage());
        assertEquals("No", confirmation.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refused post replaces the confirmation with a new dialog, so the test waits for the
        // latest dialog to change.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirmation);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops", shadowOf(error).getTitle());
        // The error dialog shows the post-failure text, the second of the three error texts set,
        // under the custom title.
        assertEquals("The tweet was not sent", shadowOf(error).getMessage());
        assertEquals("Yes", error.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertFalse(sServer.tweets().contains("Level 3 done"));
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 30 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 30 seconds have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            // The short sleep gives the bridge's background threads time to work between looper
            // runs.
            Thread.sleep(10);
        }
    }
}
