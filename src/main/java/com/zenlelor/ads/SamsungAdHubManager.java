/*
 * Wraps the AdHub SDK as one shared manager that shows a banner, shows interstitials, and opens a
 * seller page for "more games". init reads the inventory IDs and seller detail from NMALib
 * settings. It then builds a banner view sized from the screen and leaves it stopped. When a
 * banner ad arrives, the listener moves the view into NMALib's ad layout. onBannerVisibilityChange
 * sets the static adsVisible flag and starts or stops the banner, and the pause, resume and
 * destroy hooks touch the banner only while that flag is set. Each interstitial is created per
 * launch on the UI thread and reports back to NMALib through this object's listener methods.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenlelor.ads.NMALib.Log;
import com.sec.android.ad.AdHubInterstitial;
import com.sec.android.ad.AdHubView;
import com.sec.android.ad.AdInterstitialListener;
import com.sec.android.ad.AdNotificationListener;
import com.sec.android.ad.info.AdSize;

/**
 * Acts as its own interstitial listener, so every AdHubInterstitial made in launchInterstitial
 * reports to the shared instance.
 */
public class SamsungAdHubManager extends ManagerBase implements AdInterstitialListener
{

	private static final String DEBUG_TAG = "AdHubManager";

	/**
	 * init fills these from settings, and each stays null when its setting is absent. A null value
	 * disables its feature: no banner is made, an interstitial launch only logs, or more games
	 * falls back to an interstitial.
	 */
	private static String interstitialInventoryID = null;
	private static String bannersIntventoryID = null;
	private static String samsungSellerDetail = null;

	private static SamsungAdHubManager instance = null;

	/**
	 * Static and set only by onBannerVisibilityChange; the lifecycle hooks read it to decide
	 * whether the banner should run.
	 */
	private static boolean adsVisible = false;
	private AdHubView adhubBannerView = null;

	/**
	 * Private, so getInstance is the way to get the object; the null check records only the first
	 * object built.
	 */
	private SamsungAdHubManager()
	{
		if (instance == null)
		{
			m_bInitialised = false;
			m_bCachingEnabled = false;
			instance = this;
		}
	}

	/**
	 * Builds the shared object on the first call and returns that same object afterwards.
	 */
	public static SamsungAdHubManager getInstance()
	{
		if (instance == null)
		{
			instance = new SamsungAdHubManager();
		}
		return instance;
	}

