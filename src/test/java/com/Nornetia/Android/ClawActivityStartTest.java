/*
 * Starts ClawActivity through Game.start and checks the whole start-up result in one pass. The
 * content view holds the shared layout with the GL view first, and the engine receives its
 * context, settings and downloader paths in a fixed order. The ad library and the store are
 * configured. A generated user account, a wake lock and immersive mode are in place.
 */
package com.Nornetia.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenlelor.ads.NMALib;
import com.zenlelor.iap.IAPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClawActivityStartTest
{
	@Test
	public void startShowsTheGlViewAndSetsUpTheEngineAdsAndStore()
	{
		ClawActivity activity = Game.start().get();

		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(ClawActivityCommon.mLayout, content);
		assertTrue(((RelativeLayout) content).getChildAt(0) instanceof ClawGLSurfaceView);

		// The ninth call names the obb folder under external storage and a file suffix starting at
		// the dot. Only the folder's tail and that suffix are matched, so the storage root may
		// vary.
		String obb = "/Android/obb/com.vellafen.DoodleFit2/";
		assertEquals(Arrays.asList("ClawActivity.nativeSetContext(com.Nornetia.Android.ClawActivity)",
				"ClawActivity.nativeCreate()", "ClawActivity.nativeGetZBufferFlag()", "ClawActivity.nativeSetBuildType(0)",
				"ClawActivity.nativeSetHasMNG(true)", "ClawActivity.nativeSetDisableShop(false)",
				"ClawActivity.nativeSetDisableGree(true)", "ClawActivity.nativeSetDisableGooglePlus(true)"),
				EngineLog.calls().subList(0, 8));
		assertTrue(EngineLog.calls().get(8), EngineLog.calls().get(8).matches(
				"ClawActivity.nativeDownloader\\(\".*" + obb + "\", \".1.com.vellafen.DoodleFit2.obb\"\\)"));

		assertSame(NMALib.Store.GOOGLE_PLAY, NMALib.store);
		assertSame(activity, NMALib.activity);
		assertEquals("NBNR_AdManager", NMALib.localInterstitialsFolder);
		assertTrue(NMALib.localInterstitialsEnabled);
		assertEquals(2, IAPManager.getProducts().size());

		// The account name is "Player" followed by exactly 14 digits.
		assertTrue(ClawActivityCommon.GetUserAccount(0).matches("Player\\d{14}"));
		assertTrue(ShadowPowerManager.getLatestWakeLock() != null);
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
	}
}
