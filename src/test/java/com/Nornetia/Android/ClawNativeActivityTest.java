/*
 * Runs ClawNativeActivity with NativeActivity's onCreate replaced by the NativeActivityHost
 * shadow, which runs Activity's own onCreate instead. The engine first gets the context, then its
 * storage paths: the internal files directory and the external directory or null. With storage
 * mounted and the obb folder present, the activity starts ClawActivity and finishes itself;
 * otherwise it stays. It shares wake lock, pause, accelerometer and movie handling with
 * ClawActivity through ClawActivityCommon.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.view.Surface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeActivityHost.class)
public class ClawNativeActivityTest
{
	/**
	 * Game.start builds ClawActivity, so this helper repeats its reset for ClawNativeActivity.
	 * Because reset marks the engine log, calls() lists only this start's calls.
	 */
	private static ActivityController<ClawNativeActivity> start()
	{
		Game.reset();
		return Robolectric.buildActivity(ClawNativeActivity.class).setup();
	}

	@Test
	public void startGivesTheEngineItsStorageAndStaysWhenTheEngineHasNoDownloaderCheck()
	{
		// With external storage not mounted, the second storage argument is null and the activity
		// keeps running.
		ClawNativeActivity activity = start().get();

		String files = ClawActivityCommon.mFilesDir.getAbsolutePath();
		assertEquals(Arrays.asList("ClawNativeActivity.nativeSetContext(com.Nornetia.Android.ClawNativeActivity)",
				"ClawNativeActivity.nativeInitStorage(\"" + files + "\", null)"), EngineLog.calls().subList(0, 2));
		assertTrue(EngineLog.calls().get(2).startsWith("ClawNativeActivity.nativeDownloader("));
		assertSame(ClawActivityCommon.mLayout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void handsOverToClawActivityWhenTheEngineSaysSo()
	{
		// Mounted storage with the obb folder makes nativeInitStorage receive mExternalDir. The
		// activity then starts ClawActivity, finishes and calls nativeFinish.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Android/obb/com.vellafen.DoodleFit2").mkdirs();

		ClawNativeActivity activity = start().get();

		assertEquals("ClawNativeActivity.nativeInitStorage(\"" + ClawActivityCommon.mFilesDir.getAbsolutePath() + "\", \""
				+ ClawActivityCommon.mExternalDir + "\")", EngineLog.calls().get(1));
		assertEquals(ClawActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(EngineLog.calls().contains("ClawNativeActivity.nativeFinish()"));
	}

	@Test
	public void pauseReleasesTheWakeLockAndSensorReadingsFollowTheRotation()
	{
		ActivityController<ClawNativeActivity> controller = start();
		ClawNativeActivity activity = controller.get();
		// The wake lock is taken at start. Pause releases it and sets mPause, and resume reverses
		// both.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		controller.pause();
		assertFalse(wakeLock.isHeld());
		assertTrue(ClawActivityCommon.mPause);
		controller.resume();
		assertTrue(wakeLock.isHeld());
		assertFalse(ClawActivityCommon.mPause);

		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ClawNativeActivity.EnableAccelerometer();
		// Here the activity itself is the listener, and readings map as in ClawActivity: at
		// ROTATION_90, (4.903325, 1.96133, 9.80665) arrives as (0.2, -0.5, -1).
		assertTrue(shadowOf(sensors).hasListener(activity));
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		EngineLog.mark();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 4.903325f, 1.96133f, 9.80665f }).build());
		assertEquals(Arrays.asList("ClawNativeActivity.nativeAccelerometerEvent(0.2, -0.5, -1)"), EngineLog.calls());

		// A result whose request code is the VIDEO_VIEW ordinal clears the movie-playing flag.
		ClawActivityCommon.mMoviePlaying = true;
		activity.onActivityResult(ClawActivityCommon.ChildActivity.VIDEO_VIEW.ordinal(), Activity.RESULT_OK, null);
		assertFalse(ClawActivityCommon.IsMoviePlaying());
	}
}
