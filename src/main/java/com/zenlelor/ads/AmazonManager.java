/*
 * Shows full-screen interstitial ads from the imported ad SDK through the ManagerBase interface.
 * init reads the app key from the library settings and registers it with the SDK; only then is the
 * manager marked initialised. launchInterstitial loads a fresh ad with this object as its
 * listener. The SDK callbacks then show that ad once loaded and report dismissal or failure back
 * to NMALib. Other ad types, caching and the lifecycle hooks do nothing here.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.InterstitialAd;

public class AmazonManager extends ManagerBase implements AdListener {
	private final String TAG = "AmazonManager";

	private static AmazonManager sharedInstance;
	private String m_amazonAppKey;
	private InterstitialAd interstitialAd;
	
	public AmazonManager(){
		
	}
	
	/**
	 * Creates the shared instance on first call; the public constructor can still create separate
	 * objects.
	 */
	public static AmazonManager getInstance(){
		if (sharedInstance == null){
			sharedInstance = new AmazonManager();
		}
		
		return sharedInstance;
	}

	@Override
	public void init() {
		if (!m_bInitialised){
			m_amazonAppKey = NMALib.getSetting("ApplicationKey");
			// Without a key the flag stays false, so a later init() call tries again.
			if (m_amazonAppKey == null){
				NMALib.Log.d(TAG, "No credentials");
			}
			else {
				
				AdRegistration.setAppKey(m_amazonAppKey);
				// In debug mode the SDK is switched to test ads and verbose logging.
				if (NMALib.isDebugEnabled()){
					AdRegistration.enableTesting(true);
					AdRegistration.enableLogging(true);
				}
				NMALib.Log.d(TAG, "AmazonManager initialised with version: " + AdRegistration.getVersion());

				m_bInitialised = true;	
			}
		}
	}

	@Override
	public void cacheInterstitial(String placement) {

	}

	@Override
	public void cacheMoreGames(String placement) {

	}

	// Loads an interstitial; it is shown once loaded (see onAdLoaded).
	@Override
	public void launchInterstitial(Activity activity, String placement) {
		NMALib.Log.d(TAG, "launch interstitial");
		// Each call replaces the previous ad object, so only the latest request can be shown.
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setListener(this);	
		interstitialAd.loadAd();		
	}
	
	@Override
	public void launchOfferWall(Activity activity, String placement, String message, boolean showNotification) {

	}

	@Override
	public void launchRewardedVideo(Activity activity, String placement, String message, boolean showNotification) {

	}

	@Override
	public void launchMoreGames(Activity activity, String placement) {

	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onBackPressed() {
		
	}

	@Override
	public void onBannerVisibilityChange(boolean visible) {
		
	}
	
	@Override
	public void adBannerViewToAdLayout() {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public boolean isAnyInterstitialDisplayed() {
		// Always false: this manager does not track whether its ad is on screen.
		return false;
	}

	@Override
	public void onAdCollapsed(Ad ad) {
		NMALib.Log.d(TAG, "onAdCollapsed");
		
	}

	@Override
	public void onAdDismissed(Ad ad) {
		NMALib.Log.d(TAG, "onAdDismissed");		
		// No placement is tracked here, so null is reported.
		NMALib.onAdDismiss(null);
		
	}

	@Override
	public void onAdExpanded(Ad ad) {
		NMALib.Log.d(TAG, "onAdExpanded");
		
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		NMALib.Log.d(TAG, "onAdFailedToLoad with error: " + error.getMessage());
		// The SDK error message is passed on as the failure reason, with no placement.
		NMALib.onAdFailure(null, error.getMessage());		
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties properties) {
		NMALib.Log.d(TAG, "onAdLoaded");
		// The identity check skips a load from an ad that an earlier launch created and a later
		// launch replaced.
		if (ad == interstitialAd){
			interstitialAd.showAd();
			
		}
		
	}

}
