package com.tapjoy;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tapjoy SDK's connection (an ad service that can't be had). A featured-app
 * request answers on the main thread with a featured app; showing it puts a plain dialog on the
 * activity until it is dismissed (BACK).
 */
public class TapjoyConnect {
	private final Activity activity;

	public TapjoyConnect(Activity activity) {
		this.activity = activity;
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
			}
		});
	}

	public void showFeaturedAppFullScreenAd() {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("Featured app");
		dialog.show();
	}
}
