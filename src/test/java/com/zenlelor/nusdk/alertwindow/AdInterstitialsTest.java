/*
 * Runs interstitial ads as a game calls them. The test is both the NuCore listener and the
 * interstitial callback, and records SDK events by simple class name, plus the list and download
 * outcomes, in told. It checks that ads cannot be updated before init, that after init two Alert
 * Window lists are fetched and one is saved to a file, and that loadAds restores them once the
 * static maps are cleared. It also checks that per-ad priority picks the AdMob ad or the featured
 * app, and that a download with no network fails, comparing the interstitial events the server
 * recorded.
 */
package com.zenlelor.nusdk.alertwindow;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.unite.UniteServer;

/** Interstitials called as a game calls the SDK, which tells this test what it tells a game. */
@RunWith(RobolectricTestRunner.class)
public class AdInterstitialsTest implements NuListener, AdInterstitials.InterstitialCallBack
{
	static final UniteServer SERVER = Game.SERVER;

	/**
	 * Written from SDK threads while await polls it on the test thread.
	 */
	final List<String> told = new CopyOnWriteArrayList<String>();
	Activity activity;

	public void onError(NuError error)
	{
		told.add(error.getClass().getSimpleName());
	}

	public void onNotify(NuNotifyEvent event)
	{
		told.add(event.getClass().getSimpleName());
	}

	public void onAdListPopulated(boolean ok)
	{
		told.add("listed " + ok);
	}

	public void onAdDownload(boolean ok)
	{
		told.add("downloaded " + ok);
	}

	String last()
	{
		return told.get(told.size() - 1);
	}

	/** Asks for an ad, shows it once it has come and closes it; the title of what showed. */
	String show(int adID)
	{
		told.clear();
		AdInterstitials.getAd(adID);
		// The download finishes asynchronously, and showAd is only called once it has.
		await(() -> told.contains("downloaded true"));
		AdInterstitials.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog ad = ShadowDialog.getLatestDialog();
		ad.dismiss();
		// Resuming NuCore after dismissing the ad mirrors the game coming back to the front.
		NuCore.onResume(activity, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's title tells which ad showed: the AdMob unit or the featured app.
		return String.valueOf(shadowOf(ad).getTitle());
	}

	/** The interstitial events the server recorded. */
	static List<String> events()
	{
		List<String> events = new ArrayList<String>();
		for (UniteServer.Request request : SERVER.received("Register Event"))
		{
			// Only the interstitial events are kept, in the order the server received them.
			if (request.params.get("type").startsWith("INTERSTITIAL."))
			{
				events.add(request.params.get("type"));
			}
		}
		return events;
	}

	@Test
	public void listsComeFromTheServerAndAdsShowByPriorityWithFallback() throws Exception
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google), activity, this);
		await(() -> told.contains("CoreInitSuccess"));
		AdInterstitials.updateAds();
		// Before AdInterstitials.init, updating the ads reports an Initialize error.
		assertEquals("Initialize", last());

		AdInterstitials.init(activity, this, true);
		// Requests made earlier are counted, so that only the two new list fetches are waited for.
		int asked = SERVER.received("Alert Window").size();
		AdInterstitials.updateAds();
		// The lists are fetched while the main thread goes on: its looper is not run meanwhile.
		long end = System.currentTimeMillis() + 20000;
		// Yielding rather than idling keeps the main looper stopped while the lists are fetched.
		while (SERVER.received("Alert Window").size() < asked + 2 && System.currentTimeMillis() < end)
		{
			Thread.yield();
		}
		List<UniteServer.Request> lists = SERVER.received("Alert Window");
		assertEquals(asked + 2, lists.size());
		await(() -> told.contains("listed true"));
		// The type 5 list is fetched before the type 4 list.
		assertEquals("5", lists.get(lists.size() - 2).params.get("type"));
		assertEquals("4", lists.get(lists.size() - 1).params.get("type"));
		String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "InterstitialSave.dat").toPath()));
		// The saved file holds the type 4 list as compact JSON.
		assertEquals(new JSONArray(new String(Files.readAllBytes(new File("src/test/resources/unite/interstitials/4.json").toPath()))).toString(), saved);

		// A restart: the lists are empty (a process's static state) until loadAds reads them back.
		for (String name : new String[] { "m_ads", "m_featApp" })
		{
			Field field = AdInterstitials.class.getDeclaredField(name);
			field.setAccessible(true);
			((Map<?, ?>) field.get(null)).clear();
		}
		AdInterstitials.getAd(91);
		// With both maps empty, asking for ad 91 reports that no ad source was provided.
		assertEquals("NoAdSourceProvided", last());
		AdInterstitials.loadAds();

		// At its default priority, ad 91 shows the AdMob ad.
		assertEquals("Ad ca-app-pub-4242/91", show(91));
		AdInterstitials.setPriority(91, AdInterstitials.AdPriority.TJ_First);
		// With TJ_First, ad 91 shows the featured app, and ad 92 does too without a priority being
		// set.
		assertEquals("Featured app", show(91));
		assertEquals("Featured app", show(92));
		AdInterstitials.setPriority(93, AdInterstitials.AdPriority.TJ_First);
		// Ad 93 still shows its AdMob ad even with TJ_First.
		assertEquals("Ad ca-app-pub-4242/93", show(93));

		AdInterstitials.setPriority(91, AdInterstitials.AdPriority.AdMob_First);
		// With AdMob first and no active network, the download fails.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AdInterstitials.getAd(91);
		// The test waits for the failure and for all seven interstitial events to reach the
		// server.
		await(() -> told.contains("downloaded false") && events().size() == 7);
		assertEquals(Arrays.asList("INTERSTITIAL.LOADED", "INTERSTITIAL.SHOWN", "INTERSTITIAL.SHOWN", "INTERSTITIAL.SHOWN",
				"INTERSTITIAL.LOADED", "INTERSTITIAL.SHOWN", "INTERSTITIAL.FAILED"), events());
	}
}
