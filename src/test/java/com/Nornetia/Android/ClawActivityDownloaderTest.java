/*
 * Drives ClawActivity through its expansion-file check. With the main obb file in the external obb
 * folder, the game layout appears at once. Without it, the activity starts ClawDownloaderService
 * and shows the download dashboard. Every test first mounts external storage, creates the obb
 * folder and resets static state, so the outcome depends only on whether a test adds the file. The
 * download test plays the system's part by running the started service and registering its binder.
 * It then feeds state and progress callbacks straight into the activity and checks the views and
 * the service's flags.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.vellafen.DoodleFit2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityDownloaderTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private File mObbFolder;

	/**
	 * Game.reset clears the static state a previous test left and marks the engine log, so each
	 * test starts as a new process would.
	 */
	@Before
	public void engineUsesExpansionFiles()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mObbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.vellafen.DoodleFit2");
		mObbFolder.mkdirs();
		Game.reset();
	}

	/**
	 * Runs the work posted to the main looper, so assertions after it see posted effects such as
	 * the service connection and button updates.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void thePresentExpansionFileNeedsNoDownload() throws Exception
	{
		// A file named main.1.<package>.obb in the obb folder counts as present. The activity then
		// shows the game layout, a RelativeLayout holding the GL view, and records no service
		// start.
		new File(mObbFolder, "main.1.com.vellafen.DoodleFit2.obb").createNewFile();

		ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).setup().get();

		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
		assertTrue(Game.glView() != null);
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void theDownloadScreenEndsUnlicensedAndSendsItsRequestsToTheService()
	{
		// Only create runs here, so the started service can be captured and its binder registered
		// before start and resume bind to it.
		ActivityController<ClawActivity> controller = Robolectric.buildActivity(ClawActivity.class).create();
		ClawActivity activity = controller.get();
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(ClawDownloaderService.class.getName(), started.getComponent().getClassName());
		// Android's part: the started service runs and binds its clients.
		ServiceController<ClawDownloaderService> service = Robolectric.buildService(ClawDownloaderService.class, started).create().startCommand(0, 1);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, ClawDownloaderService.class),
				service.get().onBind(started));
		controller.start().resume();
		idle();

		View dashboard = activity.findViewById(R.id.downloaderDashboard);
		Button pause = (Button) activity.findViewById(R.id.pauseButton);
		// Before any state reaches the activity, the dashboard is hidden and the button offers to
		// resume.
		assertEquals(View.GONE, dashboard.getVisibility());
		assertEquals("Resume", pause.getText().toString());

		// The click relabels the button at once. After the main looper runs its posted work, the
		// label reads "Resume" again.
		pause.performClick();
		assertEquals("Pause", pause.getText().toString());
		idle();
		assertEquals("Resume", pause.getText().toString());

		// A downloading state reveals the dashboard, and it stays visible after the next pause
		// click has been handled.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		assertEquals(View.VISIBLE, dashboard.getVisibility());
		pause.performClick();
		idle();
		assertEquals("Resume", pause.getText().toString());
		assertEquals(View.VISIBLE, dashboard.getVisibility());

		// A request for cellular permission shows the approveCellular panel. Its Wi-Fi button
		// opens the system Wi-Fi settings. Its resume button hides the panel and leaves the
		// service with FLAGS_DOWNLOAD_OVER_CELLULAR.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		View cellular = activity.findViewById(R.id.approveCellular);
		assertEquals(View.VISIBLE, cellular.getVisibility());
		activity.findViewById(R.id.wifiSettingsButton).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.findViewById(R.id.resumeOverCellular).performClick();
		idle();
		assertEquals(View.GONE, cellular.getVisibility());
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, service.get().getDownloadFlags());

		// On completion the activity replaces the dashboard with the game layout.
		activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof RelativeLayout);
	}

	@Test
	public void progressShowsSpeedTimeLeftPercentAndFraction()
	{
		ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).create().get();

		// The expected texts match these numbers: 512 × 1000 / 1024 = 500 KB/s, 90000 ms is 1:30,
		// 50000000 / 200000000 is 25%, and dividing both byte counts by 1048576 gives 47.68MB and
		// 190.73MB.
		DownloadProgressInfo progress = new DownloadProgressInfo();
		progress.mOverallTotal = 200000000L;
		progress.mOverallProgress = 50000000L;
		progress.mTimeRemaining = 90000L;
		progress.mCurrentSpeed = 512f;
		activity.onDownloadProgress(progress);

		assertEquals("500.00 KB/s", ((TextView) activity.findViewById(R.id.progressAverageSpeed)).getText().toString());
		assertEquals("Time remaining: 1:30", ((TextView) activity.findViewById(R.id.progressTimeRemaining)).getText().toString());
		assertEquals("25%", ((TextView) activity.findViewById(R.id.progressAsPercentage)).getText().toString());
		assertEquals("47.68MB / 190.73MB", ((TextView) activity.findViewById(R.id.progressAsFraction)).getText().toString());
		// The bar's range is the byte counts divided by 256: 200000000 / 256 = 781250, and
		// 50000000 / 256 = 195312.5, truncated to 195312.
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
		assertEquals(781250, bar.getMax());
		assertEquals(195312, bar.getProgress());
	}

	@Test
	public void withoutANetworkTheDownloadScreenAsksForOne()
	{
		// With no active network, creation raises the network dialog and still builds the
		// dashboard behind it.
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		ClawActivity activity = Robolectric.buildActivity(ClawActivity.class).create().get();

		assertEquals("Please enable network connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(activity.findViewById(R.id.downloaderDashboard) != null);
	}
}
