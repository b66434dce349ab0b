/*
 * Checks how ClawActivity hands key, touch and accelerometer input to the engine, read back as
 * nativeKeyEvent, nativeStylusEvent and nativeAccelerometerEvent calls in the engine log. Each
 * test starts the game and calls Game.surfaceCreated, which initialises the engine, before sending
 * any input. Calls made on the GL thread arrive later, so the tests wait for them with
 * EngineLog.await instead of reading the log at once.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.zenlelor.ads.NMALib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityInputTest
{
	/**
	 * Builds a key event with zero times and no repeat; meta carries modifier flags such as
	 * META_ALT_ON.
	 */
	private static KeyEvent key(int action, int code, int meta)
	{
		return new KeyEvent(0, 0, action, code, 0, meta);
	}

	@Test
	public void keysReachTheEngineAsDownAndUp()
	{
		ClawActivity activity = Game.start().get();
		Game.surfaceCreated();

		// onKeyDown and onKeyUp return true when the key is consumed. The engine receives the
		// action (1 for down, 0 for up) and the Android key code, which is 29 for KEYCODE_A.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
		EngineLog.await("ClawRenderer.nativeKeyEvent(1, 29)");
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0)));
		EngineLog.await("ClawRenderer.nativeKeyEvent(0, 29)");
	}

	@Test
	public void volumeKeysStayWithTheSystemAndBackClosesADisplayedInterstitial()
	{
		ClawActivity activity = Game.start().get();
		Game.surfaceCreated();

		// Marks the log so the final check sees only the calls made from this point on.
		EngineLog.mark();

		// Volume keys return false, so the system handles them, and they produce no engine call.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
		ClawActivity.launchAdManager("level_end");
		assertTrue(NMALib.isAnyInterstitialDisplayed());
		// The first back press closes the interstitial and does not reach the engine. The second
		// arrives as nativeKeyEvent(1, 4), the only call logged since the mark.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertFalse(NMALib.isAnyInterstitialDisplayed());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));

		EngineLog.await("ClawRenderer.nativeKeyEvent(1, 4)");
		assertEquals(Arrays.asList("ClawRenderer.nativeKeyEvent(1, 4)"), EngineLog.calls());
	}

	@Test
	public void swappedOXKeysExchangeAltBackAndDpadCenter()
	{
		ClawActivity activity = Game.start().get();
		Game.surfaceCreated();
		// The flag is set after start because Game.reset clears it.
		ClawActivityCommon.mIsOXKeysSwapped = true;

		// With the swap, back with Alt held is sent as DPAD_CENTER (23), DPAD_CENTER is sent as
		// back (4), and plain back stays 4.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, KeyEvent.META_ALT_ON));
		EngineLog.await("ClawRenderer.nativeKeyEvent(1, 23)");
		activity.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0));
		EngineLog.await("ClawRenderer.nativeKeyEvent(0, 4)");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		EngineLog.await("ClawRenderer.nativeKeyEvent(1, 4)");
	}

	@Test
	public void touchesAndAccelerometerReachTheEngineFromTheGlThread()
	{
		ClawActivity activity = Game.start().get();
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sensorManager);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game.surfaceCreated();
		ClawGLSurfaceView view = Game.glView();
		long now = SystemClock.uptimeMillis();

		// Touches reach the engine with the MotionEvent action values (0 down, 2 move, 1 up),
		// followed by the coordinates and a trailing 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 30, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
		EngineLog.await("ClawRenderer.nativeStylusEvent(0, 10, 20, 0)");
		EngineLog.await("ClawRenderer.nativeStylusEvent(2, 30, 40, 0)");
		EngineLog.await("ClawRenderer.nativeStylusEvent(1, 30, 40, 0)");

		// Enabling registers the GL view as the listener. Readings are divided by standard
		// gravity, 9.80665. At rotation 0, (9.80665, 0, -4.903325) arrives as (-1, 0, 0.5), with x
		// and z negated.
		ClawActivity.EnableAccelerometer();
		assertTrue(sensors.hasListener(view));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 9.80665f, 0, -4.903325f }).build());
		EngineLog.await("ClawRenderer.nativeAccelerometerEvent(-1, 0, 0.5)");
		// At ROTATION_90, (4.903325, 1.96133, 9.80665) scales to (0.5, 0.2, 1) and arrives as
		// (0.2, -0.5, -1). The first two axes swap, and the new second axis and the z axis are
		// negated.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 4.903325f, 1.96133f, 9.80665f }).build());
		EngineLog.await("ClawRenderer.nativeAccelerometerEvent(0.2, -0.5, -1)");
		// Disabling unregisters the GL view.
		ClawActivity.DisableAccelerometer();
		assertFalse(sensors.hasListener(view));
	}
}
