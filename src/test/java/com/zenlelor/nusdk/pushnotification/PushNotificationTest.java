/*
 * Follows a C2DM push through the SDK from end to end. Each test delivers a broadcast; the
 * manifest's receiver must turn it into a start of PushNotificationReceiver, which the test then
 * runs as an IntentService. Each test first initialises NuCore and waits until the server has the
 * new session. The server's records then show the results: registration ids and PUSH.CLICK
 * reports. The notification, alarm, toast and media-player shadows show what the device did. Tests
 * cover registration, the retry backoff, and notification, dialog and toast messages. A click
 * report is waited for by polling the server, not by running the main looper.
 */
package com.zenlelor.nusdk.pushnotification;

import static com.Nornetia.Android.Game.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;
import com.vellafen.DoodleFit2.R;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.unite.UniteServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{
	/** Started before NuCore loads, so that its redirector setting points here. */
	static final UniteServer SERVER = Game.SERVER;

	final Application app = RuntimeEnvironment.getApplication();
	Activity game;
	/**
	 * Filled by the create listener with every media player the SDK makes, so played() can check
	 * the newest one.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	/** A game calls NuCore.init (here with NuCore's own key, which the server knows) before the push calls. */
	@Before
	public void initTheSdkAsAGame()
	{
		// Every data source reports a 100 ms duration, so ShadowMediaPlayer can prepare and start
		// any sound the SDK picks.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// The session count is taken before init; the wait ends when a new session exists and
		// matches NuCore's session id, which shows that init reached the server.
		int sessions = SERVER.sessions().size();
		NuCore.init(new NuCore.ConfigInfo(ClawActivity.class, R.drawable.icon, "1.0", Game.INIT_KEY, Config.eMarket.Google), game, null);
		await(() -> SERVER.sessions().size() > sessions && SERVER.sessions().get(sessions).equals(NuCore.getSessionId()));
	}

	/** The game ends, leaving NuCore as a new process finds it. */
	@After
	public void endTheGame()
	{
		NuCore.onDestroy(game);
	}

	Intent startedService()
	{
		// The one-element array lets the lambda keep the intent it polled, since a lambda can't
		// assign a local variable.
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		return started[0];
	}

	/** Delivers a broadcast as C2DM (or the retry alarm) would, and runs the service it starts as Android would. */
	void deliver(Intent broadcast)
	{
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast must lead to a start of PushNotificationReceiver; running its intent
		// service here does its work synchronously on the test thread.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PushNotificationReceiver.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(PushNotificationReceiver.class, service).create().handleIntent().destroy();
	}

	static Intent c2dm(String action)
	{
		// The package is set so that the broadcast reaches only this app's receiver.
		return new Intent("com.google.android.c2dm.intent." + action).setPackage("com.vellafen.DoodleFit2");
	}

	void message(String json)
	{
		// The JSON travels in the "testdata" extra; a RECEIVE without that extra is covered by the
		// last test.
		deliver(c2dm("RECEIVE").putExtra("testdata", json));
	}

	static List<Map<String, String>> clicks()
	{
		List<Map<String, String>> clicks = new ArrayList<Map<String, String>>();
		// Only "Register Event" requests whose params have type PUSH.CLICK count; requests without
		// params are skipped.
		for (UniteServer.Request request : SERVER.received("Register Event"))
		{
			if (request.params != null && "PUSH.CLICK".equals(request.params.get("type")))
			{
				clicks.add(request.params);
			}
		}
		return clicks;
	}

	/** The n-th PUSH.CLICK the server received, waited for without running the main looper. */
	static Map<String, String> click(int n) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		// n is zero-based: with before = 2 the loop waits for a third click, polling every 10 ms
		// for up to 20 s.
		while (clicks().size() <= n)
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return clicks().get(n);
	}

	DataSource played()
	{
		ShadowMediaPlayer last = players.get(players.size() - 1);
		// The newest player must have reached STARTED; a player that was only created would fail
		// here.
		assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
		return last.getDataSource();
	}

	@Test
	public void registersWithC2dmAndTheMakersServerThenUnregisters()
	{
		AbstractC2DMPushNotificationReceiver.init(game);
		// The REGISTER intent names the sender account and carries the app's PendingIntent, as
		// C2DM requires.
		AbstractC2DMPushNotificationReceiver.register(game);
		Intent register = startedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("sender@mail.example", register.getStringExtra("sender"));
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

		// The registration id is stored locally and also sent to the server.
		deliver(c2dm("REGISTRATION").putExtra("registration_id", "APA91-device-1"));
		assertEquals("APA91-device-1", C2DMessaging.getRegistrationId(app));
		assertTrue(SERVER.pushIds().contains("APA91-device-1"));

		AbstractC2DMPushNotificationReceiver.unregister(game);
		// UNREGISTER is addressed to the com.google.android.gsf package.
		Intent unregister = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
		assertEquals("com.google.android.gsf", unregister.getPackage());
		// The answer to UNREGISTER clears the stored id to "" and removes it from the server's
		// push ids.
		deliver(c2dm("REGISTRATION").putExtra("unregistered", app.getPackageName()));
		assertEquals("", C2DMessaging.getRegistrationId(app));
		assertFalse(SERVER.pushIds().contains("APA91-device-1"));
	}

	@Test
	public void serviceNotAvailableRetriesAfterABackoffThatDoubles() throws Exception
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first SERVICE_NOT_AVAILABLE schedules an ELAPSED_REALTIME alarm 30000 ms ahead.
		deliver(c2dm("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 30000, alarm.triggerAtTime);

		// The second doubles the delay to 60000 ms, and it replaces the first alarm: only one is
		// still scheduled.
		deliver(c2dm("REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarm = alarms.getNextScheduledAlarm();
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);

		// The alarm goes off: RETRY registers again.
		alarm.operation.send();
		// Firing the alarm broadcasts RETRY; idling delivers it, and running the started service
		// sends REGISTER again.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(PushNotificationReceiver.class, shadowOf(app).getNextStartedService()).create().handleIntent().destroy();
		assertEquals("com.google.android.c2dm.intent.REGISTER", startedService().getAction());
	}

	@Test
	public void aStatusBarMessageIsTappedIntoTheGameWhichReportsTheClick() throws Exception
	{
		// Stopping puts the game in the background, so the message becomes a status-bar
		// notification and the click is reported with state "out".
		NuCore.onStop(game);
		int before = clicks().size();
		// nothing.ogg matches no raw resource, and the default notification ringtone is played
		// instead.
		message("{\"aps\":{\"alert\":\"Come back\",\"title\":\"News\",\"campaign_id\":77,\"sound\":\"nothing.ogg\"}}");

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with id 1 and the fixed ticker text "New message".
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("New message", notification.tickerText.toString());
		assertEquals("News", shadowOf(notification).getContentTitle().toString());
		assertEquals("Come back", shadowOf(notification).getContentText().toString());
		assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), played());

		// Tapping starts ClawActivity with an "onClick" extra. Game.reset() comes before launching
		// it with that intent, and the launch makes the game report the click with campaign_id as
		// a string.
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(ClawActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.hasExtra("onClick"));
		Game.reset();
		Robolectric.buildActivity(ClawActivity.class, tap).create().start().resume();
		Map<String, String> click = click(before);
		assertEquals("77", click.get("campaign_id"));
		assertEquals("out", click.get("state"));
	}

	@Test
	public void aDialogMessageInTheGameReportsView() throws Exception
	{
		// A resumed game is in the foreground, so type 0 opens PushDialogActivity with a dialog,
		// and the click is reported with state "in".
		NuCore.onResume(game, null);
		int before = clicks().size();
		// With action-loc-key GO, the buttons still read View and Close.
		message("{\"aps\":{\"alert\":{\"title\":\"Sale\",\"body\":\"Half price\",\"action-loc-key\":\"GO\"},\"type\":0,\"campaign_id\":5}}");
		Activity host = Robolectric.buildActivity(PushDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sale", shadowOf(dialog).getTitle().toString());
		assertEquals("Half price", ((TextView) shadowOf(dialog).getView()).getText().toString());
		assertEquals("View", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// View finishes the host activity.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());

		// The game comes back to the front.
		NuCore.onResume(game, null);
		Map<String, String> click = click(before);
		assertEquals("5", click.get("campaign_id"));
		assertEquals("in", click.get("state"));

		// The flag is read while the dialog is built in setup(), so it is set back to false right
		// after that. The static setting is not left on for later tests, and the dialog already
		// built keeps its single button.
		AbstractC2DMPushNotificationReceiver.setOneButtonPush(true);
		// A type of "0" as a string also gives a dialog.
		message("{\"aps\":{\"alert\":{\"title\":\"Sale\",\"body\":\"Half price\",\"action-loc-key\":\"GO\"},\"type\":\"0\",\"campaign_id\":6}}");
		host = Robolectric.buildActivity(PushDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		AbstractC2DMPushNotificationReceiver.setOneButtonPush(false);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// In one-button mode the positive button is hidden, and a neutral OK button does the work.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isFinishing());
		assertEquals("6", click(before + 1).get("campaign_id"));
	}

	@Test
	public void aToastPlaysTheNamedSoundAndAMessageWithoutApsIsIgnored()
	{
		// Type 1 shows a toast with the title and body joined by a newline. The named sound is
		// played from the raw resource of that name, without the .ogg.
		message("{\"aps\":{\"alert\":{\"title\":\"Bonus\",\"body\":\"5 hints\"},\"type\":1,\"sound\":\"achievement_unlocked2.ogg\"},\"custom\":1}");
		assertEquals("Bonus\n5 hints", ShadowToast.getTextOfLatestToast());
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.vellafen.DoodleFit2/" + R.raw.achievement_unlocked2)), played());

		int sounds = players.size();
		// A message without aps shows no toast, starts no activity and plays no sound; the counts
		// are still the ones from the first message.
		message("{\"alert\":\"no aps\"}");
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(sounds, players.size());
	}

	@Test
	public void aMessageWithoutItsDataIsIgnored()
	{
		// A RECEIVE without the "testdata" extra shows no toast, starts no activity and creates no
		// media player.
		deliver(c2dm("RECEIVE").putExtra("collapse_key", "news"));
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, players.size());
	}
}
