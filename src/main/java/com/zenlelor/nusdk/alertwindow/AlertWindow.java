/*
 * Fetches a list of alerts from a server on a background thread and shows them one at a time over
 * a caller's layout, all through static state shared by the UI thread and the worker threads.
 * getAlerts starts a ResponseThread, which sends an encrypted request, parses the JSON array and
 * passes each entry to parseResponseJSON. That routine picks a modal dialog, a web view with or
 * without the skip button, or the MNG game list, and posts all view work to the Handler created in
 * init. The thread then polls the shared bGotoNextAlert flag before moving to the next entry; the
 * skip button, dialog dismissal, back handling, timers and the stop calls set that flag. init must
 * run before getAlerts, because later code uses the Handler, connection, layout and web view it
 * creates without null checks.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertWindow
{
	/**
	 * Keys looked up in each alert object through JSONMessagePayload; ALERT_IGA_KEY,
	 * ALERT_MARKET_KEY, ALERT_POPUP_KEY and ALERT_VCAST_KEY are instead compared against the start
	 * of URLs.
	 */
	private static final String ALERT_BG_COLOR_KEY	= "backgroundcolor";               
	private static final String ALERT_BODY_KEY		= "body";
	private static final String ALERT_BUTTONS_KEY	= "buttons";
	private static final String ALERT_HEIGHT_KEY		= "height";
	private static final String ALERT_IGA_KEY		= "iga";
	private static final String ALERT_MARKET_KEY		= "market:";
	private static final String ALERT_MDL_BUT_LABEL_KEY	= "label";
	private static final String ALERT_MDL_BUT_TYPE_KEY	= "type";
	private static final String ALERT_MNG_KEY		= "mng_alert";
	
	/**
	 * Keys of the nested MNG document, which arrives as a JSON string under "mng_alert" and is
	 * parsed on its own; the per-game fields are read from each object of the "mng_array" array.
	 */
	private static final String ALERT_MNG_ARRAY              = "mng_array";
	private static final String ALERT_MNG_BACKGROUND_URL     = "mng_background";
	private static final String ALERT_MNG_BG_TYPE            = "mng_bg_flag";
	private static final String ALERT_MNG_GAME_IMAGE         = "mng_image";
	private static final String ALERT_MNG_GAME_NAME          = "mng_game_name";
	private static final String ALERT_MNG_GAME_EXTRA         = "mng_info";
	private static final String ALERT_MNG_GAME_TYPE          = "mng_type";
	private static final String ALERT_MNG_GAME_TEXT          = "mng_text";
	private static final String ALERT_MNG_HEADER_URL         = "mng_image_header";
	private static final String ALERT_MNG_GAMES_TITLE_COLOR  = "mng_games_title_color";
	
	
	private static final String ALERT_POPUP_KEY		= "popup://";
	private static final String ALERT_TIMEOUT_KEY	= "timeout";
	private static final String ALERT_TITLE_KEY		= "title";
	private static final String ALERT_TYPE_KEY		= "type";
	private static final String ALERT_URL_KEY		= "url";
	private static final String ALERT_VCAST_KEY		= "vzw:";
	private static final String ALERT_WIDTH_KEY		= "width";
	private static final String ALERT_XPOS_KEY		= "pos_x";
	private static final String ALERT_YPOS_KEY		= "pos_y";

	/**
	 * Values of the alert "type" field. AT_MODAL gives an AlertDialog only when a "buttons" array
	 * exists, AT_WEBVIEW_SKIP a web view with the skip button and AT_MNG the game list; any other
	 * value, AT_WEBVIEW included, takes the in-game web view path without a skip button.
	 */
	public static final int AT_MODAL		= 1;
	public static final int AT_WEBVIEW_SKIP         = 2;
	public static final int AT_WEBVIEW		= 3;
	public static final int AT_MNG                  = 6;

	/**
	 * Values of each button's "type" field; AT_BUT_NEUTRAL also serves as the number of button
	 * entries read.
	 */
	private static final int AT_BUT_POSITIVE        = 1;
	private static final int AT_BUT_NEGATIVE        = 2;
	private static final int AT_BUT_NEUTRAL	        = 3;

	/**
	 * Static state read and written from the UI thread, ResponseThread and AlertTimerThread
	 * without locking.
	 */
	private static AlertWindowListener inGameActionListener;
	private static Handler m_ActivityHandler = null;
	private static Activity m_OwnerActivityContext = null;
	/**
	 * m_bShowLoadingBar selects the full-screen loading mode chosen in getAlerts;
	 * m_bStopGetAlertsFunction is set by handleBackButton so the running thread returns before
	 * showing any alert.
	 */
	private static boolean m_bShowLoadingBar = false;
	private static boolean m_bStopGetAlertsFunction = false;
	
	/**
	 * Alpha from 0 to 255 applied to the layout background while the MNG view or the loading
	 * screen is up; hideMngView puts it back to 255.
	 */
	private static int m_nMNGBgAlpha = 150;
	/**
	 * Position and size of the MNG view as percentages of the screen, kept so getMNGLayoutParams
	 * can rebuild its layout after a dimension reset.
	 */
	private static float m_nMNGHeight;
	private static float m_nMNGposX;
	private static float m_nMNGposY;
	private static float m_nMNGWidth;

        /**
         * Market id appended to the request URL as marketID; the default -1 leaves the parameter
         * out.
         */
        private static int m_nMNGMarketID = -1;
        private static AlertLayout m_AlertModuleLayout = null;
	private static WebView m_WebView = null;
	private static AlertWindowButton m_SkipButton = null;
	private static WebConnection m_AlertResponseConn = null;
	/**
	 * m_bIsLoaded turns true when the web view finishes a page, and AlertTimerThread waits for it
	 * before counting. While m_bAcceptAlert is false a ResponseThread returns from run without
	 * sending a request.
	 */
	private static boolean m_bIsLoaded = false;
	private static boolean m_bAcceptAlert = true;
	private static NAWMngView m_pMNGView = null;
	
	private static boolean m_bIsEncryptionEnabled = false;

	/**
	 * Counters used only to number thread names.
	 */
	private static int m_iResponseThreadCounter = 0;
	private static int m_iAlertTimerThreadCounter = 0;

	private static Thread m_pAlertTimerThread = null;

	/**
	 * bGotoNextAlert releases ResponseThread's wait on the current alert, bCancel ends the walk
	 * through the list, and bShuttingDown, set by stopAll, breaks out after the current alert.
	 */
	private static boolean bGotoNextAlert = false;
	private static boolean bCancel = false;
	private static boolean bShuttingDown = false;

	private static ResponseThread crtResponseThread = null;

	/**
	 * Set when an alert is parsed and cleared by ResponseThread.reset, so it spans the whole list
	 * rather than one view.
	 */
	private static boolean m_bAlertVisible = false;

	static int tickCount = 0;
	static boolean pauseRotate = false;


	/**
	 * Converts the stored MNG percentages to pixels of the default display. Example: on a 1280x720
	 * screen, posX 10 and width 80 give a left margin of 128 px and a width of 1024 px; the right
	 * and bottom margins stay 0.
	 */
	private static RelativeLayout.LayoutParams getMNGLayoutParams()
	{
		DisplayMetrics dm = new DisplayMetrics();
		m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		final float fMNGRealPosX = m_nMNGposX /100.f;
		final float fMNGRealPosY = m_nMNGposY /100.f;
		final float fMNGRealWidth = m_nMNGWidth/100.f;
		final float fMNGRealHeight = m_nMNGHeight/100.f;
		final int iNotchBackgroundPosX = (int) (dm.widthPixels * fMNGRealPosX);
		final int iNotchBackgroundPosY = (int) (dm.heightPixels * fMNGRealPosY);
		final int iNotchBackgroundWidth = (int) (dm.widthPixels * fMNGRealWidth);
		final int iNotchBackgroundHeight = (int) (dm.heightPixels * fMNGRealHeight);
                
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iNotchBackgroundWidth, iNotchBackgroundHeight);
		lp.setMargins(iNotchBackgroundPosX, iNotchBackgroundPosY, 0, 0);
		return lp;
	}
	/**
	 * Returns true only when an MNG view was showing and is being removed, so the caller consumes
	 * the back press; every other path returns false, the first one without doing anything when
	 * the layout is not visible. It reads m_AlertModuleLayout directly, so init must have run.
	 */
	public static boolean handleBackButton()
	{
		if (View.VISIBLE != m_AlertModuleLayout.getVisibility())
		{
			return false;
		}
		
		//On Back Button click remove MNGview if shown or hide App button if shown:
                
		if (null!=m_pMNGView)
		{
			hideMngView(); // causes onAlertVisibilityChanged back to false
			return true;
		}
		// In loading-bar mode the stop flag makes the running ResponseThread return once its
		// response arrives instead of showing alerts, and the listener is told at once that
		// nothing is visible.
		if (m_bShowLoadingBar)
		{
			m_bStopGetAlertsFunction = true;

			if (null != AlertWindow.inGameActionListener)
			{
				inGameActionListener.onAlertVisibilityChanged(false);
			}
			hideView();
			
		}
		else
		{
			hideView();
		}
		// Released even when no alert is waiting; the loading indicators are hidden through the
		// Handler, like every other view change in this class.
		bGotoNextAlert = true;
		Runnable myRunnable;
		myRunnable = new Runnable()
		{
			public void run()
			{
				if (m_pNowLoading != null)
					m_pNowLoading.setVisibility(RelativeLayout.INVISIBLE);
				if (m_pProgressBar != null)
					m_pProgressBar.setVisibility(RelativeLayout.INVISIBLE);
			}
		};
		m_ActivityHandler.post(myRunnable);
		return false;
	}
	
	/**
	 * True only after init has built the layout and while it is visible; unlike isAlertVisible it
	 * reads view state, not a flag.
	 */
	public static boolean alertWindowIsShown()
	{
		return (m_AlertModuleLayout != null && View.VISIBLE == m_AlertModuleLayout.getVisibility());
	}
	
	/**
	 * Only the activity is swapped; views already built by init keep the first activity's context,
	 * while dialogs, intents and display metrics use the new one.
	 */
	public static void changeOwner(Activity ownerActivity)
	{
		m_OwnerActivityContext = ownerActivity;
	}
	
	/**
	 * ResponseThread.run turns encryption on and sets the game key before every request, so a call
	 * here only affects the connection until the next request.
	 */
	public static void disableEncryption()
	{
		m_bIsEncryptionEnabled = false;
		if (null!=m_AlertResponseConn)
			m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
	}

	/**
	 * A null key is reported and ignored; an empty key is reported but still goes through the
	 * padding below.
	 */
	public static void enableEncryption(String keyFromOwner)
	{
		if (null==keyFromOwner)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is null."));			
			return;
		}
		else if (keyFromOwner.length() <= 0)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.InvalidParameter("AlertWindow.enableEncryption: Passed Key is empty."));			
		}
		m_bIsEncryptionEnabled = true;
		int iLength = keyFromOwner.length();

		// the key is padded or cut to 16 characters
		if (iLength < 16)
		{
			// Example: a 3-character key gets 13 '0' characters appended, while a 20-character key
			// keeps only its first 16 through the substring below.
			for (int i=0; i<16-iLength; i++)
				keyFromOwner += "0";
		}
		else if (iLength > 16)
		{
			keyFromOwner = keyFromOwner.substring(0, 16);
		}
		// The flag is stored even when no connection exists yet, but the padded key is only handed
		// to an existing connection and is not kept here.
		if (null!=m_AlertResponseConn)
		{
			m_AlertResponseConn.enableEncryption(m_bIsEncryptionEnabled);
			m_AlertResponseConn.setEncryptionKey(keyFromOwner);
		}
	}

	
	/**
	 * Same as the six-argument form with the loading screen off.
	 */
	public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickHandler, int entryPoint, float x, float y)
	{
		AlertWindow.getAlerts(mainView, clickHandler, entryPoint, x, y, false);
	}
	
	/**
	 * x and y are percent coordinates that parseResponseJSON uses when they lie in (0, 100]. A
	 * running thread is asked to cancel and given 65 ms, one poll interval of its wait loop, but
	 * it is not joined, so it may still be finishing when the new thread starts.
	 */
	public static void getAlerts(RelativeLayout mainView, ModalAlertClickHandler clickHandler, int entryPoint, float x, float y, boolean bShowLoadingBar)
    {  
		if (crtResponseThread != null)
        {
            if (crtResponseThread.isAlive())
            {
                crtResponseThread.cancel();
                try
                {
                	Thread.sleep(65);
				}
                catch (Exception ex)
                {
                	
                }
            }
        }

		// A null layout is only reported; the thread still starts and its constructor then uses
		// the layout.
		if (null==mainView)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.getAlerts: Passed Layout is null."));			
		}
		
		// Both flags are static, so the change is also seen by an older thread that is still
		// finishing.
		m_bShowLoadingBar = bShowLoadingBar;
		m_bStopGetAlertsFunction = false;
        
		// The constructor runs here on the caller's thread and posts the container setup; start
		// follows, so run may begin before that post has been handled.
		crtResponseThread = new ResponseThread(x, y, entryPoint, mainView, clickHandler);
		crtResponseThread.setName("AlertModule-ResponseThread-" + m_iResponseThreadCounter);
		crtResponseThread.start();
	}

	
	/**
	 * bGotoNextAlert is set right away, so the response loop can move on before the posted removal
	 * runs. The posted work restores full background alpha and the web view's visibility that
	 * startMNGAlert changed.
	 */
	public static void hideMngView() // causes onAlertVisibilityChanged back to false
	{		
		Runnable myRunnable = new Runnable()
		{
			public void run()
			{	
				if (null != inGameActionListener)
				{
					inGameActionListener.onAlertVisibilityChanged(false);
				}			
				if (m_pMNGView != null)
				{
					m_AlertModuleLayout.removeView(m_pMNGView);
					m_pMNGView.clearCache();
				}
				m_pMNGView = null;
				m_AlertModuleLayout.setVisibility(RelativeLayout.INVISIBLE);
				m_AlertModuleLayout.getBackground().setAlpha(255);
				m_WebView.setVisibility(RelativeLayout.VISIBLE);
			}
		};
		m_ActivityHandler.post(myRunnable);
		bGotoNextAlert = true;
		
	}

	/**
	 * Only hides the layout; it stays attached to its parent and the web view keeps its content.
	 */
	private static void hideView()
	{
		Runnable myRunnable;
		myRunnable = new Runnable()
		{
			public void run()
			{
				m_AlertModuleLayout.setVisibility(RelativeLayout.INVISIBLE);
			}
		};
		m_ActivityHandler.post(myRunnable);
	}


	/**
	 * Builds the shared objects once: the Handler, connection and load flag only when no
	 * connection exists, and the layout, web view, skip button and loading indicator only when no
	 * layout exists. Later calls just change the owner activity. A null activity is reported but
	 * still stored.
	 */
	public static void init(Activity _ownerActivity, boolean _nookFix, String closeButtonUpImage, String closeButtonDownImage)
	{
		if (null==_ownerActivity)
		{
			NuCore.notifyErrorListener(new AlertWindowErrors.Initialize("AlertWindow.init: Passed Activity is null."));			
		}
		m_OwnerActivityContext = _ownerActivity;

		if (null == m_AlertResponseConn)
		{
      		// A Handler created without a Looper binds to the calling thread's Looper, so init
      		// must run on the UI thread for the posted view work to run there.
      		m_ActivityHandler = new Handler();

    		m_bIsLoaded = false;
			m_AlertResponseConn = new WebConnection();
		}
		
		if (null == m_AlertModuleLayout)
		{
			m_AlertModuleLayout = new AlertLayout(m_OwnerActivityContext);
			m_AlertModuleLayout.setVisibility(RelativeLayout.INVISIBLE);
			// Without the fix, the density of the metrics object returned by the layout's
			// resources is set to 1.
			if (_nookFix == false)
			{
				DisplayMetrics metrics = m_AlertModuleLayout.getContext().getResources().getDisplayMetrics();
				metrics.density = 1f;
			}
	
			// The subclass only adds focus handling: on a finger lift it requests focus from touch
			// so text fields in the loaded page can take input.
			m_WebView = new WebView(m_OwnerActivityContext)
			{
				@Override
				public boolean onCheckIsTextEditor() {
					return super.onCheckIsTextEditor();
				}
	
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							//if the WebView does not hold the focus, then activate it
							requestFocusFromTouch();
							break;
					}
                    return super.onTouchEvent(event);
				}
			};
	
			m_WebView.setWebViewClient(new AlertWebViewClient());
			m_WebView.setHorizontalScrollBarEnabled(false);
			m_WebView.setHorizontalScrollbarOverlay(false);
			m_WebView.setVerticalScrollBarEnabled(false);
			m_WebView.setVerticalScrollbarOverlay(false);
			// Scale 0 leaves the initial zoom to the WebView default; overview mode is on and the
			// wide viewport off, so pages are fitted to the alert's width.
			m_WebView.setInitialScale(0);
			m_WebView.getSettings().setJavaScriptEnabled(true);
			m_WebView.getSettings().setBuiltInZoomControls(true);
			m_WebView.getSettings().setSupportZoom(true);
			m_WebView.getSettings().setLightTouchEnabled(true);
			m_WebView.getSettings().setLoadWithOverviewMode(true); 
			m_WebView.getSettings().setUseWideViewPort(false);
	
			
			// Clicking the skip button hides the layout and moves the response loop to the next
			// alert.
			m_SkipButton = new AlertWindowButton(m_OwnerActivityContext, closeButtonUpImage, closeButtonDownImage);
			m_SkipButton.setId(0);
			m_SkipButton.setTag(0);
			m_SkipButton.setOnClickListener(new SkipButtonListener());
	
			RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	
	
			skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			skipParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	
			m_AlertModuleLayout.addView(m_WebView, layoutParams);
			m_AlertModuleLayout.addView(m_SkipButton, skipParams);
	
            // The model name is matched case-insensitively; on such devices, or when
            // ShowPleaseWait(true) ran before this first init, a large text label replaces the
            // spinner. init creates exactly one of m_pNowLoading and m_pProgressBar, which is why
            // later code null-checks both.
            m_bIsNook = Build.MODEL.toLowerCase().contains("nook");

            if (m_bIsNook || m_bShowPleaseWait)
            {
            	m_pNowLoading = new TextView(m_OwnerActivityContext);
            	m_pNowLoading.setTextSize(m_pNowLoading.getTextSize()*2);
            	m_pNowLoading.setText("Loading... \n" + "Please wait.");
            	RelativeLayout.LayoutParams fixParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            	fixParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            	
            	m_AlertModuleLayout.addView(m_pNowLoading, fixParams);
            	m_pNowLoading.setVisibility(RelativeLayout.INVISIBLE);
            }
            else
            {
            	RelativeLayout.LayoutParams fixParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				fixParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				m_pProgressBar = new ProgressBar(m_OwnerActivityContext);
				m_AlertModuleLayout.addView(m_pProgressBar, fixParams);
				m_pProgressBar.setVisibility(RelativeLayout.INVISIBLE);
            }
		}
	}
		
	/**
	 * The market id is stored before init so it is in place for the next request; it stays set
	 * across later calls of the four-argument init.
	 */
	public static void init(Activity _ownerActivity, boolean _nookFix, String closeButtonUpImage, String closeButtonDownImage, Config.eMarket _theMarket)
	{
		m_nMNGMarketID = _theMarket.getId();
		init(_ownerActivity, _nookFix, closeButtonUpImage, closeButtonDownImage);
	}
	/**
	 * Reads the flag parseResponseJSON sets and ResponseThread.reset clears.
	 */
	public static boolean isAlertVisible()
	{
		return m_bAlertVisible;		
	}
	/**
	 * True after the web view finished a page and before another page starts or fails.
	 */
	public static boolean isLoaded()
	{
		return m_bIsLoaded;
	}
	/**
	 * True while the last started ResponseThread runs, which includes the time it waits for the
	 * current alert to close.
	 */
	public static boolean isUpdating()
	{
		if (crtResponseThread != null)
			if (crtResponseThread.isAlive())
				return true;

		return false;
	}

	/**
	 * Runs on the ResponseThread; every view change it causes goes through a posted Runnable. A
	 * path that shows nothing must set bGotoNextAlert itself, or ResponseThread keeps waiting.
	 * m_bAlertVisible is set before the type is known.
	 */
	private static void parseResponseJSON(RelativeLayout mainView, float x, float y, ModalAlertClickHandler clickHandler, JSONObject alertObject)
	{
        m_bAlertVisible = true;
		UtilLog.d("NAW_DEBUG","parseResponseJSON");
		JSONMessagePayload payloadHelper = new JSONMessagePayload(alertObject);
		UtilLog.d("NAW_DEBUG","finished parseResponseJSON");
            
		int type = payloadHelper.getPayloadIntValue(ALERT_TYPE_KEY);
		
		// An MNG alert carries a second JSON document as a string under "mng_alert". If that
		// string does not parse, nothing is shown and the response loop moves on to the next alert.
		if (type == AT_MNG)
		{
			String m_MNGalertMsg = payloadHelper.getPayloadStringValue(ALERT_MNG_KEY);
			JSONObject m_MNGalertExtractedObject = null;
			try 
			{
				m_MNGalertExtractedObject = new JSONObject(m_MNGalertMsg);
			} 
			catch (Exception e)
			{
			}
			if (null == m_MNGalertExtractedObject)
			{
				bGotoNextAlert = true;
				return;
			}

			// A width of 0 or less, as when the key is missing, means full screen and the
			// payload's position is not read; otherwise the height is taken as given.
			float nX = 0.f;
			float nY = 0.f;
			float nWidth = payloadHelper.getPayloadFloatValue(ALERT_WIDTH_KEY);
			float nHeight = payloadHelper.getPayloadFloatValue(ALERT_HEIGHT_KEY);
			
			if(nWidth<=0)
			{
				nWidth = 100f;
				nHeight = 100f;
			}
			else
			{
				nX = payloadHelper.getPayloadFloatValue(ALERT_XPOS_KEY);
				nY = payloadHelper.getPayloadFloatValue(ALERT_YPOS_KEY);
			}
		
			// creating the mng view
			JSONMessagePayload mngPayload = new JSONMessagePayload(m_MNGalertExtractedObject);
			String strHeaderGameURL = mngPayload.getPayloadStringValue(ALERT_MNG_HEADER_URL);
			String strBgURL = mngPayload.getPayloadStringValue(ALERT_MNG_BACKGROUND_URL);
			// If "mng_bg_flag" is not a decimal integer, Integer.valueOf throws, and the exception
			// reaches the catch in ResponseThread.run, which skips the remaining alerts.
			Integer nBgType = Integer.valueOf(mngPayload.getPayloadStringValue(ALERT_MNG_BG_TYPE));
			
			Integer iMngGameTitleColor = 0;
			try
			{
				// Parsed as hexadecimal, so "FF0000" gives 16711680; any failure falls back to 0.
				iMngGameTitleColor = Integer.parseInt( mngPayload.getPayloadStringValue(ALERT_MNG_GAMES_TITLE_COLOR), 16);
			}
			catch(Exception e)
			{
				iMngGameTitleColor = 0;
			}

			JSONArray games = null;
			
			String strMng_array = mngPayload.getPayloadStringValue(ALERT_MNG_ARRAY);
	
			try 
			{
				games = new JSONArray(strMng_array);
			} 
			catch (Exception e)
			{
			}
	 		// When the game array does not parse, no view is built and the loop moves on; the
	 		// listener is still told nothing is visible.
	 		if (games == null)
			{
				// remove spinner and go back
				if (null != AlertWindow.inGameActionListener)
				{
					AlertWindow.inGameActionListener.onAlertVisibilityChanged(false);				// close current dialog instance
				}
				bGotoNextAlert = true;
			}
	 		else
	 		{
				// The arrays are sized to the game count. If any entry throws, the loop stops and
				// the remaining slots stay null, and startMNGAlert is still called with the partly
				// filled arrays.
				Integer[] pGameType = new Integer[games.length()];
				String[] pGameInfo = new String[games.length()];
				String[] pGameTitle = new String[games.length()];
				String[] pGameImageURL = new String[games.length()];
				String[] pGameText = new String[games.length()];
	
				try 
				{
					for (int i=0; i < games.length(); i++)
					{
						pGameType[i]  = Integer.valueOf(games.getJSONObject(i).getString(ALERT_MNG_GAME_TYPE)); 
						pGameImageURL[i]  = games.getJSONObject(i).getString(ALERT_MNG_GAME_IMAGE);
						pGameText[i]  = games.getJSONObject(i).getString(ALERT_MNG_GAME_TEXT);
						// pGameInfo holds "mng_info" and pGameTitle holds "mng_game_name". The
						// argument order below must keep pGameTitle in the pMngTitle slot and
						// pGameInfo in the pMngInfo slot.
						pGameInfo[i]  = games.getJSONObject(i).getString(ALERT_MNG_GAME_EXTRA);
						pGameTitle[i]  = games.getJSONObject(i).getString(ALERT_MNG_GAME_NAME);
					}
				} 
				catch (Exception e) 
				{
					//noop
				}
				// The trailing 0 fills the bgcolor slot; startMNGAlert places the layout with
				// Color.BLACK instead.
				startMNGAlert(mainView, strHeaderGameURL, strBgURL, nBgType, iMngGameTitleColor, pGameType, pGameTitle, pGameImageURL, pGameText, pGameInfo, nX, nY, nWidth, nHeight, 0);
			
	 		}
		}
		else
		{
			// Non-MNG path: the position passed to getAlerts wins when it lies in (0, 100],
			// otherwise the payload's pos_x and pos_y apply, and the size is then limited so the
			// alert ends at the screen edge.
			String r_body = payloadHelper.getPayloadStringValue(ALERT_BODY_KEY);
			String r_url = payloadHelper.getPayloadStringValue(ALERT_URL_KEY);
			String r_title = payloadHelper.getPayloadStringValue(ALERT_TITLE_KEY);
			int r_timeout = payloadHelper.getPayloadIntValue(ALERT_TIMEOUT_KEY);
			int r_bgcolor = payloadHelper.getPayloadColorValue(ALERT_BG_COLOR_KEY);
			float r_width = payloadHelper.getPayloadFloatValue(ALERT_WIDTH_KEY);
			float r_height = payloadHelper.getPayloadFloatValue(ALERT_HEIGHT_KEY);
	
			if (x<=0 || x>100)
				x = payloadHelper.getPayloadFloatValue(ALERT_XPOS_KEY);
	
			if (y<=0 || y>100)
				y = payloadHelper.getPayloadFloatValue(ALERT_YPOS_KEY);
	
			// Example: with x = 30, a width of 90 becomes 100 - 30 = 70, and a width of 0 or less
			// also becomes 70. A height of 0 is kept; only negative heights or heights past the
			// edge are clamped.
			if (r_width <=0 || r_width > 100-x)
				r_width = 100-x;
	
			if (r_height < 0 || r_height > 100-y)
				r_height = 100-y;
			
			UtilLog.d("NAW_DEBUG","r_body " + r_body);
			UtilLog.d("NAW_DEBUG","r_url " + r_url);
			UtilLog.d("NAW_DEBUG","r_title " + r_title);
			UtilLog.d("NAW_DEBUG","r_type " + type);
			UtilLog.d("NAW_DEBUG","r_timeout " + r_timeout);
			UtilLog.d("NAW_DEBUG","r_bgcolor " + r_bgcolor);
			UtilLog.d("NAW_DEBUG","r_width " + r_width);
			UtilLog.d("NAW_DEBUG","r_height " + r_height);
	
			// A missing "buttons" entry, or one that is not an array, leaves null, which sends
			// even a modal type down the web view path.
			JSONArray buttons = null;
			try
			{
				buttons = alertObject.getJSONArray(ALERT_BUTTONS_KEY);
			}
			catch (JSONException Ex)
			{
				buttons = null;
			}

			if (type == AT_MODAL && buttons != null)
			{
				UtilLog.d("NAW_DEBUG","modal dialog");
				
				String mPos = null;
				String mNeg = null;
				String mNeu = null;
	
				// Reads at most the first three entries; a missing index throws JSONException,
				// which is logged, and the loop goes on. A later entry with the same type replaces
				// an earlier label, and unknown types are ignored.
				for (int i=0; i<AT_BUT_NEUTRAL; i++)
				{
					try
					{
						String mLabel = buttons.getJSONObject(i).getString(ALERT_MDL_BUT_LABEL_KEY);
						int mType = buttons.getJSONObject(i).getInt(ALERT_MDL_BUT_TYPE_KEY);
	
						UtilLog.d("NAW_DEBUG","Button label: " + mLabel);
						UtilLog.d("NAW_DEBUG","Button type: " + mType);
	
						switch (mType)
						{
							case AT_BUT_POSITIVE:
							{
								mPos = mLabel;
								break;
							}
							case AT_BUT_NEGATIVE:
							{
								mNeg = mLabel;
								break;
							}
							case AT_BUT_NEUTRAL:
							{
								mNeu = mLabel;
								break;
							}
						}
					}
					catch (JSONException e)
					{
						UtilLog.d("NAW_DEBUG","JSONException at modal dialog");
					}
				}
	
				// The default handler only dismisses; the dismiss listener installed in
				// startModalAlert then advances the loop.
				if (clickHandler == null)
				{
					clickHandler = new ModalAlertClickHandler()
					{
					    public void onModalPositive(DialogInterface di)
					    {
					        di.dismiss();
					    }

					    public void onModalNegative(DialogInterface di)
					    {
							di.dismiss();
					    }

					    public void onModalNeutral(DialogInterface di)
					    {
					    	 di.dismiss();
					    }
					};
				}
				startModalAlert(r_title, clickHandler, r_body, r_url, mPos, mNeg, mNeu);
			}
			else
			{
				// While an earlier timer thread is still alive, this alert is neither timed nor
				// shown.
				if ((m_pAlertTimerThread == null) || (!m_pAlertTimerThread.isAlive()))
				{
					if (r_timeout > 0)
					{
						// The timeout is in seconds: 5 becomes 5000 ms, counted from the moment
						// the page finishes loading. A timeout of 0 or less starts no timer.
						m_pAlertTimerThread = new AlertTimerThread(r_timeout * 1000); // seconds wanted
						m_pAlertTimerThread.setName("AlertModule-AlertTimerThread-" + m_iAlertTimerThreadCounter);
						m_pAlertTimerThread.start();
					}

					if (type == AT_WEBVIEW_SKIP)
					{
						startCustomAlert(mainView, r_body, r_url, x, y, r_width, r_height, r_bgcolor);
					}
					else
					{
						startIngameAlert(mainView, r_body, r_url, x, y, r_width, r_height, r_bgcolor);
					}
				}
			}
		}
	}

	/**
	 * Stores the placement on the layout so resetDim can repeat it, converts the percentages to
	 * pixels and re-adds the layout to mainView. It must run on the UI thread, and the layout must
	 * not be attached to any parent other than mainView, or addView throws.
	 */
	private static void placeAlertModuleLayout(RelativeLayout mainView, float x, float y, float width, float height, int color, int align)
	{
		m_AlertModuleLayout.mainView = mainView;
		m_AlertModuleLayout.x = x;
		m_AlertModuleLayout.y = y;
		m_AlertModuleLayout.width = width;
		m_AlertModuleLayout.height = height;
		m_AlertModuleLayout.color = color;
		m_AlertModuleLayout.align = align;
		
		m_AlertModuleLayout.setBackgroundColor(color);

		DisplayMetrics dm = new DisplayMetrics();
		m_OwnerActivityContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Example: on a 1080x1920 screen, x 10, y 5, width 80 and height 50 give margins of 108
		// and 96 px and a size of 864x960 px.
		int r_real_x = (int) (dm.widthPixels * (x / 100));
		int r_real_y = (int) (dm.heightPixels * (y / 100));
		int r_real_width = (int) (dm.widthPixels * (width / 100));
		int r_real_height = (int) (dm.heightPixels * (height / 100));

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(r_real_width, r_real_height);
		layoutParams.addRule(align);
		layoutParams.setMargins(r_real_x, r_real_y, 0, 0);
		
		// Removing first lets the layout be added again when it already sits in mainView.
		mainView.removeView(m_AlertModuleLayout);
		mainView.addView(m_AlertModuleLayout, layoutParams);
		
		m_AlertModuleLayout.setVisibility(RelativeLayout.VISIBLE);		
	}

	/**
	 * Called by the ending ResponseThread itself. A newer thread that getAlerts has started in the
	 * meantime is left running.
	 */
	private static void removeMainThread()
	{
        // Called from the ending thread, isAlive is true, so this sets the shared bCancel and
        // sleeps one 65 ms poll interval before clearing the reference. bCancel stays true
        // afterwards until reset runs or a later response has been parsed.
        if (crtResponseThread == Thread.currentThread())
        {
            if (crtResponseThread.isAlive())
            {
                crtResponseThread.cancel();
                try
                {
                	Thread.sleep(65);
				}
                catch (Exception ex)
                {
                }
            }
        }
        if (crtResponseThread == Thread.currentThread())
        	crtResponseThread = null;
        // Only a request to the runtime.
        System.gc();
	}

	/**
	 * Re-applies the stored placement, for example after the screen size changes; it does nothing
	 * while the layout is hidden or not yet created.
	 */
	public static void resetAlertViewDimensions()
	{
		if (m_AlertModuleLayout != null && m_AlertModuleLayout.getVisibility() == View.VISIBLE)
		{
			m_AlertModuleLayout.resetDim();
		}
	}

	/**
	 * The listener receives visibility changes and in-game actions; several paths report an error
	 * through NuCore when it is unset.
	 */
	public static void setInGameActionListener(AlertWindowListener _inGameActionListener)
	{
		AlertWindow.inGameActionListener = _inGameActionListener;
	}
	/**
	 * Takes effect the next time the MNG view or the loading screen is shown, or on resetDim.
	 */
	public static void setMNGListBgAlpha(int nMNGBgAlpha)
	{
		AlertWindow.m_nMNGBgAlpha = nMNGBgAlpha;
	}
	
	/**
	 * On the UI thread it shows the skip button and picks one of three cases. A null url renders
	 * the body as inline HTML. A url starting with "iga" shows nothing and hands the action to the
	 * listener, setting bCancel so the list ends. Any other url is loaded with a spinner overlay.
	 */
	private static void startCustomAlert(final RelativeLayout mainView, final String body, final String url, final float x, final float y, final float width, final float height, final int bgcolor)
	{
        Runnable myRunnable = new Runnable()
        {
		public void run()
			{
                if (mainView == null)
                {
        			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));			
                }
				
			    m_SkipButton.setVisibility(View.VISIBLE);
				if (m_pNowLoading != null)
					m_pNowLoading.setVisibility(RelativeLayout.INVISIBLE);
				if (m_pProgressBar != null)
					m_pProgressBar.setVisibility(RelativeLayout.INVISIBLE);
				UtilLog.d("NAW_DEBUG","body " + body);
				if (url == null)
				{
					placeAlertModuleLayout(mainView, x, y, width, height, bgcolor, 0);
					webViewLoadData("<html>" + body + "</html>");
				}
				else if (url.toLowerCase().startsWith(ALERT_IGA_KEY.toLowerCase()))
				{
					bCancel = true;

					if (null != AlertWindow.inGameActionListener)
					{
							inGameActionListener.onInGameActionReceived(url.substring(ALERT_IGA_KEY.length() + 3));
					}
					else
					{
						NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));			
					}
				}
				else
				{
					placeAlertModuleLayout(mainView, x, y, width, height, bgcolor, 0);

					// A new spinner layout is added inside the web view for each URL alert; the
					// chrome client below sets it to GONE once progress reaches 100.
					ProgressBar pbar = new ProgressBar(m_WebView.getContext(), null, android.R.attr.progressBarStyle);
					RelativeLayout barLayout;
					pbar.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					barLayout = new RelativeLayout(m_WebView.getContext());
					barLayout.addView(pbar, params);
					ViewParent parent = barLayout.getParent();
					if (null != parent && parent instanceof RelativeLayout)
					{
						((RelativeLayout)parent).removeView(barLayout);
					}
					m_WebView.addView(barLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

					final RelativeLayout progressLayout = barLayout;
					
					m_WebView.setWebChromeClient(new WebChromeClient() 
					{
						public void onProgressChanged(WebView view, int progress)
						{
					        if (progress == 100)
					        {
					        	progressLayout.setVisibility(View.GONE);
					        }
						}
					});
					
					// Blanks the previous content so it does not show while the new page loads.
					m_WebView.clearView();
					
					m_WebView.loadUrl(url);
				}
			}
	    };
	    m_ActivityHandler.post(myRunnable);
	}

	/**
	 * Hides the skip button and renders the body as inline HTML at the given placement, so without
	 * a button the alert closes through its timeout, handleBackButton or the stop calls.
	 */
	private static void startIngameAlert(final RelativeLayout mainView, final String body, final String url, final float x, final float y, final float width, final float height, final int bgcolor)
	{
        Runnable myRunnable = new Runnable()
        {
			public void run()
			{
                if (mainView == null)
                {
        			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: Layout is null."));			
                }
                
			    m_SkipButton.setVisibility(View.GONE);
				if (m_pNowLoading != null)
					m_pNowLoading.setVisibility(RelativeLayout.INVISIBLE);
				if (m_pProgressBar != null)
					m_pProgressBar.setVisibility(RelativeLayout.INVISIBLE);
				UtilLog.d("NAW_DEBUG","body " + body);

				placeAlertModuleLayout(mainView, x, y, width, height, bgcolor, 0);
				webViewLoadData("<html>" + body + "</html>");
			}
	    };
	    m_ActivityHandler.post(myRunnable);
	}

	/**
	 * On the UI thread it covers the whole parent with a black backdrop, hides the web view, skip
	 * button and loading indicators, and adds a new NAWMngView at the given percent rectangle
	 * after removing an earlier one. In loading-bar mode the listener is not told again, since run
	 * already reported visibility.
	 */
	private static void startMNGAlert(final RelativeLayout mainView, final String strHeaderURL, final String strBgUrl, final int nBgType, final Integer iMngGameTitleColor, final Integer[] pMngType, final String[] pMngTitle, final String [] pMngImageURL, final String [] pMngText, final String [] pMngInfo, final float x, final float y, final float width, final float height, final int bgcolor)
	{		
        Runnable myRunnable = new Runnable()
        {
			public void run()
			{
				placeAlertModuleLayout(mainView, 0f, 0f, 100f, 100f, Color.BLACK, 0);
				if (null != m_pNowLoading)
				{
					m_pNowLoading.setVisibility(RelativeLayout.INVISIBLE);
				}
				if (null != m_pProgressBar)
				{
					m_pProgressBar.setVisibility(RelativeLayout.INVISIBLE);
				}
				m_SkipButton.setVisibility(View.INVISIBLE);
				m_WebView.setVisibility(View.INVISIBLE);
				// MNG view
				
				if (m_pMNGView != null)
				{
					m_AlertModuleLayout.removeView(m_pMNGView);
					m_pMNGView.clearCache();
					m_pMNGView = null;
				}
				
				m_pMNGView = new NAWMngView(m_OwnerActivityContext, strHeaderURL, strBgUrl, iMngGameTitleColor, pMngType, pMngTitle, pMngImageURL, pMngText, pMngInfo, nBgType, width, height);
		 		// Stored before getMNGLayoutParams reads them, and kept so resetDim can rebuild
		 		// the same rectangle.
		 		m_nMNGposX = x;
		 		m_nMNGposY = y;
		 		m_nMNGWidth = width;
		 		m_nMNGHeight = height;
		 		
		 		RelativeLayout.LayoutParams lp = getMNGLayoutParams();  
		 		// Lowers the black backdrop's opacity so the content underneath shows through;
		 		// hideMngView sets it back to 255.
		 		m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
				m_AlertModuleLayout.addView(m_pMNGView,lp);
				m_AlertModuleLayout.setFocusable(true);
				m_pMNGView.setVisibility(View.VISIBLE);
				m_pMNGView.setFocusable(false);
		 		if (m_bShowLoadingBar == false && null != inGameActionListener)
		 		{
		 			inGameActionListener.onAlertVisibilityChanged(true);
		 		}
			}
	    };
	    m_ActivityHandler.post(myRunnable);
	}

	/**
	 * Builds the dialog from the owner activity on the UI thread. Null or empty labels leave that
	 * button out, and title, message and labels all go through LocalizedStringManager. Any
	 * dismissal sets bGotoNextAlert.
	 */
	private static void startModalAlert(final String title, final ModalAlertClickHandler handler, final String message, final String url, final String buttonPositive, final String buttonNegative, final String buttonNeutral)
    {
        
        Runnable myRunnable = new Runnable()
        {
			public void run()
			{
			    try
			    {
	            	if (handler == null)
	            	{
            			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startModalAlert: ModalAlertClickHandler is null."));			
	            	}

				    // The buttons, listener and texts are set on the created dialog, not on the
				    // builder.
				    AlertDialog.Builder builder = new AlertDialog.Builder(m_OwnerActivityContext);
				    AlertDialog alert = builder.create();
	
				    UtilLog.d("NAW_DEBUG","Show modal alert dialog");
				    
				    if (buttonPositive != null && !buttonPositive.equalsIgnoreCase(""))
				        alert.setButton(DialogInterface.BUTTON_POSITIVE, LocalizedStringManager.getLocalizedString(buttonPositive), handler);
				   
				    if (buttonNegative != null  && !buttonNegative.equalsIgnoreCase(""))
				        alert.setButton(DialogInterface.BUTTON_NEGATIVE, LocalizedStringManager.getLocalizedString(buttonNegative), handler);
				    
				    if (buttonNeutral != null  && !buttonNeutral.equalsIgnoreCase(""))
				        alert.setButton(DialogInterface.BUTTON_NEUTRAL, LocalizedStringManager.getLocalizedString(buttonNeutral), handler);
				                        
				    alert.setOnDismissListener(new DialogInterface.OnDismissListener() 
				    {
						public void onDismiss(DialogInterface dialogInterface) 
				    	{
				    		UtilLog.d("test", "onDismiss ALERT WINDOW");
				    		bGotoNextAlert = true;
						}
					});

				    
				    alert.setTitle(LocalizedStringManager.getLocalizedString(title));
				    alert.setMessage(LocalizedStringManager.getLocalizedString(message));
				    				    
				    alert.show();
			    }
			    catch(Exception ex)
			    {
			    	ex.printStackTrace();
			    	// No dismiss will come, so the response loop moves on here.
			    	bGotoNextAlert = true;
			    }
			}
	    };
	    m_ActivityHandler.post(myRunnable);
	}

	/**
	 * Releases the wait on the current alert without hiding its view; the list goes on with the
	 * next entry.
	 */
	public static void stop()
	{
		bGotoNextAlert = true;
	}

	/**
	 * Also sets bShuttingDown, so the loop breaks once the current wait ends; the next parsed
	 * response clears the flag again.
	 */
	public static void stopAll()
	{
		bGotoNextAlert = true;
		bShuttingDown = true;
	}
        
    /**
     * Percent-encodes the four characters ', #, ? and % before handing the HTML to loadData and
     * leaves all others as they are. Example: "50% off?" becomes "50%25 off%3f". The percent sign
     * itself is encoded so text like "%20" in the body stays literal.
     */
    private static void webViewLoadData(String data)
    {
		StringBuilder buf = new StringBuilder(data.length());
		char[] arr = data.toCharArray();
		for(char s: arr)
		{
			switch(s)
    		{
    		case '\'':
    			buf.append("%27");
    			break;
    		case '#':
    			buf.append("%23");
    			break;
    		case '?':
    			buf.append("%3f");
    			break;
    		case '%':
    			buf.append("%25");
    			break;
    		default:
    			buf.append(s);
			}
		}
		m_WebView.loadData(buf.toString(), "text/html", "utf-8");
    }

	
	//////////////////////////////////////////////////////////////////////////////
	// vars and defines
	//////////////////////////////////////////////////////////////////////////////
	private static ProgressBar m_pProgressBar = null;
	private static boolean m_bIsNook = false;
	private static boolean m_bShowPleaseWait = false;
	private static TextView m_pNowLoading = null;
	
	/**
	 * Must be called before the first init, since init reads it only when it builds the layout.
	 */
	public static void ShowPleaseWait(boolean bShow)
	{
		m_bShowPleaseWait = bShow;
	}

	//////////////////////////////////////////////////////////////////////////////
	// classes
	//////////////////////////////////////////////////////////////////////////////
	private static class AlertLayout extends RelativeLayout
	{
		/**
		 * Last placement passed to placeAlertModuleLayout, in percent of the screen, replayed by
		 * resetDim.
		 */
		float x = 0.0f;
		float y = 0.0f;
		float width = 0.0f;
		float height = 0.0f;
		RelativeLayout mainView = null;
		int color = 0;
		int align = 0;
		public AlertLayout(Context context)
        {
			super(context);
        }

		/**
		 * Must run on the UI thread. With an MNG view shown, it rebuilds the full-screen black
		 * backdrop, which also overwrites the stored placement, and re-adds the MNG view with
		 * parameters recomputed from the stored percentages; otherwise it replays the last
		 * placement.
		 */
		protected void resetDim()
		{
			if(m_pMNGView!=null)
			{
				
				placeAlertModuleLayout(mainView, 0f, 0f, 100f, 100f, Color.BLACK, 0);
		 		
		 		RelativeLayout.LayoutParams lp = getMNGLayoutParams();  		 		
		 		m_pMNGView.resetDim();
		 		m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
		 		m_AlertModuleLayout.removeView(m_pMNGView);
				m_AlertModuleLayout.addView(m_pMNGView, lp);
			}
			else if(mainView!=null)
			{
				placeAlertModuleLayout(mainView, x, y, width, height, color, align);
			}
		}
	}
	
	/**
	 * Polls every 100 ms until m_bIsLoaded is true, then sleeps out the timeout in 100 ms steps,
	 * so the real lifetime is rounded up to the next step. Afterwards it hides the layout and
	 * advances the loop.
	 */
	private static class AlertTimerThread extends Thread
	{
		private final long m_AlertTimeout;
		
		AlertTimerThread(long timeout)
		{
			m_AlertTimeout = timeout;
			// Incremented before setName runs, so the first timer is named with suffix 1.
			m_iAlertTimerThreadCounter++;
		}
		public void run()
		{
			while (m_bIsLoaded == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) {}
			}
			long currentMillis = System.currentTimeMillis();
		
			while (System.currentTimeMillis() < currentMillis + m_AlertTimeout)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e) {}
			}
			
			// needs to be automatically removed when time is over
			hideView();
			bGotoNextAlert = true;
			
			// Clearing the reference lets parseResponseJSON start a new timer for a later alert.
			m_pAlertTimerThread = null;
		}
	}
    
    /**
     * Tracks the web view's load cycle through the shared flags and reports it to the listener;
     * when no listener is set, each callback reports an error through NuCore instead.
     */
    private static class AlertWebViewClient extends WebViewClient
    {
		private static String getFinalUrl(String url)
		{
			String completeUrl = url;
			if (!(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")))
				completeUrl = "http://" + url;
			return completeUrl;
		}

		/**
		 * Marks the page loaded, which starts any waiting AlertTimerThread countdown, reopens new
		 * requests, shows the web view and reports visibility false to the listener.
		 */
		public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            m_bIsLoaded = true;
            m_bAcceptAlert = true;

            m_WebView.setVisibility(View.VISIBLE);            
            
            if (null != inGameActionListener)
            {
                inGameActionListener.onAlertVisibilityChanged(false);
            }
            else
            {
    			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));			
            }

        }
        /**
         * Blocks new requests while the page loads and reports visibility true to the listener.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	m_bIsLoaded = false;
        	m_bAcceptAlert = false;

            if (null != inGameActionListener)
            {
            	inGameActionListener.onAlertVisibilityChanged(true);
            }
            else
            {
    			NuCore.notifyErrorListener(new AlertWindowErrors.AlertError("AlertWindow.startCustomAlert: In game action recieved, but listener set."));			
            }
        }
        /**
         * Leaves m_bIsLoaded false, so a waiting timer keeps waiting, but reopens new requests.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            m_bIsLoaded = false;
        	m_bAcceptAlert = true;
        }
        /**
         * Always returns true, so the WebView never navigates on its own. Popup links open in an
         * external app, market and "vzw:" URIs go to ACTION_VIEW unchanged, and every other URL
         * loads in the same web view.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if(url.startsWith(ALERT_POPUP_KEY))
        	{
        		url = url.replace(ALERT_POPUP_KEY, "");
                if (null != m_OwnerActivityContext)
               	{
                    Intent openInWebLinkIntent = new Intent(Intent.ACTION_VIEW);
                    openInWebLinkIntent.setData(Uri.parse(getFinalUrl(url)));
                    
                    m_OwnerActivityContext.startActivity(openInWebLinkIntent);
               	}
            }
            else if(url.startsWith(ALERT_MARKET_KEY) || url.startsWith(ALERT_VCAST_KEY))
            {
	            if (null != m_OwnerActivityContext)
               	{
	                Intent openInMarketIntent = new Intent(Intent.ACTION_VIEW);
	                openInMarketIntent.setData(Uri.parse(url));
	                m_OwnerActivityContext.startActivity(openInMarketIntent);
                }            	
            }
            else
           	{
                view.loadUrl(url);
           }
        	return true;
        }
    };

	 /**
	  * Handles one request and its alert list per instance.
	  */
	 private static class ResponseThread extends Thread
	{
		private int nEntryPoint;
		private float nX;
		private float nY;
		private ModalAlertClickHandler m_clickHandler;
		/**
		 * Static, so shared by all instances: a new thread's constructor replaces the parent and
		 * reuses the container of any older one.
		 */
		private static RelativeLayout m_parentView;
		private static RelativeLayout m_childView;


		/**
		 * Runs on the caller's thread. Because the Handler runs posts in order, the container is
		 * attached and brought to the front before any view work this thread posts; a reused
		 * container is emptied first and the load flags are reset.
		 */
		ResponseThread(float x, float y, int entryPoint, RelativeLayout mView, ModalAlertClickHandler clickHandler)
		{
			nEntryPoint = entryPoint;
			nX = x;
			nY = y;
			m_clickHandler = clickHandler;

			m_parentView = mView;			

			m_ActivityHandler.post(new Runnable() 
    		{
		    	public void run()
		    	{
					if (m_childView == null)
		    		{
						m_childView = new RelativeLayout(m_parentView.getContext());
					}
					else
					{
						m_bIsLoaded = false;
						m_bAcceptAlert = true;
						m_childView.removeAllViews();	
		    		}
					
					ViewParent parent = m_childView.getParent();
					if (null != parent && parent instanceof ViewGroup)
						((ViewGroup) parent).removeView(m_childView);

					m_parentView.addView(m_childView);
			    	m_parentView.bringChildToFront(m_childView);
		    	}
		    });
					
			// Incremented before getAlerts calls setName, so the first thread is named with suffix
			// 1.
			m_iResponseThreadCounter++;
		}
		
		/**
		 * Detaches the container and replaces the connection with a new WebConnection, so settings
		 * made on the old connection do not carry over. Once a later getAlerts has started its own
		 * thread, the container and the connection are that thread's and stay.
		 */
		private void removeAllViews()
		{
        	UtilLog.d("NAW_DEBUG","ResponseThread removing all views");

			m_ActivityHandler.post(new Runnable() 
        		{
		    	public void run()
		    	{
		    		if (crtResponseThread != null && crtResponseThread != ResponseThread.this)
		    			return;
		    		m_childView.removeAllViews();	
					ViewParent parent = m_childView.getParent();
					if (null != parent && parent instanceof ViewGroup)
						((ViewGroup) parent).removeView(m_childView);
					m_AlertResponseConn.stopConnection();
					m_AlertResponseConn = new WebConnection();
		     	}
			});

        	// removeMainThread runs at once on this thread, while the posted cleanup runs later on
        	// the UI thread. By then crtResponseThread is null unless a newer thread was
        	// registered, so the check skips the cleanup only in that case.
        	removeMainThread();
		}
		
        private static void reset()
        {
        	reset(false);
        }
        
		/**
		 * Clears the per-list flags. In loading-bar mode it also hides the layout on success, or
		 * on error shows an "Error" dialog whose OK button hides the layout and notifies the
		 * listener.
		 */
		private static void reset(boolean error)
        {
        	bCancel = false;
        	m_bAlertVisible = false;
        	m_bAcceptAlert = true;
			if (m_bShowLoadingBar)
			{
				if (error == false)
				{
						hideView();
				}
				else
				{
						// Also reached for an empty alert list in loading-bar mode, because run
						// passes bError as true in that case.
						startModalAlert("Error", new ModalAlertClickHandler()
						{
							public void onModalPositive(DialogInterface di)
							{
								di.dismiss();
								hideView();
								if (null != AlertWindow.inGameActionListener)
								{
									inGameActionListener.onAlertVisibilityChanged(false);				// close current dialog instance
								}
							}
	
							public void onModalNegative(DialogInterface di)
							{
								di.dismiss();
							}

							public void onModalNeutral(DialogInterface di)
							{
						    	 di.dismiss();
							}
						}, "There was a problem with your Internet Connection", null, "OK", null, null);
				}
			}
        }
		
		
		/**
		 * Sets the shared static flag, so it affects whichever thread is currently checking it.
		 */
		public void cancel()
        {
			bCancel = true;
        }

		/**
		 * Runs the whole request: wait for SDK init and network, optionally show the loading
		 * screen, send the request, then walk the alerts one at a time. The early returns before
		 * the request skip removeAllViews at the end, so the container stays attached.
		 */
		public void run()
        {
        	// a new request is only made when no alert is being loaded
        	if (m_bAcceptAlert == false)
        	{
        		return;
        	}
        	
        	// Checks once a second. In loading-bar mode the first failed check ends the thread
        	// with the error dialog; otherwise it waits until cancelled.
        	while (NuCore.isInitSuccessfull() == false || Utils.isNetworkAvailable(m_OwnerActivityContext) == false)
        	{
				if (m_bShowLoadingBar)
				{
					reset(true);
					return;
				}

        		if (bCancel == true)
        		{
        			reset();
        			return;
        		}
        		try
        		{
        			Thread.sleep(1000);
				}
        		catch (Exception ex)
        		{
					
				}
        	}
        	
        	try
        	{
				// In loading-bar mode a full-screen translucent black layer that swallows touches
				// is shown, with the loading indicator, before the request goes out.
				if (m_bShowLoadingBar)
				{
					if (null != m_AlertModuleLayout)
					{
						Runnable myRunnable = new Runnable()
						{
							public void run()
							{
								if (null != inGameActionListener)
								{
									inGameActionListener.onAlertVisibilityChanged(true);
								}
								placeAlertModuleLayout(m_childView, 0f, 0f, 100f, 100f, Color.BLACK, 0);
								m_SkipButton.setVisibility(View.INVISIBLE);
								m_WebView.setVisibility(View.INVISIBLE);
								if (null != m_AlertModuleLayout.getBackground())
								{
									m_AlertModuleLayout.getBackground().setAlpha(m_nMNGBgAlpha);
								}
								m_AlertModuleLayout.setVisibility(View.VISIBLE);
								// consume all touches while loading
								m_AlertModuleLayout.setOnTouchListener(
										new View.OnTouchListener()
										{
											public boolean onTouch(View view, MotionEvent event)
											{
												return true;
											}
										}	
								);
								if (null != m_pNowLoading)
									m_pNowLoading.setVisibility(RelativeLayout.VISIBLE);
								if (null != m_pProgressBar)
									m_pProgressBar.setVisibility(RelativeLayout.VISIBLE);
							}
						};
						m_ActivityHandler.post(myRunnable);
					}
				}

				// Example: with entry point 3 and market id 2 the query becomes
				// "?awid=3&marketID=2" after the module's server URL.
				String strUrl = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.AlertWindow)) + "?" +  "awid" + "=" + nEntryPoint;
				if (m_nMNGMarketID != -1)
				{
					strUrl += "&" + "marketID" + "=" +	m_nMNGMarketID;
				}
				// While m_bAcceptAlert is false, a ResponseThread that reaches run returns without
				// sending a request.
				m_bIsLoaded = false;
				m_bAcceptAlert = false;

				// Encryption is switched on with the game key for every request, regardless of
				// enableEncryption or disableEncryption.
				m_AlertResponseConn.addUniteInitHeader();
				m_AlertResponseConn.enableEncryption(true);
				m_AlertResponseConn.setEncryptionKey(NuCore.getGameKey());
				m_AlertResponseConn.sendRequest(strUrl);
				UtilLog.d("NAW_DEBUG","sendRequest: " + strUrl);
				// Blocks this worker thread until the connection finishes.
				m_AlertResponseConn.waitForServerResponse();

				// Any value other than -1 is treated as a failed request. The list ends with the
				// error dialog and the views are removed.
				if (m_AlertResponseConn.getError() != -1)
				{
					m_bAcceptAlert = true;
					reset(true);
					removeAllViews();
					return;
				}
				String  m_recievedResponse = m_AlertResponseConn.getResponseBody();
				UtilLog.d("NAW_DEBUG","receivedResponse: " + m_recievedResponse);

				JSONArray alertListObject;
				// A body that is not a JSON array throws JSONException, which the catch below
				// prints; reset is then skipped and only removeAllViews runs.
				alertListObject = new JSONArray(m_recievedResponse);
				// Clears a cancellation left over from removeMainThread or getAlerts right before
				// the alerts are walked.
				bCancel = false;
				bShuttingDown = false;
				
				// check if we need to show loading anymore
				boolean bError = false;
				if (m_bShowLoadingBar)
				{
					// An empty list hides the indicators and marks the run as an error, so reset
					// shows the connection error dialog.
					if (alertListObject.length() == 0) // no alerts to be shown
					{
						bError = true;
						Runnable myRunnable = new Runnable()
						{
							public void run()
							{
								if (m_pNowLoading != null)
									m_pNowLoading.setVisibility(RelativeLayout.INVISIBLE);
								if (m_pProgressBar != null)
									m_pProgressBar.setVisibility(RelativeLayout.INVISIBLE);
							}
						};
						m_ActivityHandler.post(myRunnable);
					}
					
					// Returns without reset or removeAllViews, so the view changes posted so far
					// stay in place.
					if (m_bStopGetAlertsFunction) // done with handleBackButton by user
					{
						m_bStopGetAlertsFunction = false;
						return;
					}
				}
				
				for (int i=0; i < alertListObject.length(); i++)
				{
					if (bCancel == true)
						break;
					
					// Cleared before parsing so a flag left from the previous alert cannot skip
					// this one.
					bGotoNextAlert = false;

					parseResponseJSON(m_childView, nX, nY, m_clickHandler, alertListObject.getJSONObject(i));
					// Reopens requests once the alert has been handed to the UI thread; the web
					// view client closes them again when a page starts loading.
					m_bAcceptAlert = true;
					
					// Polls every 65 ms, which is why getAlerts and removeMainThread sleep 65 ms
					// after cancel(). The flag is set by the skip button, modal dismissal,
					// hideMngView, an alert that cannot be shown, stop() or stopAll().
					while (bGotoNextAlert == false && bCancel == false)
					{
						try
						{
							Thread.sleep(65);
						}
						catch (Exception ex)
						{}
						UtilLog.d("test","waiting for alert to dissapear");
					}
					// bShuttingDown ends the list; it is cleared so the next list runs normally.
					if (bShuttingDown == true)
					{
						bShuttingDown = false;
						break;
					}
					UtilLog.d("test","goto next advert");
				}
	            // Shows the error dialog only in loading-bar mode, as decided above.
	            reset(bError);
        	}
        	catch (Exception ex)
        	{
				ex.printStackTrace();
			}
        	
            // Reached after the list ends and after any exception caught above.
            removeAllViews();   
        }
	}

    /**
     * Blanks the web view, hides the layout and advances to the next alert.
     */
    private static class SkipButtonListener implements Button.OnClickListener
    {
        public void onClick(View view)
        {
        	m_WebView.clearView();
        	hideView();
        	
        	UtilLog.d("NAW_DEBUG","SKIP Button for WebView");
            bGotoNextAlert = true;
        }
    };
	
    // This is the button to close the web view or back screen
    private static class AlertWindowButton extends Button
    {
    	 /**
    	  * Drawables for the pressed and normal states; lp is reused on every draw.
    	  */
    	 Drawable pressed = null;
    	 Drawable normal = null;
    	 RelativeLayout.LayoutParams lp = null;

        /**
         * Loads two PNGs from assets, using default names when none are given. If either load
         * fails, both drawables end up null and the button is drawn without a background.
         */
        public AlertWindowButton(Context context, String bitmapFilenameUp, String bitmapFilenameDown)
        {
            super(context);
            
            lp = new RelativeLayout.LayoutParams(20, 20);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            
            try
            {
            	Drawable d;
            	if (bitmapFilenameDown == null || bitmapFilenameDown.length() <= 0)
            	{
            		bitmapFilenameDown = "NUSDK_close_down";
            	}
            	InputStream is = context.getAssets().open(bitmapFilenameDown + ".png");
            	d = Drawable.createFromStream(is, null);
            	is.close();
            	pressed = d;
            	if (bitmapFilenameUp == null || bitmapFilenameUp.length() <= 0)
            	{
            		bitmapFilenameUp = "NUSDK_close_normal";
            	}
            	is = context.getAssets().open(bitmapFilenameUp + ".png");
            	d = Drawable.createFromStream(is, null);
            	is.close();
            	normal = d;
            }
            catch (IOException e)
            {
            	pressed = null;
            	normal = null;
				e.printStackTrace();
			}
        }

        /**
         * Each draw resizes the button to a tenth of the alert's shorter side and picks the
         * drawable for the pressed state. Example: an 800x600 alert gives a 60x60 button.
         * setLayoutParams here requests another layout pass.
         */
        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
            
            int alertWidth = m_AlertModuleLayout.getWidth();
            int alertHeight = m_AlertModuleLayout.getHeight();
            
            // size the button from the shorter side of the alert
            if (alertWidth > alertHeight)
                alertWidth = alertHeight;
            
            lp.width = (int) (alertWidth * 0.1f);
            lp.height = (int) (alertWidth * 0.1f);
            this.setLayoutParams(lp);
            // When either image failed to load, the background is removed.
            if (pressed == null || normal == null)
            {
            	setBackgroundDrawable(null);
            }
            else if (isPressed())
            {
                setBackgroundDrawable(pressed);
            }
            else if (!isPressed())
            {
                setBackgroundDrawable(normal);
            }
        }
    }
}
