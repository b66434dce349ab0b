/*
 * Drives the Chartboost SDK behind the ManagerBase interface for interstitials, the more-apps page
 * and rewarded video. init needs the main activity and both the appID and appSignature settings.
 * It starts the SDK, installs a delegate and replays the activity's create and start events. Each
 * later call checks m_bInitialised first, and lifecycle events are forwarded against the main
 * activity rather than the activity passed to the launch methods. The delegate allows every
 * request and display, caches an interstitial location again after dismissal, and reports display,
 * dismissal, failure and reward events to NMALib, using a null placement for more-apps events.
 */
package com.zenlelor.ads;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartBoostManager extends ManagerBase {
	private final static String DEBUG_TAG = "ChartBoostManager";
    private static ChartBoostManager instance = null;
    
    private String m_chartBoostAppID = null;
    private String m_chartBoostAppSignature = null;
    
    /**
     * Static, so it is shared across instances; it is the object handed to the SDK in init().
     */
    private static ChartboostDelegate m_ChartBoostDelegate;
   
    // ------------- Constructors & Initialization -------------------
    /**Private Constructor*/
    private ChartBoostManager(){
        // Only the first object built registers itself, and getInstance() also stores the result,
        // so both paths end with the same instance. m_bCachingEnabled starts false; the cache
        // methods act only when isCachingEnabled() is true.
        if(instance==null){
            instance = this;
            m_ChartBoostDelegate = null;
            m_bInitialised = false;
            m_bCachingEnabled = false;
        }
    }
   
    /**Retrieve the ChartBoostManager instance*/
    public static ChartBoostManager getInstance() {
        // Created lazily on first call; the private constructor keeps other classes from making
        // more.
        if (instance == null)
        	instance = new ChartBoostManager();
        return instance;
    }
    
    @Override
    public void init() {
    	if(!m_bInitialised){
            // If the main activity is missing, nothing is set up and the flag stays false, so
            // init() can be called again later.
            if (null == NMALib.getMainActivity()) {
            	NMALib.Log.e(DEBUG_TAG, "AdManager's main activity is null");
            }
            else {            
            	m_chartBoostAppID = NMALib.getSetting("appID");
            	m_chartBoostAppSignature = NMALib.getSetting("appSignature");
            	if (null == m_chartBoostAppID || null == m_chartBoostAppSignature) {
            		NMALib.Log.e(DEBUG_TAG,"No Credentials");
            	}
            	else {
            		NMALib.Log.credentials(DEBUG_TAG, "CharBoost App ID: "+m_chartBoostAppID);
            		NMALib.Log.credentials(DEBUG_TAG, "CharBoost App Signature: "+m_chartBoostAppSignature);
                    // The SDK is started before the delegate is set, and onCreate is sent before
                    // onStart, following the activity lifecycle order.
                    Chartboost.startWithAppId(NMALib.getMainActivity(), m_chartBoostAppID, m_chartBoostAppSignature);
                    setChartboostDelegate();
                    Chartboost.setDelegate(m_ChartBoostDelegate);
                    Chartboost.onCreate(NMALib.getMainActivity());
                    m_bInitialised = true;
                    // onStart() below forwards only once the flag is set, so an activity start
                    // that came before init() was never passed on; this call supplies it.
                    Chartboost.onStart(NMALib.getMainActivity());
                    NMALib.Log.d(DEBUG_TAG, "CharboostManager initialised");
                    NMALib.Log.d(DEBUG_TAG, "Chartboost version: 5.0.4");
            	}
            }
    	}
    }

    // ------------- Core Caching / Loading / Showing Methods -------------------
    @Override
    public void cacheInterstitial(String placement){
    	// A failed check is only logged; no request reaches the SDK and the caller gets no
    	// callback.
    	if(isCachingEnabled()){
	        if(!m_bInitialised){
	            NMALib.Log.w(DEBUG_TAG, "Not caching interstitial:"+placement);
	            NMALib.Log.w(DEBUG_TAG, "Not initialised");
	        }
	        else{                
	        	NMALib.Log.d(DEBUG_TAG, "Caching ChartBoost Interstitial."+"Placement: "+placement);
	        	Chartboost.cacheInterstitial(placement);
	        }
    	}
    }
   
    /**Caches the more apps page, if caching is enabled.*/
    @Override
    public void cacheMoreGames(String placement){
    	if(isCachingEnabled()){
	        if(!m_bInitialised){
	            NMALib.Log.w(DEBUG_TAG, "Not caching More Apps");
	            NMALib.Log.w(DEBUG_TAG, "Not initialised");
	        }
	        else{                
	        	NMALib.Log.d(DEBUG_TAG, "Caching ChartBoost More Apps");
	        	Chartboost.cacheMoreApps(placement);
	        }
    	}
    }

    /**Shows an interstitial on the UI thread, if initialised and online.*/
    @Override
    public void launchInterstitial(final Activity activity, final String placement) {
		if(!m_bInitialised){
			NMALib.Log.w(DEBUG_TAG, "Not launching interstitial:"+placement);
			NMALib.Log.w(DEBUG_TAG, "Not initialised");
		}
		else if(!Utils.isNetworkAvailable(activity)){
			NMALib.Log.w(DEBUG_TAG, "Not launching interstitial:"+placement);
			NMALib.Log.w(DEBUG_TAG, "No internet");
		}
		else {
			// The SDK show call is posted to the activity's UI thread, so this method can be
			// called from any thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					   NMALib.Log.d(DEBUG_TAG, "Launching ChartBoost Interstitial."+"Placement: "+placement);	        
				        Chartboost.showInterstitial(placement);
			     }
			});
		}
   }

    
    @Override
	public void launchOfferWall(Activity activity, String placement, String message, boolean showNotification) {
		// No offer wall support		
	}

	@Override
	public void launchRewardedVideo (Activity activity, String placement, String message, boolean showNotification) {
        if(!m_bInitialised){
            NMALib.Log.w(DEBUG_TAG, "Not launching video:"+placement);
            NMALib.Log.w(DEBUG_TAG, "Not initialised");
        }
        else{
        	// Any reward arrives later through didCompleteRewardedVideo in the delegate.
        	Chartboost.showRewardedVideo(placement);
        }
	}		
	
    /**Shows the more apps page, if initialised and online.*/
    @Override
    public void launchMoreGames(final Activity activity, final String placement){
    	if(!m_bInitialised){
            NMALib.Log.w(DEBUG_TAG, "Not launching more games"+placement);
            NMALib.Log.w(DEBUG_TAG, "Not initialised");
        }
        else if(!Utils.isNetworkAvailable(activity)){
            NMALib.Log.w(DEBUG_TAG, "Not launching more games:"+placement);
            NMALib.Log.w(DEBUG_TAG, "No internet");
        }
        else{
            NMALib.Log.d(DEBUG_TAG, "Launching ChartBoost More Games Widget."+"Placement does not matter for this add provider");
            // Unlike launchInterstitial, this calls the SDK on the caller's thread.
            Chartboost.showMoreApps(placement);
        }
	}

    /**Forwards the activity event to the SDK.*/
    @Override
    public void onStart(){
    	NMALib.Log.d(DEBUG_TAG, "OnStart()");
      if(m_bInitialised){
        // Lifecycle events always go against the main activity, whichever activity launched an ad.
        Chartboost.onStart(NMALib.getMainActivity());
      }
    }
    /**Forwards the activity event to the SDK.*/
    @Override
    public void onStop(){
    	NMALib.Log.d(DEBUG_TAG, "onStop()");
    	if(m_bInitialised){
            Chartboost.onStop(NMALib.getMainActivity());
    	}
    }
    /**Forwards the activity event to the SDK.*/
    @Override
    public void onDestroy(){
    	NMALib.Log.d(DEBUG_TAG, "onDestroy()");
    	if(m_bInitialised){
            Chartboost.onDestroy(NMALib.getMainActivity());            
    	}
    }
    /**Forwards the activity event to the SDK.*/
    @Override
    public void onPause(){
    	NMALib.Log.d(DEBUG_TAG, "onPause");
      if(m_bInitialised){
        Chartboost.onPause(NMALib.getMainActivity());        
      }
    }
    /**Forwards the activity event to the SDK.*/
    @Override
    public void onResume(){
    	NMALib.Log.d(DEBUG_TAG, "onResume");
      if(m_bInitialised){
        Chartboost.onResume(NMALib.getMainActivity());
      }
    }
    /**Forwards the back press to the SDK while one of its views is visible.*/
    @Override
    public void onBackPressed() {
        if (m_bInitialised) {
            // The back press is passed on only while an SDK view is showing.
            if (Chartboost.isAnyViewVisible())
                Chartboost.onBackPressed();            
        }
    }
    
    @Override
    public void onBannerVisibilityChange(boolean visible) {
		NMALib.Log.d(DEBUG_TAG, "onBannerVisibilityChange "+ visible);

    }

    @Override
    public void adBannerViewToAdLayout() {
		NMALib.Log.d(DEBUG_TAG, "adBannerViewToAdLayout");

    }
    
    /**
     * Builds a new delegate in the static field. It reaches the SDK only through the setDelegate
     * call in init(), so calling this alone does not change the active delegate.
     */
    public void setChartboostDelegate() {
    	m_ChartBoostDelegate = new ChartboostDelegate () {

    		/**
    		 * Ask if an interstitial should be requested from the server. Always allowed here.
    		 */
    		@Override
    		public boolean shouldRequestInterstitial(String currentLocation) {
    			return true;
    		}

    		/**
    		 * Ask if an interstitial should be displayed. Always allowed here.
   			 */
    		@Override
    		public boolean shouldDisplayInterstitial(String currentLocation) {
    		return true;
    		}

    		/**
    		 * The interstitial has been successfully cached, and may be shown to the user, at a convenient
   			 * time, using Chartboost.showInterstitial()
   			 */
    		@Override
    		public void didCacheInterstitial(String currentLocation) {
    			NMALib.Log.d(DEBUG_TAG, "didCacheInterstitial: " + currentLocation);
    		}

    		/**
    		 * The interstitial failed to load.
   			 */
    		@Override
    		public void didFailToLoadInterstitial(String currentLocation, CBError.CBImpressionError err) {
    		    // Failures are reported with the location as placement and the error enum name as
    		    // the message.
    		    NMALib.onAdFailure(currentLocation, err.name());
    			NMALib.Log.d(DEBUG_TAG, "didFailToLoad " + currentLocation + " with error: " + err.name());
    		}

    		/**
   			 * The user has dismissed this interstitial; another one is cached for the same location.
   			 */
    		@Override
    		public void didDismissInterstitial(String currentLocation) {
    		    NMALib.onAdDismiss(currentLocation); 
    		    NMALib.Log.d(DEBUG_TAG, "didDismissInterstitial " + currentLocation);
    		    // This calls the SDK directly, not cacheInterstitial(), so it skips the
    		    // isCachingEnabled() and initialisation checks.
    		    Chartboost.cacheInterstitial(currentLocation);
    		}

    		/**
   			 * The user has closed the interstitial.
   			 */
    		@Override
    		public void didCloseInterstitial(String currentLocation) {
    			NMALib.Log.d(DEBUG_TAG, "didCloseInterstitial " + currentLocation);
    		}
    		
    		/**
   			 * The user has clicked the interstitial.
   			 */
    		@Override
    		public void didClickInterstitial(String currentLocation) {
    			NMALib.Log.d(DEBUG_TAG, "didClickInterstitial " + currentLocation);    			
    		}
    		
    		/**
   			 * The interstitial has just been shown to the user.
   			 */
    		@Override
    		public void didDisplayInterstitial(String currentLocation) {
    			NMALib.onAdDisplay(currentLocation);
    			NMALib.Log.d(DEBUG_TAG, "didShowInterstitial " + currentLocation);    			
    		}

    		/************************
   			 * MORE APPS DELEGATES
   			 ***********************/

			@Override
			public boolean shouldRequestMoreApps(String locationId) {
				return true;
			}

			@Override
			public boolean shouldDisplayMoreApps(String locationId) {
				return true;
			}

			@Override
			public void didFailToLoadMoreApps(String locationId, CBError.CBImpressionError error) {
    			// More-apps load failures are only logged and are not reported to NMALib.
    			NMALib.Log.d(DEBUG_TAG, "didFailToLoadMoreApps with error: " + error.name());				
			}

			@Override
			public void didCacheMoreApps(String locationId) {
    			NMALib.Log.d(DEBUG_TAG, "didCacheMoreApps");				
			}

			@Override
			public void didDismissMoreApps(String locationId) {
    			// More-apps dismissal and display reach NMALib with a null placement, unlike
    			// interstitial events.
    			NMALib.onAdDismiss(null);
    			NMALib.Log.d(DEBUG_TAG, "didDismissMoreApps");		
			}

			@Override
			public void didCloseMoreApps(String locationId) {
    			NMALib.Log.d(DEBUG_TAG, "didCloseMoreApps");				
			}

			@Override
			public void didClickMoreApps(String locationId) {
    			NMALib.Log.d(DEBUG_TAG, "didClickMoreApps");				
			}

			@Override
			public void didDisplayMoreApps(String locationId) {
    			NMALib.Log.d(DEBUG_TAG, "didShowMoreApps");	
    			NMALib.onAdDisplay(null);
			}
			
			@Override
			public void didFailToRecordClick(String uri, CBError.CBClickError error) {
			    // The click URI is reported in the placement slot.
			    NMALib.onAdFailure(uri, error.name());
    			NMALib.Log.d(DEBUG_TAG, "didFailToLoadUrl " + uri);
			}
			 
			/**
			   * ************************
			   * REWARDED VIDEO DELEGATES
			   * ************************
			   */
			@Override
		    public boolean shouldDisplayRewardedVideo(String location) {
		        return true;
		    }

		    @Override
		    public void didCacheRewardedVideo(String location) {
		        NMALib.Log.d(DEBUG_TAG, "didCacheRewardedVideo");
		    }

		    @Override
		    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
		        // Rewarded video failures are only logged, so NMALib gets no failure for them.
		        NMALib.Log.d(DEBUG_TAG, "didFailToLoadRewardedVideo with error " + error.name());
		    }

		    @Override
		    public void didDismissRewardedVideo(String location) {
		        NMALib.Log.d(DEBUG_TAG, "didDismissRewardedVideo");
		    }

		    @Override
		    public void didCloseRewardedVideo(String location) {
		        NMALib.Log.d(DEBUG_TAG, "didCloseRewardedVideo");
		    }

		    @Override
		    public void didClickRewardedVideo(String location) {
		        NMALib.Log.d(DEBUG_TAG, "didClickRewardedVideo");
		    }

		    @Override
		    public void didCompleteRewardedVideo(String location, int reward) {
		        NMALib.Log.d(DEBUG_TAG, "didCompleteRewardedVideo with reward " + reward);
		        // Only completion reaches NMALib; the amount comes from the SDK, and the second
		        // argument is always false here.
		        NMALib.onRewardReceived(reward, false);
		    }

		    @Override
		    public void didDisplayRewardedVideo(String location) {
		        NMALib.Log.d(DEBUG_TAG, "didDisplayRewardedVideo");
		    }
    	
    	};
		
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}

    @Override
    /**Returns whether any Chartboost view is currently visible*/
    public boolean isAnyInterstitialDisplayed(){
      if(m_bInitialised){
        // Counts any visible SDK view, including the more-apps page and rewarded video, not only
        // interstitials.
        return (Chartboost.isAnyViewVisible());
      }
      return false;
    }
}
