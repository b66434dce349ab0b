/*
 * Checks that key presses dispatched to the activity reach the engine bridge as typed characters
 * and special key codes, in the order they were typed. The keyboard view is attached to the shared
 * layout and the main looper is idled so the view is attached before it takes focus. The engine
 * log is marked so that only calls made after setup are compared.
 */
package com.norlania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.Nornetia.Android.ClawActivityCommon;
import com.Nornetia.Android.EngineLog;
import com.Nornetia.Android.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyboardViewTest
{
	@Test
	public void typedKeysReachTheEngineFromTheGlThread()
	{
		Activity activity = Game.start().get();
		AndroidKeyboardView keyboard = new AndroidKeyboardView(activity);
		ClawActivityCommon.mLayout.addView(keyboard);
		shadowOf(Looper.getMainLooper()).idle();
		keyboard.requestFocus();
		EngineLog.mark();

		// Each pair is a key code and a meta state. Shift turns H into 'I', NumLock with CapsLock
		// leaves '2' as '2', and DEL and ENTER become special codes 0 and 1.
		int[][] keys = { { KeyEvent.KEYCODE_H, 0 }, { KeyEvent.KEYCODE_I, KeyEvent.META_SHIFT_ON }, { KeyEvent.KEYCODE_7, 0 },
				{ KeyEvent.KEYCODE_2, KeyEvent.META_NUM_LOCK_ON | KeyEvent.META_CAPS_LOCK_ON }, { KeyEvent.KEYCODE_SPACE, 0 },
				{ KeyEvent.KEYCODE_DEL, 0 }, { KeyEvent.KEYCODE_ENTER, 0 } };
		for (int[] key : keys)
		{
			activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key[0], 0, key[1]));
		}
		// Delivery is asynchronous, so the test waits for ENTER's code 1, the last call expected,
		// before it compares the whole list.
		EngineLog.await("AndroidKeyboardView.OnKeyboardSpecialKeyCode(1)");

		assertEquals(Arrays.asList("AndroidKeyboardView.OnKeyboardCharacter('h')", "AndroidKeyboardView.OnKeyboardCharacter('I')",
				"AndroidKeyboardView.OnKeyboardCharacter('7')", "AndroidKeyboardView.OnKeyboardCharacter('2')",
				"AndroidKeyboardView.OnKeyboardCharacter(' ')",
				"AndroidKeyboardView.OnKeyboardSpecialKeyCode(0)", "AndroidKeyboardView.OnKeyboardSpecialKeyCode(1)"), EngineLog.calls());
	}
}
