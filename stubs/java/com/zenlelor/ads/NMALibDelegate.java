package com.zenlelor.ads;

import java.util.Map;

/**
 * Stand-in for the maker's ad mediation library (see NMALib): what the library tells the game.
 */
public interface NMALibDelegate {
	void onInterstitialFailed(String placement, String error);

	void onInterstitialDisplay(String placement);

	void onInterstitialDismiss(String placement);

	void onOfferWallNotConfigured();

	void onConfigurationListLoaded(Map<String, Placement> placements, Placement defaultPlacement);

	void onRewardReceived(double amount, boolean nonce);
}
