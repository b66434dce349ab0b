/*
 * Checks how purchase requests, restores and raw store codes reach the engine as
 * nativeOnInAppPurchaseCompleteResponseIAPManager calls with a product name and a code. Engine
 * calls are read from the log after the main looper has run, because responses are posted to it.
 */
package com.zenlelor.iap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Nornetia.Android.EngineLog;
import com.Nornetia.Android.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerGameTest
{
	/**
	 * Idles first, so that posted responses are logged before the calls since the last mark are
	 * read.
	 */
	private static List<String> engineAfterIdle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return EngineLog.calls();
	}

	@Test
	public void purchasesAndRestoresReachTheEngineAsTheStoreAnswers()
	{
		Game.start();
		IAPManagerGame game = new IAPManagerGame();
		String response = "IAPManagerGame.nativeOnInAppPurchaseCompleteResponseIAPManager";

		EngineLog.mark();
		game.RequestProduct("unlock_all_puzzles");
		IAPManagerGame.RestorePurchases();
		// An unpaid product yields one response with code 0 from the request and nothing from the
		// restore.
		assertEquals(Arrays.asList(response + "(\"unlock_all_puzzles\", 0)"), engineAfterIdle());

		// With the unlimited-hints SKU marked paid, requesting product 1 and restoring both report
		// "unlimited_hints" with code 2, without the package prefix.
		IAPManager.setPaid("com.vellafen.doodlefit2.unlimited_hints");
		EngineLog.mark();
		game.RequestProduct(1);
		IAPManagerGame.RestorePurchases();
		assertEquals(Arrays.asList(response + "(\"unlimited_hints\", 2)", response + "(\"unlimited_hints\", 2)"), engineAfterIdle());
	}

	@Test
	public void storeCodesAreMappedForTheEngine()
	{
		Game.start();
		EngineLog.mark();

		// Of codes 0 to 7, only 0, 2 and 3 pass through unchanged and 7 is reported as 2. Codes 1,
		// 4, 5 and 6 send nothing to the engine.
		for (int code = 0; code < 8; code++)
		{
			IAPManagerGame.PurchaseResponse("p" + code, code);
		}

		String response = "IAPManagerGame.nativeOnInAppPurchaseCompleteResponseIAPManager";
		assertEquals(Arrays.asList(response + "(\"p0\", 0)", response + "(\"p2\", 2)", response + "(\"p3\", 3)", response + "(\"p7\", 2)"),
				EngineLog.calls());
	}
}