	@Override
	public void init()
	{
		// Setting up the ID's we have in the settings
		if (!m_bInitialised)
		{
			Log.credentials(DEBUG_TAG, "Samsung AdHub version: 3.0.0");
			bannersIntventoryID = NMALib.getSetting("bannerInventoryID");
			interstitialInventoryID = NMALib.getSetting("interstitialInventoryID");
			samsungSellerDetail = NMALib.getSetting("sellerDetail");

			//When there is no credentials provided in the settings we dont do anything
			if (interstitialInventoryID == null && bannersIntventoryID == null)
			{
				Log.e(DEBUG_TAG, "No Credentials");

			}
			else
			{
				Log.credentials(DEBUG_TAG, "Banners' inventory ID :" + bannersIntventoryID);
				Log.credentials(DEBUG_TAG, "Interstitial's inventory ID :" + interstitialInventoryID);
				Log.credentials(DEBUG_TAG, "Seller detail:" + samsungSellerDetail);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				//Initlialising the Banners
				if (bannersIntventoryID != null && NMALib.getMainActivity() != null)
				{

					// Measuring the display needs the main activity, so without one no banner view
					// is made and adhubBannerView stays null; the other methods check for that.
					DisplayMetrics dm = new DisplayMetrics();
					NMALib.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

					// The smaller side in dp picks the size. Example: 720x1280 at density 2.0 gives
					// 360x640, the smaller side is 360, and 360 >= 320 gives BANNER_320x50.
					float width = (float)dm.widthPixels / dm.density;
					float height = (float)dm.heightPixels / dm.density;

					Log.d(DEBUG_TAG, "Width: " + width + " Height: " + height);

					// Use the smaller side to pick the banner size
					if (width > height)
					{
						width = height;
					}

					// The thresholds are tested in rising order, so the last one met wins.
					// Example: a smaller side of 800 dp passes 320, 640 and 728 and ends at
					// TABLET_728x90; a side under 320 keeps TABLET_300x250.
					AdSize adSize = AdSize.TABLET_300x250;

					if (width >= 320)
						adSize = AdSize.BANNER_320x50;

					if (width >= 640)
						adSize = AdSize.BANNER_640x100;

					if (width >= 728)
						adSize = AdSize.TABLET_728x90;

					Log.d(DEBUG_TAG, "AdSize:" + adSize.toString());

					adhubBannerView = new AdHubView(NMALib.getMainActivity());
					adhubBannerView.setLayoutParams(lp);
					adhubBannerView.init(NMALib.getMainActivity(), bannersIntventoryID, adSize);
					// The view starts stopped, and ads only run once
					// onBannerVisibilityChange(true) calls startAd.
					adhubBannerView.stopAd();

					// Each received banner ad attaches the view to the ad layout again; failures
					// are only logged.
					adhubBannerView.setListener(new AdNotificationListener()
					{

						@Override
						public void onAdReceived(AdHubView view)
						{
							adBannerViewToAdLayout();
						}

						@Override
						public void onAdFailed(AdHubView view, Exception exception)
						{
							Log.w(DEBUG_TAG, "Banner Ad Failed");
							if (exception != null && exception.getMessage() != null)
								Log.w(DEBUG_TAG, "Samsung (Banner) Ad failed." + "Exception : " + exception.getMessage());

							if (exception != null)
								exception.printStackTrace();

						};

					});

				}

				// Set only when at least one inventory ID exists, so with neither ID a later init
				// call reads the settings again.
				m_bInitialised = true;
				Log.d(DEBUG_TAG, "AdHubManager initialised");
			}
		} // end if

	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onStop()
	{

	}

	@Override
	public void onPause()
	{

		Log.d(DEBUG_TAG, "onPause" + " - AdsVisible:" + adsVisible);

		// stopAd, a one-second sleep and a GC request all run on the thread that calls onPause,
		// which blocks that thread for the second.
		if (adsVisible && adhubBannerView != null)
		{
			adhubBannerView.stopAd();
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			System.gc();
		}


	}

	@Override
	public void onResume()
	{

		Log.d(DEBUG_TAG, "onResume" + " - AdsVisible:" + adsVisible);
		// Restarts only a banner marked visible, so a hidden banner stays stopped across a resume.
		if (adsVisible && adhubBannerView != null)
		{
			adhubBannerView.startAd();
		}

	}

	@Override
	public void onDestroy()
	{

		if (adsVisible && adhubBannerView != null)
			adhubBannerView.stopAd();

	}

	@Override
	public void cacheInterstitial(String placementName)
	{
		Log.e(DEBUG_TAG, "Caching not supported yet");
		return;
	}

	@Override
	public void cacheMoreGames(String placementName)
	{
		Log.e(DEBUG_TAG, "Caching not supported yet");
		return;

	}

	@Override
	public boolean isAnyInterstitialDisplayed()
	{
		// Reports false whatever launchInterstitial has done.
		return false;
	}

	@Override
	public void launchInterstitial(final Activity activity, String placementName)
	{

		// With no interstitial inventory ID the call only logs a warning, and NMALib gets no
		// callback.
		if (interstitialInventoryID == null)
		{
			Log.w(DEBUG_TAG, "Interstitials : No inventory id was set up");
		}
		else
		{
			// A new AdHubInterstitial is built on the activity's UI thread for each launch. Its
			// listener is the shared instance, so the received, failed and closed events go to
			// NMALib.
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Log.d(DEBUG_TAG, "Launching AdHubManager Interstitial");
					AdHubInterstitial adHubInterstitial = new AdHubInterstitial(activity, interstitialInventoryID);
					adHubInterstitial.setListener(SamsungAdHubManager.getInstance());
					adHubInterstitial.startAd();
				}
			});

		}
	}

	@Override
	public void launchMoreGames(Activity activity, String placementName)
	{

		Log.d(DEBUG_TAG, "Trying to launch more games");

		// With a seller detail and an activity (the one passed in, else the main activity), it
		// opens the seller URI and returns. Otherwise, or when no activity handles the URI, it
		// falls through to launchInterstitial.
		if (samsungSellerDetail != null)
		{
			Log.d(DEBUG_TAG, "Trying to launch more games trough samsung apps");

			Activity launchActivity;

			if (activity != null)
			{
				launchActivity = activity;
			}
			else
			{
				launchActivity = NMALib.getMainActivity();
			}
			if (launchActivity != null)
			{
				String URIString = "samsungapps://SellerDetail/" + samsungSellerDetail;
				Intent moreGamesIntent = new Intent();
				moreGamesIntent.setData(Uri.parse(URIString));
				// The flags start the target in a new task, clear activities above it if it is
				// already running, and let the intent reach packages in the stopped state.
				moreGamesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				try
				{
					launchActivity.startActivity(moreGamesIntent);
					Log.d(DEBUG_TAG, "More games launched succesfully trough samsung apps");
					return;
				}
				catch (ActivityNotFoundException e)
				{
					Log.d(DEBUG_TAG, "moreGamesIntent was null.SamsungApps is probably not installed");
					e.printStackTrace();
				}
			}
		}
		else
		{
			Log.d(DEBUG_TAG, "No Seller Detail");
		}

		Log.d(DEBUG_TAG, "Launghing interstitial instead of more games");
		// Reached only when the seller page was not opened; it uses the same activity choice as
		// above.
		launchInterstitial(activity != null ? activity : NMALib.getMainActivity(), placementName);

	}

	@Override
	public void onBackPressed()
	{

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{

	}

	@Override
	public void onBannerVisibilityChange(boolean visible)
	{


		// Without a banner view from init, the change is only logged and adsVisible keeps its old
		// value.
		if (adhubBannerView == null)
		{
			Log.e(DEBUG_TAG, "adhubView was null");
		}
		else
		{
			Log.d(DEBUG_TAG, "onBannerVisibilityChange(" + visible + ")");

			if (visible)
			{
				adsVisible = true;
				adhubBannerView.startAd();
			}
			else
			{
				adsVisible = false;
				adhubBannerView.stopAd();
			}

		}

	}

	//Funtion that gets the adHub view and puts it inside the Ad Layout
	@Override
	public void adBannerViewToAdLayout()
	{
		if (adhubBannerView != null)
		{
			if (NMALib.getAdLayout() != null)
			{
				// The post runs the view changes on the ad layout's thread.
				NMALib.getAdLayout().post(new Runnable()
				{
					@Override
					public void run()
					{
						// A view can have only one parent, so an existing parent is cast to
						// RelativeLayout and the view is removed from it before being added.
						if (adhubBannerView.getParent() != null)
						{
							RelativeLayout parentLayout = (RelativeLayout)adhubBannerView.getParent();
							parentLayout.removeView(adhubBannerView);
						}

						NMALib.getAdLayout().addView(adhubBannerView);

					}
				});
			}
		}

	}

	@Override
	public void onAdInterstitialClosed(AdHubInterstitial adhubInterstial)
	{
		// NMALib gets null for the placement, because launchInterstitial does not keep the
		// placement name.
		NMALib.onAdDismiss(null);
		Log.d(DEBUG_TAG, "Intersitial Closed");
	}

	@Override
	public void onAdInterstitialFailed(AdHubInterstitial adhubInterstial, Exception exception)
	{
		Log.d(DEBUG_TAG, "Intersitial Failed.");
		// The exception's message, or null, goes to NMALib as the failure reason.
		NMALib.onAdFailure(null, exception != null ? exception.getMessage() : null);
		if (exception != null && exception.getMessage() != null)
			Log.d(DEBUG_TAG, exception.getMessage());
	}

	@Override
	public void onAdInterstitialReceived(AdHubInterstitial adhubInterstial)
	{
		Log.d(DEBUG_TAG, "Intersitial Recieved");
		NMALib.onAdDisplay(null);
	}

}
