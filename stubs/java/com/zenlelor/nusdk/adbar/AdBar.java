package com.zenlelor.nusdk.adbar;

import android.widget.RelativeLayout;

/**
 * Stand-in for the SDK's ad-bar module (a banner served by an ad service that can't be had): no
 * banner is fetched or drawn. It keeps the state NuCore drives: the layout the bar was last
 * reloaded into, paused or not, stopped.
 */
public class AdBar {
	private static RelativeLayout layout;
	private static boolean paused;

	public static void reload(RelativeLayout newLayout) {
		layout = newLayout;
		paused = false;
	}

	public static void pauseAdvert(boolean pause) {
		paused = pause;
	}

	public static void stop() {
		layout = null;
		paused = true;
	}
}
