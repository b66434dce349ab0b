package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the legacy AdMob SDK's interstitial (an ad service that can't be had). A load
 * answers on the main thread: an ad unit id gives an ad, none gives INVALID_REQUEST, and with no
 * active network it fails with NETWORK_ERROR. show() puts a plain dialog on the activity, which
 * "shows" the ad until it is dismissed (BACK).
 */
public class InterstitialAd implements Ad {
	private final Activity activity;
	private final String adUnitId;
	private AdListener listener;
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) {
		this.activity = activity;
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				boolean online = network != null && network.isConnected();
				ready = adUnitId != null && adUnitId.length() > 0 && online;
				if (listener == null)
					return;
				if (ready)
					listener.onReceiveAd(InterstitialAd.this);
				else
					listener.onFailedToReceiveAd(InterstitialAd.this, online ? AdRequest.ErrorCode.INVALID_REQUEST : AdRequest.ErrorCode.NETWORK_ERROR);
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		ready = false;
		Dialog dialog = new Dialog(activity);
		dialog.setTitle("Ad " + adUnitId);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (listener != null)
					listener.onDismissScreen(InterstitialAd.this);
			}
		});
		dialog.show();
		if (listener != null)
			listener.onPresentScreen(this);
	}
}
