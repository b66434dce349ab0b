/*
 * Exercises the static entry points the engine calls on ClawActivity. They open a browser, keep
 * the screen on, launch ads and the offer wall, and credit offer-wall rewards as hints. A separate
 * test checks how the version code is saved in the activity's preferences. Results are read from
 * started intents, the GL view, the ad library, the "DF2" log tag and the engine log.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zenlelor.ads.NMALib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityServicesTest
{
	@Test
	public void engineCallsOpenTheBrowserKeepTheScreenOnAndLaunchAds()
	{
		ClawActivity activity = Game.start().get();

		ClawActivity.OpenWebBrowser("http://example.com/more");
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://example.com/more", browse.getDataString());

		// The flag reaches the GL view through the main looper, so it shows only after idle.
		ClawActivity.NT_SetKeepScreenOn(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Game.glView().getKeepScreenOn());

		ClawActivity.launchAdManager("more_games");
		assertTrue(NMALib.isAnyInterstitialDisplayed());
		// Closing the first interstitial lets the second launch be checked on its own.
		NMALib.onBackPressed();
		ClawActivity.launchAdManager("level_end");
		assertTrue(NMALib.isAnyInterstitialDisplayed());

		ClawActivity.launchOfferWall();
		// With no offer wall configured, the last "DF2" log message is onOfferWallNotConfigured.
		assertEquals("onOfferWallNotConfigured", ShadowLog.getLogsForTag("DF2").get(ShadowLog.getLogsForTag("DF2").size() - 1).msg);
		assertEquals("com.vellafen.DoodleFit2", activity.getAppId());
	}

	@Test
	public void offerWallRewardsReachTheEngineAsWholeHints()
	{
		Game.start();
		EngineLog.mark();

		// Each token request passes the credited reward on as whole hints: 2.9 becomes 2, and 0.5
		// becomes 0 and sends no call.
		NMALib.creditReward(2.9);
		ClawActivity.requestFyberNewTokens();
		NMALib.creditReward(0.5);
		ClawActivity.requestFyberNewTokens();

		assertEquals(Arrays.asList("ClawActivity.nativeAddOfferWallHints(2)"), EngineLog.calls());
	}

	@Test
	public void flurryReportIsSavedForANewVersionCodeOnlyWithANetwork()
	{
		// get without setup runs no lifecycle, so the preferences can be seeded before the game
		// starts.
		Activity activity = Robolectric.buildActivity(ClawActivity.class).get();
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putInt("version_code", 7).commit();
		Game.start();
		// With a network, start replaces the stored 7 with 1. With no active network, the 7 stays.
		assertEquals(1, prefs.getInt("version_code", 0));

		prefs.edit().putInt("version_code", 7).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Game.start();
		assertEquals(7, prefs.getInt("version_code", 0));
	}
}
