package com.zenlelor.ads;

import android.app.Activity;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * Stand-in for the maker's ad mediation library, which can't be had: no ads are fetched or
 * drawn. It keeps the state the game sees: an interstitial or the more-games screen it shows stays
 * displayed until BACK dismisses it, with the delegate told; this store has no offer wall; and new
 * offer-wall tokens are the rewards that only a test's own call to creditReward has credited.
 */
public class NMALib {
	public enum Store {
		AMAZON, GOOGLE_PLAY, SAMSUNG, BARNES_NOBLE
	}

	public enum DevelopementLevel {
		DISABLED
	}

	public static NMALibDelegate delegate;
	public static Store store;
	public static Activity activity;
	public static String localInterstitialsFolder;
	public static boolean localInterstitialsEnabled;
	private static String displayed;
	private static double credited;

	public static void setDelegate(NMALibDelegate libDelegate) {
		delegate = libDelegate;
	}

	public static void setDevelopement(DevelopementLevel level) {
	}

	public static void init(String appId, Store appStore, Activity mainActivity, RelativeLayout adLayout, boolean debug) {
		store = appStore;
		activity = mainActivity;
	}

	public static void setLocalInterstitialsFolder(String folder) {
		localInterstitialsFolder = folder;
	}

	public static void setLocalInterstitialsEnabled(boolean enabled) {
		localInterstitialsEnabled = enabled;
	}

	public static void launchInterstitial(String placement) {
		if (activity == null) {
			if (delegate != null) {
				delegate.onInterstitialFailed(placement, "not initialised");
			}
			return;
		}
		displayed = placement;
		delegate.onInterstitialDisplay(placement);
	}

	public static void launchMoreGames() {
		launchInterstitial("more_games");
	}

	public static void launchOfferWall(String placement, boolean showNotification) {
		if (delegate != null) {
			delegate.onOfferWallNotConfigured();
		}
	}

	public static void requestFyberNewTokens(String message, boolean showNotification) {
		if (activity == null || credited <= 0) {
			return;
		}
		double amount = credited;
		credited = 0;
		if (showNotification) {
			Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
		}
		delegate.onRewardReceived(amount, false);
	}

	/** A test's own call: the offer wall's server credits a reward. */
	public static void creditReward(double amount) {
		credited += amount;
	}

	public static boolean isAnyInterstitialDisplayed() {
		return displayed != null;
	}

	public static void onBackPressed() {
		String placement = displayed;
		if (placement != null) {
			displayed = null;
			delegate.onInterstitialDismiss(placement);
		}
	}

	public static void onStart() {
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void onDestroy() {
		activity = null;
		displayed = null;
	}
}
