package com.zenlelor.nusdk.core;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.net.WebConnectionErrors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.unite.UniteServer;

@RunWith(RobolectricTestRunner.class)
public class NuCoreTest
{
	/** Started before NuCore loads, so that its redirector setting points here. */
	static final UniteServer SERVER = Game.SERVER;

	/** What the SDK told its listener. */
	static class Events implements NuListener
	{
		final List<NuEvent> events = new CopyOnWriteArrayList<NuEvent>();

		public void onError(NuError error)
		{
			events.add(error);
		}

		public void onNotify(NuNotifyEvent event)
		{
			events.add(event);
		}
	}

	static UniteServer.Request last(String service)
	{
		List<UniteServer.Request> requests = SERVER.received(service);
		return requests.get(requests.size() - 1);
	}

	@Test
	public void theGameStartOpensASessionAndTheLifecycleReachesTheSdk()
	{
		int sessions = SERVER.sessions().size();
		ActivityController<ClawActivity> game = Game.start();
		await(() -> SERVER.sessions().size() > sessions && SERVER.sessions().get(sessions).equals(NuCore.getSessionId()));

		Map<String, String> sdr = last("SDR").params;
		assertEquals("com.Nornetia.Android", sdr.get("appID"));
		assertEquals("3", sdr.get("appIDType"));
		assertEquals("2", sdr.get("devIDType"));
		Map<String, String> init = last("Register Event").params;
		assertEquals("UNITE.INIT", init.get("type"));
		assertEquals("42", init.get("values[game_id]"));
		assertEquals("2.2", init.get("values[unite_ver]"));
		assertEquals("1.0", init.get("values[app_ver]"));
		assertEquals(Build.MODEL, init.get("values[model]"));

		assertEquals(SERVER.sessions().get(sessions), NuCore.getSessionId());
		assertEquals(42, NuCore.getGameId());
		assertEquals(SERVER.url() + "api/LiveTuning", NuCore.Servers.getServerUrl("Live Tuning"));
		assertEquals("Close", LocalizedStringManager.getLocalizedString("CLOSE_BUTTON"));
		assertEquals("Not a key", LocalizedStringManager.getLocalizedString("Not a key"));

		assertTrue(NuCore.isInApplication());
		game.pause().stop();
		assertFalse(NuCore.isInApplication());
		game.restart().start().resume();
		assertTrue(NuCore.isInApplication());
		game.pause().stop().destroy();
		assertFalse(NuCore.isInitSuccessfull());
		assertNull(NuCore.getSessionId());
	}

	@Test
	public void anotherGamesInitTellsItsListenerOnTheMainThread()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Events listener = new Events();
		NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, 0, "3.1", Game.INIT_KEY, Config.eMarket.Amazon), activity, listener);
		await(() -> listener.events.size() > 0);

		assertTrue(listener.events.get(0) instanceof CoreEvents.CoreInitSuccess);
		assertEquals("4", last("SDR").params.get("appIDType"));
		assertEquals("3.1", last("Register Event").params.get("values[app_ver]"));
	}

	@Test
	public void withNoNetworkEachInitReportsNetworkUnavailableOnce() throws InterruptedException
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Events listener = new Events();
		NuCore.ConfigInfo config = new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google);
		config.netFailCountToReport = 2;
		for (int init = 1; init <= 2; init++)
		{
			NuCore.init(config, activity, listener);
			Game.awaitSdkInit();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(init, listener.events.size());
			assertTrue(listener.events.get(init - 1) instanceof CoreErrors.NetworkUnavailable);
		}
		assertFalse(NuCore.isInitSuccessfull());
	}

	@Test
	public void aStoppedServerIsReportedWithTheConnectionsOwnMessage() throws IOException
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Events listener = new Events();
		SERVER.stop();
		try
		{
			NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google), activity, listener);
			await(() -> listener.events.size() > 0);
		}
		finally
		{
			SERVER.restart();
		}
		Game.awaitSdkInit();

		NuError error = (NuError) listener.events.get(0);
		assertTrue(error instanceof WebConnectionErrors.ReceivingResponseError);
		assertTrue(error.getDetails(), error.getDetails().contains("Connection refused"));
	}

	@Test
	public void invokeStaticMethodCallsByNameAndReportsWhatItCannotFind()
	{
		Events listener = new Events();
		NuCore.registerListener(listener);

		assertEquals(42, NuCore.invokeStaticMethodInt("java.lang.Integer", "parseInt", new Class<?>[] { String.class }, new Object[] { "42" }));
		assertEquals(Build.VERSION.RELEASE, NuCore.invokeStaticMethodString("com.zenlelor.util.Utils", "getOSVersion"));
		NuCore.invokeStaticMethodVoid("java.lang.System", "gc");
		assertEquals(0, listener.events.size());

		assertEquals(Integer.MIN_VALUE, NuCore.invokeStaticMethodInt("com.zenlelor.util.Utils", "noSuchMethod"));
		assertNull(NuCore.invokeStaticMethodString("no.such.Class", "getOSVersion"));
		assertEquals(2, listener.events.size());
		assertTrue(((CoreErrors.InternalException) listener.events.get(1)).e instanceof ClassNotFoundException);
	}
}
