/*
 * Exercises the web shop against the Unite server shared through Game.SERVER. It covers the token
 * grant and wallet, the purchase manifest and receipts, queueing of a request while another HTTP
 * request runs, argument checks in init, the shop WebView waiting for the SDK, and the page's
 * JavaScript bridge and BACK key. game() builds an activity with a device id, initialises NuCore,
 * waits for CoreInitSuccess and then sets up the shop with the salt the server also uses. SDK
 * errors and notifications are collected in events, and each test ends by destroying NuCore so the
 * next one starts uninitialised.
 */
package com.zenlelor.nusdk.WebShop;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreEvents;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuEvent;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.unite.UniteServer;

@RunWith(RobolectricTestRunner.class)
public class WebShopTest
{
	static final UniteServer SERVER = Game.SERVER;
	/**
	 * The shop and the server sign with this salt; requests signed with any other salt are
	 * refused.
	 */
	static final String SALT = "s4lt";

	/**
	 * Filled by the listener, possibly from SDK threads, while the test thread reads it.
	 */
	final List<NuEvent> events = new CopyOnWriteArrayList<NuEvent>();

	/** The game ends: the SDK is left as a new process finds it. */
	@After
	public void gameEnds()
	{
		NuCore.onDestroy(null);
	}

	/** A game on a device with this id, its NuCore initialised against the stand-in and its shop set up. */
	Activity game(String deviceId)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The server keys purchases by this device id, which is why addPurchase is given the same
		// id.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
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
		await(() -> events.stream().anyMatch(e -> e instanceof CoreEvents.CoreInitSuccess));
		// Cleared so that only events raised after the shop is set up are counted.
		events.clear();
		SERVER.setShopSalt(SALT);
		WebShop.getInstance().init(activity, SALT, 7, "TOKINIT", "TOKDEC");
		return activity;
	}

	@Test
	public void walletManifestAndReceiptsFollowTheShop() throws Exception
	{
		game("IMEI-26");
		assertFalse(TokenRequest.isTokenInitDone());
		// On the first run the grant is not yet marked done; the init request grants 100, and
		// reading the balance also updates the wallet.
		TokenRequest.sendTokenInitRequest(100);
		assertEquals(100, TokenRequest.sendTokenBalanceRequest().balance);
		assertEquals(100, WebShop.Wallet.getTokens());
		assertTrue(TokenRequest.isTokenInitDone());

		game("IMEI-26"); // the next run: the grant is not given twice
		assertTrue(TokenRequest.isTokenInitDone());
		TokenRequest.sendTokenInitRequest(100);
		assertEquals(100, TokenRequest.sendTokenBalanceRequest().balance);
		// Spending 30 of 100 leaves 70. Asking to spend 500, more than is held, leaves the wallet
		// at 70.
		WebShop.Wallet.decrementTokens(30);
		assertEquals(70, WebShop.Wallet.getTokens());
		WebShop.Wallet.decrementTokens(500);
		assertEquals(70, WebShop.Wallet.getTokens());

		SERVER.addPurchase("IMEI-26", 11, "R-N");
		SERVER.addPurchase("IMEI-26", 21, "R-T");
		SERVER.addPurchase("IMEI-26", 31, "R-C");
		// Of the three purchases, 11 is listed as owned and 31 as a consumable with its receipt.
		// 21 is in neither list, but the wallet rises from 70 to 120, so its 50 tokens were
		// credited.
		assertTrue(WebShop.getInstance().getPurchaseManifest(SALT, null).result);
		ArrayList<Integer> owned = new ArrayList<Integer>();
		WebShop.getInstance().fillListWithNonConsumables(owned);
		ArrayList<WebShop.ConsumableManifest> consumables = new ArrayList<WebShop.ConsumableManifest>();
		WebShop.getInstance().fillListWithConsumables(consumables);
		assertEquals("[11]", owned.toString());
		assertEquals("[31;R-C]", consumables.toString());
		assertEquals(120, WebShop.Wallet.getTokens());

		SERVER.addPurchase("IMEI-26", 31, "R-C2");
		WebShop.WebResponse first = WebShop.getInstance().procReceipt("R-C2", SALT);
		// The same receipt processed twice succeeds the first time and is refused as a duplicate
		// the second time.
		WebShop.WebResponse again = WebShop.getInstance().procReceipt("R-C2", SALT);
		assertTrue(first.result && !first.duplicate);
		assertTrue(!again.result && again.duplicate);
		assertFalse(WebShop.getInstance().procReceipt("R-NONE", SALT).result);
		// Neither the refused duplicate nor the unknown receipt raised an SDK error event.
		assertEquals(0, events.size());
	}

	@Test
	public void aRequestWhileAnotherRunsIsQueuedAndWrongArgumentsAreReported() throws Exception
	{
		game("IMEI-26Q");
		SERVER.addPurchase("IMEI-26Q", 31, "R-Q");
		// This socket accepts connections but never answers, so a request to it stays in flight.
		ServerSocket silent = new ServerSocket(0);
		Thread running = new Thread(() -> WebShop.getInstance().sendHTTPRequest("http://127.0.0.1:" + silent.getLocalPort() + "/", 15f));
		running.start();
		// Accepting here makes sure the first request is connected before the second is tried.
		Socket held = silent.accept();
		// The second request fails at once with an HttpRequestError and is kept in the queue.
		assertFalse(WebShop.getInstance().procReceipt("R-Q", SALT).result);
		assertTrue(((WebShopErrors.HttpRequestError) events.get(0)).getDetails().startsWith("Previous HTTP Request is still sending"));
		// Closing both ends finishes the held request, so its thread can be joined.
		silent.close();
		held.close();
		running.join();
		// Replaying the queue sends the held receipt request, which now succeeds. A second call
		// finds the queue empty and returns null.
		JSONArray replayed = WebShop.getInstance().processQueuedRequest();
		assertTrue(replayed.getJSONObject(0).getBoolean("result"));
		assertNull(WebShop.getInstance().processQueuedRequest());

		// two requests the shop refuses (a wrong sig) give their connections back: the next, rightly signed, is answered
		SERVER.addPurchase("IMEI-26Q", 31, "R-Q2");
		assertFalse(WebShop.getInstance().procReceipt("R-Q2", "wrong").result);
		assertFalse(WebShop.getInstance().procReceipt("R-Q2", "wrong").result);
		// Runs on its own thread with a 20 second limit, so connections held by the refused
		// requests fail the test instead of hanging it.
		FutureTask<WebShop.WebResponse> signed = new FutureTask<WebShop.WebResponse>(() -> WebShop.getInstance().procReceipt("R-Q2", SALT));
		new Thread(signed).start();
		assertTrue(signed.get(20, TimeUnit.SECONDS).result);

		events.clear();
		WebShop.getInstance().init(null, "", -1, null, "");
		// The null and empty strings and the -1 each give an InitializeFailed event, five in all.
		assertEquals(5, events.size());
		for (NuEvent event : events)
			assertTrue(event instanceof WebShopErrors.InitializeFailed);
	}

	@Test
	public void theShopAskedForBeforeTheSdkIsReadyLoadsOnceItIs() throws Exception
	{
		NuCore.onDestroy(null); // a new process: NuCore not initialised yet
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebShopView shop = new WebShopView();
		shop.init(activity, null, SALT);
		shop.show();
		shadowOf(Looper.getMainLooper()).idle();
		// Without an initialised NuCore the shown shop loads no URL.
		assertNull(shadowOf(shop.m_shopView).getLastLoadedUrl());

		game("IMEI-26W");
		// Once the game initialises the SDK, a second of looper time lets the waiting shop load
		// its page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String url = shadowOf(shop.m_shopView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(SERVER.url() + "api/WebShop?"));
	}

	/** A call from the page's script: the WebView lets it reach only methods marked for JavaScript. */
	static void js(Object bridge, String method) throws Exception
	{
		// getMethod finds only public methods, and the annotation is required because the WebView
		// exposes only marked methods to scripts.
		assertNotNull(method + " is not reachable from the page", bridge.getClass().getMethod(method).getAnnotation(JavascriptInterface.class));
		bridge.getClass().getMethod(method).invoke(bridge);
	}

	@Test
	public void theShopPageShowsOverTheGameAndItsBridgeAndBackClose() throws Exception
	{
		Activity activity = game("IMEI-26V");
		// Single-element arrays let the anonymous callbacks count their calls.
		int[] closed = new int[1], purchased = new int[1];
		WebShopView shop = new WebShopView();
		shop.init(activity, new WebShopView.ShopCallBack()
		{
			public void onClose()
			{
				closed[0]++;
			}

			public void onPurchase()
			{
				purchased[0]++;
			}
		}, SALT);
		shop.show();
		shadowOf(Looper.getMainLooper()).idle();

		// The shop view is added to the activity's content view, so it shows over the game.
		assertEquals(activity.findViewById(android.R.id.content), shop.m_shopView.getParent());
		assertEquals(View.VISIBLE, shop.m_shopView.getVisibility());
		String url = shadowOf(shop.m_shopView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(SERVER.url() + "api/WebShop?"));
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		try (InputStream in = page.getInputStream())
		{
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The served page calls both bridge methods, under the interface name "Android".
			assertTrue(html, html.contains("Android.purchaseCarrier()") && html.contains("Android.closeWebView()"));
		}

		Object bridge = shadowOf(shop.m_shopView).getJavascriptInterface("Android");
		js(bridge, "purchaseCarrier");
		js(bridge, "closeWebView");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, purchased[0]);
		assertEquals(1, closed[0]);
		// Closing hides the view rather than removing it, so show can bring it back.
		assertEquals(View.INVISIBLE, shop.m_shopView.getVisibility());

		shop.show();
		shadowOf(Looper.getMainLooper()).idle();
		// BACK as the WebView hands a key to its listener (Robolectric's WebView has no engine to do it): down, then up
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(shop.m_shopView, "mListenerInfo"), "mOnKeyListener");
		keys.onKey(shop.m_shopView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		keys.onKey(shop.m_shopView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// BACK counts as a second close and hides the view again.
		assertEquals(2, closed[0]);
		assertEquals(View.INVISIBLE, shop.m_shopView.getVisibility());
	}
}
