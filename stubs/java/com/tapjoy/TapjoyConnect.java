package com.tapjoy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Tapjoy SDK's connection (an ad service that can't be had). A featured-app
 * request answers on the main thread with a featured app, or fails with no active network; showing
 * it puts a plain dialog on the activity until it is dismissed (BACK).
 */
public class TapjoyConnect {
	private final Activity activity;

	public TapjoyConnect(Activity activity) {
		this.activity = activity;
	}

	public void getFeaturedApp(final TapjoyFeaturedAppNotifier notifier) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (network != null && network.isConnected())
					notifier.getFeaturedAppResponse(new TapjoyFeaturedAppObject());
				else
					notifier.getFeaturedAppResponseFailed("No network connection");
			}
		});
	}

	public void showFeaturedAppFullScreenAd() {
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("Featured app");
		dialog.show();
	}
}
