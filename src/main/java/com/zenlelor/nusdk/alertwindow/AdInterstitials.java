/*
 * Loads, fetches and shows full-screen ads for numbered entry points from two sources: AdMob
 * interstitials and Tapjoy featured apps. init sets up a main-thread handler, a network thread and
 * one shared connection; updateAds then fetches both entry-point lists from the server on that
 * thread, parses them into m_ads and m_featApp and saves them to private files, while loadAds
 * rebuilds the maps from those files. getAd picks the first source by the entry point's priority
 * and falls back to the other when the first has no ID or fails. A loaded ad is shown at once when
 * auto-show is on, and otherwise reported through the callback for a later showAd. Loaded, failed
 * and shown events are posted to the network thread and sent to the server.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.tapjoy.NuTapjoy;
import com.zenlelor.util.net.WebConnection;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdInterstitials
{	
	/**
	 * Sent as the type query parameter to the alert-window server, and stored in m_Current to mark
	 * an AdMob interstitial as the loaded ad; the next constant does the same for a Tapjoy
	 * featured app.
	 */
	private static final int ALERT_TYPE_INTERSTITIAL = 4;
	private static final int ALERT_TYPE_FEATURED_APP = 5;
	
	/**
	 * Names the source whose ad showAd will display: 0 when there is none, otherwise one of the
	 * two type constants. It is set when a load succeeds and reset to 0 when an ad is dismissed.
	 */
	private static int m_Current = 0;
	private static WebConnection m_ResponseConn = null;
	private static Handler m_mainHand = null;
	private static Handler m_netHand = null;
	/**
	 * Holds the most recent AdMob request; getAdMob replaces it on every call, and its listener
	 * ignores callbacks from any earlier ad.
	 */
	private static NuInterstitialAd m_inter = null;
	private static boolean m_bAutoShow = false;
	/**
	 * Maps an entry point to its AdMob ad unit ID; an inactive entry is kept with an empty ID, so
	 * getAdMob passes it on to Tapjoy.
	 */
	private static HashMap<Integer, String> m_ads = new HashMap<Integer, String>();
	/**
	 * Maps an entry point to a fixed marker string; only whether the key is present matters, and
	 * only active entries are stored.
	 */
	private static HashMap<Integer, String> m_featApp = new HashMap<Integer, String>();
	/**
	 * Filled by callers through setPriority; getAd treats an entry point with no entry here as
	 * AdMob_First.
	 */
	private static HashMap<Integer, AdPriority> m_adPrior = new HashMap<Integer, AdPriority>();
	/**
	 * True from showAd until the ad is dismissed (AdMob) or the activity resumes (Tapjoy); while
	 * it is set, getAd and getFeaturedApp start no new request.
	 */
	private static boolean m_bShowing = false;
	private static Activity m_mainAct = null;
	private static InterstitialCallBack m_cb = null;
	private static String INTERSTITIAL_FILE = "InterstitialSave.dat";
	private static String FEATURED_APP_FILE = "FeaturedAppSave.dat";
	
	private static String INTERSTITIAL_FAILED = "INTERSTITIAL.FAILED";
	private static String INTERSTITIAL_LOADED = "INTERSTITIAL.LOADED";
	private static String INTERSTITIAL_SHOWN ="INTERSTITIAL.SHOWN";
	
	private static boolean m_bTest = false;
	
	public enum AdPriority
	{
		/**
		 * The Tapjoy featured app is tried first, and AdMob is used if Tapjoy fails or has no
		 * entry.
		 */
		TJ_First,
		/**
		 * AdMob is tried first, and Tapjoy is used if AdMob has no ID or fails to receive an ad.
		 */
		AdMob_First
	}
	
	/**
	 * Posted to the network thread's handler by reportEvent. It shares m_ResponseConn with
	 * getInterAds and waits for the server's answer before returning.
	 */
	static private class ReportRunnable implements Runnable
	{
		String m_type = "";
		int m_adSource = 0;
		public ReportRunnable()
		{
			
		}

		@Override
		public void run()
		{
			String sValue = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
			if(m_ResponseConn != null)
			{
				// With type INTERSTITIAL.SHOWN and source 1, the request becomes the events URL
				// followed by ?type=INTERSTITIAL.SHOWN&values[interstitialSource]=1.
				sValue = sValue+"?type="+m_type;
				m_ResponseConn.addUniteInitHeader();
				m_ResponseConn.enableEncryption(true);
				m_ResponseConn.setEncryptionKey(NuCore.getGameKey());
				//add on the post data
				sValue += String.format("&values[%s]=%d", "interstitialSource",m_adSource);
				m_ResponseConn.sendRequest(sValue);
				m_ResponseConn.waitForServerResponse(); //block until it completes
			}
		}
		
	}
	
	
	//AdMob interstitial carrying its entry point and priority
	static class NuInterstitialAd extends InterstitialAd
	{
		/**
		 * The entry point and priority are stored on the ad so that the failure callback can run
		 * the fallback for the right entry.
		 */
		int adID = 0;
		AdPriority priority = AdPriority.AdMob_First;

		public NuInterstitialAd(Activity activity, String adUnitId)
		{
			super(activity,adUnitId);
		}		
	}
	
	/**
	 * Base type carrying the entry point and priority; getFeaturedApp subclasses it anonymously to
	 * supply the real responses.
	 */
	static class NuTapjoyFeaturedAppNotifier implements TapjoyFeaturedAppNotifier
	{
		int adID = 0;
		AdPriority priority = AdPriority.AdMob_First;
		
		@Override
		public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject)
		{

		}

		@Override
		public void getFeaturedAppResponseFailed(String errorMessage)
		{

		}		
	}
	
	
	// Callback listener
	public static interface InterstitialCallBack
	{
		/**
		 * Called on the main thread after updateAds; the argument is true when at least one of the
		 * two lists was fetched and parsed.
		 */
		public void onAdListPopulated(boolean bSucess);
		/**
		 * Called with true when an ad has loaded and auto-show is off, so the caller may call
		 * showAd; called with false when the last source tried fails to load.
		 */
		public void onAdDownload(boolean bSucess);
	}
	
	/**
	 * Must run before updateAds, getAd or reportEvent. The server round trips wait for their
	 * answers, so they run one after another on a thread of their own; m_mainHand brings the
	 * callback back to the UI thread.
	 */
	public static void init(Activity activity,InterstitialCallBack cb, boolean bTest)
	{
		m_mainAct = activity;
		m_mainHand = new Handler(activity.getMainLooper());
		// The network thread is created once and reused by later init calls, while the main
		// handler, connection, callback and test flag are replaced on each call.
		if(m_netHand == null)
		{
			HandlerThread netThread = new HandlerThread("AdInterstitials");
			netThread.start();
			m_netHand = new Handler(netThread.getLooper());
		}
		m_ResponseConn = new WebConnection();
		m_cb = cb;
		m_bTest = bTest;
	}
	
	private static void clearAds(int nAdType)
	{
		// Any other type leaves both maps untouched.
		if(nAdType == ALERT_TYPE_INTERSTITIAL)
			m_ads.clear();
		else if(nAdType == ALERT_TYPE_FEATURED_APP)
			m_featApp.clear();
	}
	
	public static void setAutoShow(boolean bAuto)
	{
		m_bAutoShow = bAuto;
	}
	
	public static void setPriority(int adID, AdPriority pri)
	{
		m_adPrior.put(adID, pri);
	}
	
	public static AdPriority getPriority(int adID)
	{
		return m_adPrior.get(adID);
	}
	
	public static boolean getAutoShow()
	{
		return m_bAutoShow;
	}
	
	/**
	 * Does nothing before init or while an ad is showing, and reports NoAdSourceProvided when
	 * neither map has a non-empty entry for adID.
	 */
	public static void getAd(int adID)
	{
		//No context, or no listener
		if(m_mainAct == null || m_cb == null)
			return;
		
		AdPriority pri = getPriority(adID);
		if(pri == null)
		{
			pri = AdPriority.AdMob_First;
		}
		
		String admob = m_ads.get(adID);
		String tapjoy = m_featApp.get(adID);
		
		// Example: m_ads holds "" for an inactive entry and m_featApp has no key, so both tests
		// pass and an error is sent instead of a request.
		if((admob == null || admob.length() <= 0) && (tapjoy == null || tapjoy.length() <= 0))
		{
			NuCore.notifyErrorListener(new AdInterstitialsErrors.NoAdSourceProvided("No Ad For: "+adID));
			return;
		}
		
		if(m_bShowing)
			return;
		
		if(m_mainAct != null)		
		{
			if(pri == AdPriority.AdMob_First)
			{
				// Each branch tries its first source and hands over to the other through getAdMob
				// or getFeaturedApp with the same priority, so the fallback happens at most once.
				getAdMob(admob, adID,pri);
			}
			else
			{
				getFeaturedApp(tapjoy,adID,pri);
			}
		}
	}

	private static void getAdMob(String adId,final int adID,final AdPriority pri)
	{
		// With AdMob_First an empty ID passes the request to Tapjoy; with TJ_First Tapjoy has
		// already been tried, so the method just returns.
		if(adId == null || adId.length() <= 0)
		{
			//fallback to Tapjoy
			if(pri == AdPriority.AdMob_First)
			{
				getFeaturedApp(m_featApp.get(adID), adID, pri);
			}
			
			//there is no Admob ID
			return;
		}
			
		m_inter = new NuInterstitialAd(m_mainAct, adId);
		m_inter.adID = adID;
		m_inter.priority = pri;
		m_inter.setAdListener(new AdListener() 
		{
			@Override
			public void onDismissScreen(Ad ad)
			{
				// Ignores events from an ad that a later getAdMob call has replaced.
				if(m_inter != ad)
					return;
				// With m_Current cleared after dismissal, a later showAd does nothing until a new
				// ad loads.
				m_Current = 0;
				m_bShowing = false;
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
			{
				if(m_inter != ad)
					return;
				
				// With TJ_First, Tapjoy has already been tried, so this failure is the final one.
				if(m_inter.priority == AdPriority.AdMob_First)
				{
					//fallback to Tapjoy
					getFeaturedApp(m_featApp.get(m_inter.adID),m_inter.adID,m_inter.priority);
				}
				else
				{
					m_cb.onAdDownload(false);
					reportEvent(INTERSTITIAL_FAILED,1);
				}
			}

			@Override
			public void onLeaveApplication(Ad ad)
			{
			}

			@Override
			public void onPresentScreen(Ad ad)
			{
			}

			@Override
			public void onReceiveAd(Ad ad)
			{
				if(m_inter != ad)
					return;
				
				// m_Current is set before showAd so that showAd takes the AdMob branch.
				m_Current = ALERT_TYPE_INTERSTITIAL;
				reportEvent(INTERSTITIAL_LOADED,1);
				
				if(m_bAutoShow)
				{
					showAd();
				}
				else
				{
					m_cb.onAdDownload(true);
				}
			}
		});
		
		//Setup ad request
		AdRequest adRequest = new AdRequest();
		// The m_bTest flag from init marks this as a test request.
		adRequest.setTesting(m_bTest);
		
		m_inter.loadAd(adRequest);
	}
	
	
	private static void getFeaturedApp(String featAppID, final int adID,final AdPriority pri)
	{
		// No Tapjoy request is made while an ad is showing or when the entry point has no marker.
		if(!m_bShowing && featAppID != null && m_mainAct != null)
		{
			// initialize Tapjoy
			if(!NuTapjoy.isTapjoyEnabled())
				NuTapjoy.initTapjoy(m_mainAct);
			
			NuTapjoyFeaturedAppNotifier notifier = new NuTapjoyFeaturedAppNotifier()
			{
				
				@Override
				public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredAppObject)
				{
					m_Current = ALERT_TYPE_FEATURED_APP;
					if(m_bAutoShow)
						showAd();
					else
						m_cb.onAdDownload(true);
				}

				@Override
				public void getFeaturedAppResponseFailed(String error)
				{
					// Mirrors the AdMob listener: TJ_First falls back to AdMob, while AdMob_First
					// has already tried AdMob and reports the failure.
					if(pri == AdPriority.TJ_First)
					{
						getAdMob(m_ads.get(adID), adID, pri);
					}
					else
					{
						m_cb.onAdDownload(false);
						reportEvent(INTERSTITIAL_FAILED,1);
					}
				}				
			};
			
			notifier.adID = adID;
			notifier.priority = pri;		
			
			NuTapjoy.getTapjoy().getFeaturedApp(notifier);	
		}
		else
		{
			// When Tapjoy cannot be asked, only TJ_First moves on to AdMob; with AdMob_First,
			// AdMob was already tried.
			if(pri == AdPriority.TJ_First)
			{
				getAdMob(m_ads.get(adID), adID, pri);
			}
		}
	}
	
	/**
	 * Fetches both lists on the network thread. onAdListPopulated(false), on the main thread, is
	 * sent only when neither list was fetched and parsed.
	 */
	public static void updateAds()
	{
		// m_netHand is not checked here because init creates it together with these three.
		if(m_ResponseConn == null || m_mainHand == null || m_cb == null)
		{
			NuCore.notifyErrorListener(new AdInterstitialsErrors.Initialize("Module was not initialized successfully before update call"));
			return;
		}
		
		//Handle update on the network thread
		m_netHand.post(new Runnable()
		{
			
			@Override
			public void run()
			{
				//make sure Core is initialized
				if(!NuCore.isInitSuccessfull())
					NuCore.notifyErrorListener(new AdInterstitialsErrors.CoreNotInitialized("Core Not Ready, Before Use"));
				
				// The two fetches run one after another because they share m_ResponseConn and each
				// waits for its answer; the results are held in finals for the main-thread post.
				final boolean bGotFeaturedApps = getInterAds(ALERT_TYPE_FEATURED_APP);
				final boolean bGotInterstitials = getInterAds(ALERT_TYPE_INTERSTITIAL);
				m_mainHand.post(new Runnable()
				{
					@Override
					public void run()
					{
						if(bGotFeaturedApps || bGotInterstitials)
							m_cb.onAdListPopulated(true);
						else
							m_cb.onAdListPopulated(false);
					}
				});
			}
		});
	}
	
	
	/**
	 * Returns true only when the server answered with no connection error, the body was non-empty
	 * and every array element parsed; the map for nAlertType is then replaced and the raw array
	 * saved for loadAds. An empty body returns false and keeps the old map.
	 */
	private static boolean getInterAds(int nAlertType)
	{
		String strURL = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow));
		
		String strCompleteURL = strURL + "?type="+nAlertType;
	
		m_ResponseConn.addUniteInitHeader();
		m_ResponseConn.enableEncryption(true);
		m_ResponseConn.setEncryptionKey(NuCore.getGameKey());
		m_ResponseConn.sendRequest(strCompleteURL);
		m_ResponseConn.waitForServerResponse();
		
		int nCommErr = m_ResponseConn.getError();
		//-1 means no communication error
		if(nCommErr == -1)
		{
			String strServerResponse = m_ResponseConn.getResponseBody();
			
			if(!strServerResponse.equalsIgnoreCase(""))
			{
				int nOffset = 0;
				
				//Clear out existing ads
				clearAds(nAlertType);
				
				//parse out the json array
				JSONArray jsObj = null;
				boolean bException = false;
				try
				{
					jsObj = new JSONArray(strServerResponse);
					while(nOffset < jsObj.length())
					{
						JSONObject ad = jsObj.getJSONObject(nOffset);
						parseJSON(nAlertType, ad);
						nOffset++;
					}
				} catch (JSONException e1)
				{
					bException  = true;
					e1.printStackTrace();
				}
				
				if(!bException)
				{
					// Saving only after a full parse means a failed parse never overwrites the
					// saved file.
					saveAds(nAlertType, jsObj);
				}
				else
				{
					clearAds(nAlertType);
				}
				return !bException;
			}
		}
		else
		{
			NuCore.notifyErrorListener(new AdInterstitialsErrors.NetworkConnection("Connection Error: "+ nCommErr));
		}
			
		return false;
	}
	
	/**
	 * Counts the file's bytes by reading it in 4-byte chunks until read returns -1; a missing or
	 * unreadable file gives 0.
	 */
	private static int getFileLen(String strFilePath)
	{
		try
		{
			int nLen = 0;
			FileInputStream ad = m_mainAct.openFileInput(strFilePath);			
			int nLastRead = 0;
			byte[] buff = new byte[4];
			while (nLastRead >= 0)
			{
				nLastRead = ad.read(buff, 0, 4);
				if(nLastRead < 0)
					break;
				nLen += nLastRead;
			}
			ad.close();
			return nLen;
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Rebuilds one map from its saved file. With no file the length is 0 and the string stays
	 * empty, so new JSONArray("") throws and the map ends up empty.
	 */
	private static void loadAd(int nAlertType)
	{
		if(m_mainAct != null)
		{
			String strSaveFile = INTERSTITIAL_FILE;
			if(nAlertType == ALERT_TYPE_FEATURED_APP)
				strSaveFile = FEATURED_APP_FILE;
			int nLen = getFileLen(strSaveFile);
			String strAds = "";
			
			try
			{
				if(nLen > 0)
				{
					byte[] buffer = new byte[nLen];
					FileInputStream ad = m_mainAct.openFileInput(strSaveFile);
					ad.read(buffer, 0, nLen);
					strAds = new String(buffer);
					ad.close();
				}
			} catch (FileNotFoundException e)
			{
				strAds = "";
				e.printStackTrace();
			} catch (IOException e)
			{
				strAds = "";
				e.printStackTrace();
			}
			
			// The map is cleared first, so the saved entries replace the current ones rather than
			// merging with them.
			clearAds(nAlertType);
			
			//parse out the json array
			JSONArray jsObj = null;
			boolean bException = false;
			try
			{
				jsObj = new JSONArray(strAds);
				int nOffset = 0;
				while(nOffset < jsObj.length())
				{
					JSONObject ad = jsObj.getJSONObject(nOffset);
					parseJSON(nAlertType, ad);
					nOffset++;
				}
			} catch (JSONException e1)
			{
				bException  = true;
				e1.printStackTrace();
			}
			
			if(bException)
			{
				clearAds(nAlertType);
			}
		}
	}
	
	/**
	 * Reads entryPointId and active, plus admobid for interstitials; an element missing any of
	 * these adds nothing, and negative entry points are skipped. Example:
	 * {"entryPointId":3,"active":0,"admobid":"x"} stores 3 → "" in m_ads, while the same element
	 * read as a featured app stores nothing.
	 */
	private static void parseJSON(int nAlertType, JSONObject ad)
	{
		String strAdID = "";
		int nActive = 0;
		boolean bException = false;
		int nAdID = -1;
		
		//Extract the values out of the JSON Object
		try
		{
			nAdID = ad.getInt("entryPointId");
			nActive = ad.getInt("active");
			if(nAlertType == ALERT_TYPE_INTERSTITIAL)
				strAdID = ad.getString("admobid");
		} catch (JSONException e)
		{
			bException = true;
			e.printStackTrace();
		}
		
		//Add the extracted values to the Hashmap
		if(!bException)
		{
			if(nAlertType == ALERT_TYPE_INTERSTITIAL)
			{
				if(nActive != 1)
					strAdID = "";
				if(nAdID >= 0)
					m_ads.put(nAdID, strAdID);
			}
			else if(nAlertType == ALERT_TYPE_FEATURED_APP)
			{
				if(nActive == 1)
					m_featApp.put(nAdID, "FeaturedApp");
			}					
		}
	}
	
	/**
	 * Writes the array's JSON text to the private file for its type, replacing what was there
	 * before; errors are only logged.
	 */
	private static void saveAds(int nAlertType, JSONArray jsArray)
	{
		if(jsArray != null && m_mainAct != null)
		{
			try
			{
				String strFileName = INTERSTITIAL_FILE;
				if(nAlertType == ALERT_TYPE_FEATURED_APP)
					strFileName = FEATURED_APP_FILE;
				
				FileOutputStream fos = m_mainAct.openFileOutput(strFileName,Context.MODE_PRIVATE);
				byte[] buff = jsArray.toString().getBytes();
				fos.write(buff, 0, buff.length);
				fos.close();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();			
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Restores both maps from the files that saveAds wrote, so ads can be used without a network
	 * update.
	 */
	public static void loadAds()
	{
		loadAd(ALERT_TYPE_INTERSTITIAL);
		loadAd(ALERT_TYPE_FEATURED_APP);
	}
	
	/**
	 * Intended to be called from the respective
	 * Activity onResume() method
	 */
	public static void onResume()
	{
		if(m_bShowing == false)
			return;
		
		// AdMob interstitials clear the showing state in onDismissScreen, but a Tapjoy full-screen
		// ad has no such callback here, so returning to the activity counts as its dismissal.
		if(m_Current == ALERT_TYPE_FEATURED_APP)
		{
			m_bShowing = false;
			m_Current = 0;
		}
	}
	
	/**
	 * Shows whichever ad m_Current names, and does nothing when m_Current is 0. An AdMob ad that
	 * is not ready yet reports AdInterstitialNotReadyToShow and leaves m_bShowing false.
	 */
	public static void showAd()
	{
		if(m_Current == ALERT_TYPE_INTERSTITIAL)
		{
			if(m_inter != null)
			{
				if(m_inter.isReady())
				{
					// m_bShowing is set before show so that a getAd call during display is
					// ignored.
					m_bShowing = true;
					reportEvent(INTERSTITIAL_SHOWN,1);
					m_inter.show();
				}
				else
				{
					NuCore.notifyErrorListener(new AdInterstitialsErrors.AdInterstitialNotReadyToShow("Ad Not Ready Yet"));
				}
			}
		}
		else if(m_Current == ALERT_TYPE_FEATURED_APP)
		{		
			if(!NuTapjoy.isTapjoyEnabled())
				NuTapjoy.initTapjoy(m_mainAct);
			
			m_bShowing = true;
			reportEvent(INTERSTITIAL_SHOWN,1);
			NuTapjoy.getTapjoy().showFeaturedAppFullScreenAd();
		}
	}
	
	/**
	 * Does nothing before init. The event is sent later on the network thread, not inside this call.
	 */
	static private void reportEvent(String type,int adSrc)
	{
		//confirm we are good to go
		if(m_mainHand == null)
			return;
		
		// Posting to the network thread keeps the request off the caller's thread and queues it
		// behind any update that uses the same connection.
		ReportRunnable run = new ReportRunnable();
		run.m_type = type;
		run.m_adSource = adSrc;
		m_netHand.post(run);
	}

}
