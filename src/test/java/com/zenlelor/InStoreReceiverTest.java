/*
 * Checks that the in-store promotion is granted once. Before any broadcast the check returns
 * false. The session-state broadcast with state 1 arms it without showing anything. The next check
 * returns true and shows a dialog awarding 5 hints, and every later check returns false, even
 * after the game starts again.
 */
package com.zenlelor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.Nornetia.Android.ClawActivity;
import com.Nornetia.Android.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InStoreReceiverTest
{
	@Test
	public void anInStoreSessionAwardsThePromotionOnce()
	{
		Game.start();
		assertFalse(ClawActivity.checkInstoreAPI());

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.nook.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE")
				.putExtra("EXTRA_BN_INSTORE_SESSION_STATE", 1));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast only records the session; no dialog appears until the game checks for it.
		assertNull(ShadowDialog.getLatestDialog());

		assertTrue(ClawActivity.checkInstoreAPI());
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(message.getText().toString().contains("awarded 5 hints"));
		// The award has been used up, so the same process does not grant it a second time.
		assertFalse(ClawActivity.checkInstoreAPI());

		Game.start();
		// A new game start does not arm the promotion again.
		assertFalse(ClawActivity.checkInstoreAPI());
	}
}
