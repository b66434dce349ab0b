/*
 * Tests the platform bridge. Asking to exit shows a confirmation dialog: its negative button keeps
 * the activity running, and its positive button finishes the activity and calls the engine's
 * nativeFinish. A phone call reported as ringing by the telephony service reaches the engine as
 * nativeOnCallRinging.
 */
package com.norlania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.Nornetia.Android.EngineLog;
import com.Nornetia.Android.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformTest
{
	/**
	 * Runs the main looper after asking to exit, so the dialog posted there is shown before it is
	 * fetched as the latest alert dialog.
	 */
	private static AlertDialog exitDialog()
	{
		AndroidPlatform.ExitApplication();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void exitAsksFirstAndYesEndsTheApp()
	{
		Activity activity = Game.start().get();
		assertEquals("1.0", AndroidPlatform.GetBuildVersion());

		AlertDialog dialog = exitDialog();
		assertEquals("Are you sure you want to quit?", shadowOf(dialog).getMessage());
		// The negative button dismisses the dialog only, so the activity is not finishing after
		// the looper has run.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// A second exit request builds a new dialog, and its positive button ends the app.
		exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(EngineLog.calls().contains("ClawActivity.nativeFinish()"));
	}

	@Test
	public void aRingingCallReachesTheEngine()
	{
		Activity activity = Game.start().get();

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the call state matters here: the bridge's phone listener is told the phone is
		// ringing once the main looper has run.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(EngineLog.calls().contains("AndroidPhoneListener.nativeOnCallRinging()"));
	}
}
