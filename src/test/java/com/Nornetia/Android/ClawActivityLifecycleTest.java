/*
 * Covers how ClawActivity follows the activity lifecycle. The static pause flag, the accelerometer
 * listener, the wake lock and the GL render mode change together with onPause, onResume and window
 * focus. The store and the ad library are torn down only when the activity is finishing. A
 * hard-keyboard configuration change brings immersive mode back. This state lives in
 * ClawActivityCommon statics, which Game.start resets.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.zenlelor.ads.NMALib;
import com.zenlelor.iap.IAPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityLifecycleTest
{
	@Test
	public void pausesOnlyWithFocusLostAndOnPauseAndResumesOnlyWithBothBack()
	{
		ActivityController<ClawActivity> controller = Game.start();
		ClawActivity activity = controller.get();
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Game.surfaceCreated();
		ClawActivity.EnableAccelerometer();
		ClawActivityCommon.EnableWakeLock(true);
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		ClawGLSurfaceView view = Game.glView();

		// Losing focus alone leaves the game running. onPause then sets mPause, drops the
		// accelerometer listener, releases the wake lock and stops continuous rendering.
		activity.onWindowFocusChanged(false);
		assertFalse(ClawActivityCommon.mPause);
		controller.pause();
		assertTrue(ClawActivityCommon.mPause);
		assertFalse(sensors.hasListener(view));
		assertFalse(wakeLock.isHeld());
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());

		// Resuming without focus keeps mPause set. Only regained focus restores the listener, the
		// wake lock and continuous rendering.
		controller.resume();
		assertTrue(ClawActivityCommon.mPause);
		activity.onWindowFocusChanged(true);
		assertFalse(ClawActivityCommon.mPause);
		assertTrue(sensors.hasListener(view));
		assertTrue(wakeLock.isHeld());
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());
	}

	@Test
	public void destroyTearsTheStoreDownOnlyWhenFinishing()
	{
		// When the activity is destroyed without finishing, the two store products stay loaded.
		Game.start().pause().stop().destroy();
		assertEquals(2, IAPManager.getProducts().size());

		ActivityController<ClawActivity> controller = Game.start();
		// Calling finish before destroy makes the activity finishing. Destroy then empties the
		// products, detaches the ad library and calls nativeFinish.
		controller.get().finish();
		controller.pause().stop().destroy();
		assertTrue(IAPManager.getProducts().isEmpty());
		assertNull(NMALib.activity);
		assertTrue(EngineLog.calls().contains("ClawActivity.nativeFinish()"));
	}

	@Test
	public void hidingTheHardKeyboardRestoresImmersiveMode()
	{
		ClawActivity activity = Game.start().get();
		View decor = activity.getWindow().getDecorView();
		// Clearing the flags first shows that the configuration change sets immersive sticky again
		// once the posted work runs.
		decor.setSystemUiVisibility(0);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;

		activity.onConfigurationChanged(config);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}
}
