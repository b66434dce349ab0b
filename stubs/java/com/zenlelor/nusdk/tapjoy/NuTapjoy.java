package com.zenlelor.nusdk.tapjoy;

import android.app.Activity;

import com.tapjoy.TapjoyConnect;

/**
 * Stand-in for the SDK's Tapjoy module, which wraps the Tapjoy ad service (it can't be had):
 * it holds the one connection that initTapjoy makes.
 */
public class NuTapjoy {
	private static TapjoyConnect tapjoy;

	public static boolean isTapjoyEnabled() {
		return tapjoy != null;
	}

	public static void initTapjoy(Activity activity) {
		tapjoy = new TapjoyConnect(activity);
	}

	public static TapjoyConnect getTapjoy() {
		return tapjoy;
	}
}
