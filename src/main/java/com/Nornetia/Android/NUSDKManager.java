/*
 * Connects a ClawActivity to the NuSDK. initNUSDKManager must run first: it stores the activity
 * and creates a main-looper Handler, which onCreate and JShowAlertWindow post their work to.
 * onCreate's task starts NuCore with this class's single instance as listener, then sets up the
 * alert window. The other lifecycle methods forward straight to NuCore with the stored activity.
 */
package com.Nornetia.Android;

import android.os.Handler;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.alertwindow.AlertWindowListener;
import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.NuListener;
import com.zenlelor.nusdk.core.NuNotifyEvent;
import com.vellafen.DoodleFit2.R;

public class NUSDKManager implements NuListener
{
	static ClawActivity m_MainObject;
	private Handler nuSDKHandler;
	static NUSDKManager m_pListener = null;
	
	private final static int GAME_ENTRYPOINT_ID = 91;
	
	/**
	 * Initialize the alert window for the current market
	 */
	private static void JInitAlertWindow(){
					
		// Only Nook and Amazon IAP builds call AlertWindow.init; any other build type leaves the
		// alert window uninitialised.
		if(AppConfig.buildType == AppConfig.BUILD_TYPE_NOOK){
			AlertWindow.init(m_MainObject, true, null, null, Config.eMarket.Nook );
		}
		else if(AppConfig.buildType==AppConfig.BUILD_TYPE_AMAZON_IAP)
		{
			AlertWindow.init(m_MainObject, true, null, null, Config.eMarket.Amazon );
		}
	}
	
	/**
	 * Show the alert window
	 */
    public static void JShowAlertWindow()
	{
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
	    		
				// Both callbacks are empty, so visibility changes and in-game actions from the
				// alert window are ignored.
				AlertWindow.setInGameActionListener(new AlertWindowListener(){

					@Override
					public void onAlertVisibilityChanged(boolean hasAlerts) {
					}
	
					@Override
					public void onInGameActionReceived(String pGameAction) {
					}
	
				});
	    		
				AlertWindow.getAlerts(ClawActivityCommon.mLayout, null, GAME_ENTRYPOINT_ID, 0, 0, true); 
			}
		};

		// If initNUSDKManager has not run, m_pListener is null; the NullPointerException is caught
		// and printed, and no alerts are requested.
		try{
			m_pListener.nuSDKHandler.post(runnable);
		}catch(Throwable e){
			e.printStackTrace();
		}	
    }
	
    /**
     * Initialise the NUSDKManager
     * @param pClawActivity
     */
    public static void initNUSDKManager(ClawActivity pClawActivity){
    	m_MainObject=pClawActivity;
    	m_pListener = new NUSDKManager();
    	// Binding the handler to the main looper makes posted runnables run on the UI thread,
    	// whatever thread the caller is on.
    	m_pListener.nuSDKHandler = new Handler(m_MainObject.getMainLooper());
    }
    
    
    public static void onCreate(){
    	
    	System.out.println("----- pam on create");
    	
    	Runnable runnable = new Runnable(){
			@Override
			public void run() {
				
				NuCore.onCreate(m_MainObject);

				// NuCore is always configured for the Google market, even when the alert window is
				// set up for Nook or Amazon; m_pListener receives its onError and onNotify calls.
				NuCore.init(new NuCore.ConfigInfo(
							ClawActivity.class, 
							R.drawable.icon, 
							"1.0", 
							"YOUR_NUSDK_APP_KEY", 
							Config.eMarket.Google), 
							m_MainObject, m_pListener); 
				
				NUSDKManager.JInitAlertWindow();	
				
			}};
		try{
			m_pListener.nuSDKHandler.post(runnable);
		}catch(Throwable e){
			e.printStackTrace();
		}	
    }
    
    
    public static void onDestroy(){
    	NuCore.onDestroy(m_MainObject);
    }
    
    public static void onPause(){
    	NuCore.onPause(m_MainObject);
    }
    
    public static void onRestart(){
    	NuCore.onRestart(m_MainObject);
    }
    
    public static void onResume( RelativeLayout pRelativeLayout ){
    	// Unlike the other lifecycle forwards, resume is skipped when either the activity or the
    	// layout is null.
    	if(m_MainObject!=null && pRelativeLayout!=null)
    	NuCore.onResume(m_MainObject, pRelativeLayout);
    }
    
    public static void onStart(){
    	NuCore.onStart(m_MainObject);
    }
    
    public static void onStop(){
    	NuCore.onStop(m_MainObject);
    }
    
    @Override
	public void onError(NuError error) {
	}
    
	@Override
	public void onNotify(NuNotifyEvent event) {
	}
    
    
}
