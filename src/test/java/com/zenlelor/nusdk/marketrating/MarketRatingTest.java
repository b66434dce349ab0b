/*
 * Drives MarketRating on an initialised NuCore and restarts its singleton to check the rating
 * state that is kept between runs. game() sets the installer, calls NuCore.init and runs the main
 * looper until CoreInitSuccess arrives. newRun() then drops the singleton, so getInstance() builds
 * a fresh one from what was saved. The first test follows the prompt through Later, a vetoing
 * callback and Yes. The second follows No, the stores that are refused and an explicit Amazon
 * market.
 */
package com.zenlelor.nusdk.marketrating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuEvent;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.unite.UniteServer;

@RunWith(RobolectricTestRunner.class)
public class MarketRatingTest
{
	/**
	 * Reading Game.SERVER when this class loads runs Game's static setup before any test calls
	 * NuCore.init.
	 */
	static final UniteServer SERVER = Game.SERVER;

	/**
	 * Copy-on-write, so the wait loop in game() can stream the list while the listener is still
	 * adding to it.
	 */
	final List<NuEvent> events = new CopyOnWriteArrayList<NuEvent>();
	Activity activity;

	/** The game ends: the SDK is left as a new process finds it. */
	@After
	public void gameEnds()
	{
		NuCore.onDestroy(null);
	}

	/** A game installed from this store, its NuCore initialised against the stand-in. */
	void game(String installer)
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installer);
		NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google), activity, new NuListener()
		{
			public void onError(NuError error)
			{
				events.add(error);
			}

			public void onNotify(NuNotifyEvent event)
			{
				events.add(event);
			}
		});
		// Waits up to 20 s, idling the main looper on each pass so that NuCore's posted work runs;
		// it fails with "timed out" if CoreInitSuccess never comes.
		long end = System.currentTimeMillis() + 20000;
		while (events.stream().noneMatch(e -> e instanceof CoreEvents.CoreInitSuccess))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Init events are dropped, so each test's checks see only its own errors and
		// notifications.
		events.clear();
		newRun();
	}

	/** The game starts again: the rating state is what was kept. */
	static MarketRating newRun()
	{
		// Without this, getInstance() would return the same object and prove nothing about the
		// saved state; resetting the dialog shadow makes getLatestAlertDialog() null until a new
		// prompt is shown.
		ReflectionHelpers.setStaticField(MarketRating.class, "instance", null);
		ShadowAlertDialog.reset();
		return MarketRating.getInstance();
	}

	/** The prompt's button, pressed. */
	static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the click handler posted, such as starting the store activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eventsBringThePromptAndYesOpensTheDetectedStore()
	{
		game("com.google.android.feedback");
		MarketRating rating = MarketRating.getInstance();
		MarketRating.PromptInfo info = new MarketRating.PromptInfo();
		info.title = "Enjoying the game?";
		info.messageText = "Rate it!";
		info.showButtonLater = true;
		rating.setPromptInfo(info);

		// With the default count to prompt, the first two increments return null and show nothing;
		// the third shows the prompt and still returns null.
		assertNull(rating.incrementEventCount(activity));
		assertNull(rating.incrementEventCount(activity));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(rating.incrementEventCount(activity));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Enjoying the game?", shadowOf(prompt).getTitle());
		assertEquals("Rate it!", shadowOf(prompt).getMessage());
		assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText());

		// Later sets the count back to 0, so three more events are needed before the next prompt.
		press(DialogInterface.BUTTON_NEUTRAL); // Later: counting starts again
		assertEquals(0, rating.getEventCount());
		rating.incrementEventCount(activity);
		// The increments on 118, 120 and 121 bring the count from 0 to 3, but the callback returns
		// false, so no new dialog appears and the latest one is still the old, dismissed prompt.
		rating.setMarketRatingPromptCallback(() -> false);
		rating.incrementEventCount(activity);
		rating.incrementEventCount(activity);
		assertTrue(!prompt.isShowing() && ShadowAlertDialog.getLatestAlertDialog() == prompt); // vetoed
		rating.setMarketRatingPromptCallback(() -> true);
		// The count is now 4, past the 3 needed, so the call returns
		// EventCountExceedsCountToPrompt; the press below acts on the latest dialog.
		assertTrue(rating.incrementEventCount(activity) instanceof MarketRatingErrors.EventCountExceedsCountToPrompt);

		press(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		// A fresh instance still reports the game as rated, so Yes was saved. After that an
		// increment returns AlreadyRated and shows no prompt.
		assertTrue(newRun().getWasRated());
		assertTrue(MarketRating.getInstance().incrementEventCount(activity) instanceof MarketRatingErrors.AlreadyRated);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noStopsThePromptsAndOnlyTheSupportedStoresOpen()
	{
		game("com.example.otherstore");
		MarketRating rating = MarketRating.getInstance();
		// A count to prompt of 1 makes the first increment show the prompt.
		rating.setEventCountToPrompt(1);
		rating.incrementEventCount(activity);
		press(DialogInterface.BUTTON_NEGATIVE);
		rating = newRun();
		// No is kept across the restart: the increment returns UserChoseNotToRate and shows no
		// dialog.
		assertTrue(rating.incrementEventCount(activity) instanceof MarketRatingErrors.UserChoseNotToRate);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		events.clear();
		// With an unknown installer the error is both returned and passed to the listener. events
		// was cleared first, so it is the first entry.
		assertTrue(rating.sendToMarket(activity) instanceof MarketRatingErrors.InvalidMarket);
		assertTrue(events.get(0) instanceof MarketRatingErrors.InvalidMarket);
		// Tmobile and Nook are refused with NotImplemented, and none of the three calls starts an
		// activity.
		assertTrue(rating.sendToMarket(activity, Config.eMarket.Tmobile) instanceof MarketRatingErrors.NotImplemented);
		assertTrue(rating.sendToMarket(activity, Config.eMarket.Nook) instanceof MarketRatingErrors.NotImplemented);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// init sets both the package and the market, so the Amazon link carries com.vellafen.other
		// in its p= parameter instead of the game's own package.
		rating.init("com.vellafen.other", Config.eMarket.Amazon);
		assertNull(rating.sendToMarket(activity));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.vellafen.other", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
