/*
 * Robolectric tests that start the game activity through Game.start and then call
 * ClawActivityCommon's static services. They check the results on Robolectric's shadow objects:
 * the accounts, the started intents, the vibrator, the wake lock and the orientation. Engine calls
 * are checked through EngineLog. One further test drives ClawVideoView on its own.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityCommonTest
{
	@Test
	public void accountsGiveNamesBeforeTheirAt()
	{
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// The accounts are added before Game.start, one with an at sign and one without.
		shadowOf(accounts).addAccount(new Account("jane.doe@gmail.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("bob", "com.google"));
		Game.start();

		assertEquals(2, ClawActivityCommon.GetUserAccountsCount());
		// The part before the at sign is kept, and a name with no at sign comes back whole.
		assertEquals("jane.doe", ClawActivityCommon.GetUserAccount(0));
		assertEquals("bob", ClawActivityCommon.GetUserAccount(1));
		// An index past the last account gives null, not an exception.
		assertNull(ClawActivityCommon.GetUserAccount(2));
	}

	@Test
	public void servicesDriveTheBrowserVibratorWakeLockOrientationAndLocale()
	{
		Activity activity = Game.start().get();

		ClawActivityCommon.OpenWebBrowser("http://example.com/");
		assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		ClawActivityCommon.StartVibra(150);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(150, shadowOf(vibrator).getMilliseconds());
		ClawActivityCommon.StopVibra();
		assertFalse(shadowOf(vibrator).isVibrating());

		// The wake lock is fetched before any of the calls below, so it already exists once the
		// game has started.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		ClawActivityCommon.PreventDimming(true);
		// The lock is held only while both PreventDimming and EnableWakeLock are on. Dimming
		// prevented alone does not hold it, and switching dimming back on releases it even though
		// the wake lock is still enabled.
		assertFalse(wakeLock.isHeld());
		ClawActivityCommon.EnableWakeLock(true);
		assertTrue(wakeLock.isHeld());
		ClawActivityCommon.PreventDimming(false);
		assertFalse(wakeLock.isHeld());
		ClawActivityCommon.EnableWakeLock(true);
		assertFalse(wakeLock.isHeld());
		ClawActivityCommon.PreventDimming(true);
		assertTrue(wakeLock.isHeld());

		ClawActivityCommon.SetOrientation(1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		// Only the last call, with 3, is checked; what 2 does is not asserted.
		ClawActivityCommon.SetOrientation(2);
		ClawActivityCommon.SetOrientation(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		Locale.setDefault(Locale.CANADA_FRENCH);
		assertEquals("fr", ClawActivityCommon.GetLanguageCode());
		assertEquals("CA", ClawActivityCommon.GetCountryCode());
	}

	@Test
	public void assetDescriptorsReachTheEngine()
	{
		Game.start();
		// The mark is set after start, so the first entry in EngineLog.calls is the native call
		// that FillAndroidFD makes.
		EngineLog.mark();

		assertTrue(ClawActivityCommon.FillAndroidFD("data.bin"));

		String call = EngineLog.calls().get(0);
		// The offset may be any run of digits, but the last argument must be exactly 17.
		assertTrue(call, call.matches("ClawActivityCommon.nativeFillAndroidFD\\(java.io.FileDescriptor, \\d+, 17\\)"));
	}

	@Test
	public void aMissingAssetIsNotFound()
	{
		Game.start();
		EngineLog.mark();

		assertFalse(ClawActivityCommon.FillAndroidFD("missing.bin"));
		// A missing asset returns false before any native call is logged.
		assertEquals(0, EngineLog.calls().size());
	}

	@Test
	public void activityResultsReachTheListenersStillRegistered()
	{
		ClawActivity activity = Game.start().get();
		final List<Integer> results = new ArrayList<Integer>();
		ClawActivityListener listener = new ClawActivityListener()
		{
			public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				results.add(requestCode);
			}
		};

		ClawActivityCommon.AddListener(listener);
		// Result 5 arrives while the listener is registered. Result 6 arrives after removal, so
		// the list ends as [5].
		activity.onActivityResult(5, Activity.RESULT_OK, null);
		ClawActivityCommon.RemoveListener(listener);
		activity.onActivityResult(6, Activity.RESULT_OK, null);

		assertEquals(List.of(5), results);
	}

	@Test
	public void moviesPlayOneAtATimeUntilTheVideoViewResult()
	{
		// External storage is mounted first so that the external-directory case has a directory to
		// use.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ClawActivity activity = Game.start().get();
		String[] expected = { "android.resource://com.vellafen.DoodleFit2/0", "file:///" + ClawActivityCommon.mFilesDir + "/intro.mp4",
				"file:///" + ClawActivityCommon.mExternalDir + "/intro.mp4" };

		for (int dirtype = 0; dirtype < 3; dirtype++)
		{
			assertTrue(ClawActivityCommon.PlayMovie("intro.mp4", dirtype));
			Intent movie = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(ClawVideoView.class.getName(), movie.getComponent().getClassName());
			assertEquals(expected[dirtype], movie.getDataString());
			// While a movie is playing, a second PlayMovie is refused.
			assertFalse(ClawActivityCommon.PlayMovie("other.mp4", 1));
			assertTrue(ClawActivityCommon.IsMoviePlaying());

			// A cancelled result from the video screen ends the movie, so the next pass through
			// the loop starts fresh.
			shadowOf(activity).receiveResult(movie, Activity.RESULT_CANCELED, null);
			assertFalse(ClawActivityCommon.IsMoviePlaying());
		}
	}

	@Test
	public void theVideoViewPlaysItsUriAndFinishesWhenTheMovieEnds()
	{
		ClawVideoView screen = Robolectric.buildActivity(ClawVideoView.class, new Intent(Intent.ACTION_RUN, Uri.parse("file:///intro.mp4")))
				.setup().get();
		// The VideoView is the only view the screen sets as content, so it is the first child of
		// the content frame.
		VideoView video = (VideoView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);

		assertEquals("file:///intro.mp4", shadowOf(video).getVideoURIString());
		// Firing the completion listener by hand stands in for the movie ending, and the screen
		// must then be finishing.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(screen.isFinishing());
	}
}
