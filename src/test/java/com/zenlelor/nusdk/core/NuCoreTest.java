/*
 * Drives the SDK core, its WebConnection and CrypterSession under Robolectric against the shared
 * UniteServer held by Game, checking what reaches the server and what the listener hears. Most
 * tests build a bare Activity, call NuCore.init with a ConfigInfo, wait with Game.awaitSdkInit or
 * await, and drain the main looper before reading the Events list. Tests that change the server's
 * behaviour with stop or answer undo it in a finally block, because SERVER is static and every
 * later test in the process uses it. The helper last reads the newest request a service received,
 * so assertions see the request the current test caused.
 */
package com.zenlelor.nusdk.core;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertArrayEquals;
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
import com.zenlelor.util.net.CrypterSession;
import com.zenlelor.util.net.WebConnection;
import com.zenlelor.util.net.WebConnectionErrors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
		/**
		 * Added to from SDK threads while the test's await polls its size, so a copy-on-write list
		 * is used: reads never hit a ConcurrentModificationException.
		 */
		final List<NuEvent> events = new CopyOnWriteArrayList<NuEvent>();

		/**
		 * Errors and notifications go into one list, so a test can assert their relative order by
		 * index.
		 */
		public void onError(NuError error)
		{
			events.add(error);
		}

		public void onNotify(NuNotifyEvent event)
		{
			events.add(event);
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when the service has received nothing yet, so callers first
	 * wait for the request they caused.
	 */
	static UniteServer.Request last(String service)
	{
		List<UniteServer.Request> requests = SERVER.received(service);
		return requests.get(requests.size() - 1);
	}

	@Test
	public void theGameStartOpensASessionAndTheLifecycleReachesTheSdk()
	{
		// The count is taken first so the await below waits for a session opened by this start,
		// not one left by an earlier test, and also requires NuCore to hold that newest session.
		int sessions = SERVER.sessions().size();
		ActivityController<ClawActivity> game = Game.start();
		await(() -> SERVER.sessions().size() > sessions && SERVER.sessions().get(sessions).equals(NuCore.getSessionId()));

		// SDR parameters describe the app and device; the appIDType asserted here is compared with
		// the other test's Amazon init below.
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
		// The Live Tuning address is built from the server's own URL, so the server list NuCore
		// uses came from this server's reply.
		assertEquals(SERVER.url() + "api/LiveTuning", NuCore.Servers.getServerUrl("Live Tuning"));
		assertEquals("Close", LocalizedStringManager.getLocalizedString("CLOSE_BUTTON"));
		// A key with no localized entry comes back unchanged.
		assertEquals("Not a key", LocalizedStringManager.getLocalizedString("Not a key"));

		// Pausing and stopping the activity clears isInApplication, restarting and resuming sets
		// it again, and destroying it ends init and drops the session id.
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
		// Uses the Amazon market and app version 3.1, so the SDR and UNITE.INIT requests differ
		// from the game's own start: appIDType becomes 4 where that start sent 3.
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
		// A null active network makes the device look offline to the SDK.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Events listener = new Events();
		NuCore.ConfigInfo config = new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google);
		// With the report threshold at 2, each of the two inits below must still produce exactly
		// one NetworkUnavailable: after init n the list holds n events, the newest being that
		// error.
		config.netFailCountToReport = 2;
		for (int init = 1; init <= 2; init++)
		{
			NuCore.init(config, activity, listener);
			Game.awaitSdkInit();
			// Callbacks queued on the main looper only reach the listener once it is drained.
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
		// The server is restarted in finally even if the await times out, since later tests rely
		// on it.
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
		// Waiting for the init thread here keeps it from running into the next test.
		Game.awaitSdkInit();

		NuError error = (NuError) listener.events.get(0);
		assertTrue(error instanceof WebConnectionErrors.ReceivingResponseError);
		// The socket's own failure text is carried into the error details.
		assertTrue(error.getDetails(), error.getDetails().contains("Connection refused"));
	}

	@Test
	public void invokeStaticMethodCallsByNameAndReportsWhatItCannotFind()
	{
		Events listener = new Events();
		// Registering a listener without an init is enough for the reflection helpers to report
		// their failures.
		NuCore.registerListener(listener);

		// Each helper loads the class by name and calls the static method reflectively; on success
		// nothing is reported.
		assertEquals(42, NuCore.invokeStaticMethodInt("java.lang.Integer", "parseInt", new Class<?>[] { String.class }, new Object[] { "42" }));
		assertEquals(Build.VERSION.RELEASE, NuCore.invokeStaticMethodString("com.zenlelor.util.Utils", "getOSVersion"));
		NuCore.invokeStaticMethodVoid("java.lang.System", "gc");
		assertEquals(0, listener.events.size());

		// A missing method yields Integer.MIN_VALUE and a missing class yields null, each reported
		// once, so two events follow; the second wraps the ClassNotFoundException.
		assertEquals(Integer.MIN_VALUE, NuCore.invokeStaticMethodInt("com.zenlelor.util.Utils", "noSuchMethod"));
		assertNull(NuCore.invokeStaticMethodString("no.such.Class", "getOSVersion"));
		assertEquals(2, listener.events.size());
		assertTrue(((CoreErrors.InternalException) listener.events.get(1)).e instanceof ClassNotFoundException);
	}

	@Test
	public void anUnreadableRedirectorReplyEndsInitWithAnError()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Events listener = new Events();
		int inits = SERVER.received("Register Event").size();
		// The SDR reply holds only game_id; answer with null restores the server's normal reply.
		SERVER.answer("SDR", "{\"game_id\":42}");
		try
		{
			NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google), activity, listener);
			Game.awaitSdkInit();
		}
		finally
		{
			SERVER.answer("SDR", null);
		}
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, listener.events.size());
		assertTrue(listener.events.get(0) instanceof CoreErrors.Initialize);
		// The Register Event count is unchanged, so init stopped before sending UNITE.INIT.
		assertEquals(inits, SERVER.received("Register Event").size());
	}

	@Test
	public void aServerThatDropsUniteInitIsAskedAgainAfterAPauseUpToTheLimit()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Events listener = new Events();
		NuCore.ConfigInfo config = new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google);
		config.netFailCountToReport = 2;
		// An empty reply to Register Event makes UNITE.INIT fail; null restores the normal reply.
		SERVER.answer("Register Event", "");
		try
		{
			NuCore.init(config, activity, listener);
			Game.awaitSdkInit();
		}
		finally
		{
			SERVER.answer("Register Event", null);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Three events: the first is not checked here, then the receiving-response error, then
		// NetworkUnavailable once the retry limit of 2 is reached.
		assertEquals(3, listener.events.size());
		assertTrue(listener.events.get(1) instanceof WebConnectionErrors.ReceivingResponseError);
		assertTrue(listener.events.get(2) instanceof CoreErrors.NetworkUnavailable);
	}

	@Test
	public void anInitWhileAnotherWaitsForTheNetworkEndsToo()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Events listener = new Events();
		NuCore.ConfigInfo config = new NuCore.ConfigInfo(ClawActivity.class, 0, "1.0", Game.INIT_KEY, Config.eMarket.Google);
		config.netFailCountToReport = 2;
		// A second init while the first is still waiting for a network must also finish; both
		// together give two events, the second being NetworkUnavailable.
		NuCore.init(config, activity, listener);
		NuCore.init(config, activity, listener);
		Game.awaitSdkInit();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, listener.events.size());
		assertTrue(listener.events.get(1) instanceof CoreErrors.NetworkUnavailable);
	}

	@Test
	public void anEncryptedRequestWithNoQueryReachesItsServiceAndCallsBack()
	{
		WebConnection connection = new WebConnection();
		connection.enableEncryption(true);
		connection.setEncryptionKey(Game.INIT_KEY);
		List<Integer> results = new CopyOnWriteArrayList<Integer>();
		int events = SERVER.received("Register Event").size();
		// The URL has no query string; the callback's result is collected to prove the request
		// completed and reached RegisterEvent on the server.
		connection.sendRequest(SERVER.url() + "api/RegisterEvent", results::add);
		await(() -> results.size() > 0);
		// stopConnection ends the connection's thread once the test has its result.
		connection.stopConnection();

		assertEquals(-1, (int) results.get(0));
		assertEquals(events + 1, SERVER.received("Register Event").size());
	}

	@Test
	public void anEncryptedRequestWithNoKeyFailsAndLeavesItsConnectionIdle()
	{
		WebConnection connection = new WebConnection();
		connection.enableEncryption(true);
		// Encryption is on but no key was set, so the request fails: the connection goes back to
		// idle with _STARTING as its error.
		connection.sendRequest(SERVER.url() + "api/RegisterEvent?type=TEST");
		await(() -> connection.getStatus() == WebConnection._IDLE_CONNECTION);

		assertEquals(WebConnection._STARTING, connection.getError());
		connection.stopConnection();
	}

	@Test
	public void aConnectionStoppedWhileItAwaitsAnAnswerEnds() throws IOException, InterruptedException
	{
		WebConnection connection = new WebConnection();
		// Port 0 takes a free loopback port, and the socket accepts but never answers, so the
		// connection sits waiting for a reply; the 20 s timeout keeps accept from blocking
		// forever.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			silent.setSoTimeout(20000);
			connection.sendRequest("http://127.0.0.1:" + silent.getLocalPort() + "/");
			Socket client = silent.accept();
			// Stopping while the read is blocked must still end the thread, which join then
			// confirms.
			connection.stopConnection();
			silent.close();
			client.close();
		}
		connection.join(20000);

		assertFalse(connection.isAlive());
	}

	@Test
	public void aDownloadThatCannotBeWrittenClosesItsStreamAndGivesItsConnectionBack()
	{
		WebConnection connection = new WebConnection();
		// Three rounds on one connection show that each failed download returns it to idle and it
		// can be used again.
		for (int download = 0; download < 3; download++)
		{
			boolean[] closed = { false };
			// Every write fails as a full disk would; close records that the download closed the
			// stream after the error.
			OutputStream full = new OutputStream()
			{
				public void write(int b) throws IOException
				{
					throw new IOException("No space left on device");
				}

				public void close()
				{
					closed[0] = true;
				}
			};
			connection.downloadFile(SERVER.url() + "alerts?file=game_jump.png", full);
			await(() -> connection.getStatus() == WebConnection._IDLE_CONNECTION);

			assertEquals(WebConnection._RECEIVING_RESPONSE, connection.getError());
			assertTrue(closed[0]);
		}
		connection.stopConnection();
	}

	@Test
	public void aSessionsStreamsEncryptAndDecrypt() throws IOException
	{
		// Checks the stream and byte-array APIs against each other in both directions:
		// stream-encrypted data decrypts with decrypt, and encrypt's output decrypts through
		// decryptInputStream.
		CrypterSession crypter = new CrypterSession();
		byte[] key = Game.INIT_KEY.getBytes();
		byte[] plain = "type=UNITE.INIT&values[game_id]=42".getBytes();
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		OutputStream out = crypter.encryptOutputStream(encrypted, Game.INIT_KEY);
		out.write(plain);
		out.close();

		assertArrayEquals(plain, crypter.decrypt(key, encrypted.toByteArray()));
		assertArrayEquals(plain, crypter.decryptInputStream(new ByteArrayInputStream(crypter.encrypt(key, plain)), Game.INIT_KEY).readAllBytes());
	}
}
