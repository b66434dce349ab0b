package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenlelor.nusdk.core.NuCore;

public class WebShopView
{
	Activity m_context = null;
	static String m_salt = "";
	WebView m_shopView = null;
	WebSettings m_pageSettings = null;
	WebViewClient m_client = null;
	Handler m_mainHand = null;
	String m_shop = "";
	
	ShopCallBack m_cbInternal = null;
	
	public interface ShopCallBack
	{
		public void onClose();
		public void onPurchase();
	}
	
	private static String buildRequestBaseInternal(Activity context)
	{
		String reqUrl = new String();
		
		//Append user id
		reqUrl += "";
		reqUrl += "?ext_user_id=";
		TelephonyManager telephonyManager =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager != null )
			reqUrl += telephonyManager.getDeviceId();

		
		//Append user id type
		reqUrl += "&ext_user_id_type=";
		reqUrl += 1;
		
		//Append application id
		reqUrl += "&ext_app_id=";
		reqUrl += context.getPackageName();
		
		//Append application id type
		reqUrl += "&ext_app_id_type=";
		reqUrl += 5;
		
		return reqUrl;
	}
	
	static String requestWebShopServer()
	{
		//Wait for successfull initialization before continuing
		while (!NuCore.isInitSuccessfull())
		{
		}
		
		//Get server url from NuCore
		return NuCore.Servers.getServerUrl("WebShop");
	}
	
	class ShopInterface
	{
		ShopCallBack m_cb = null;
		ShopInterface(ShopCallBack cb)
		{
			m_cb = cb;
		}
		
		@JavascriptInterface
		public void closeWebView()
		{
			m_mainHand.post(new Runnable()
			{
				@Override
				public void run()
				{
					m_shopView.setVisibility(View.INVISIBLE);
					if (m_cbInternal != null)
						m_cbInternal.onClose();
				}
			});
		}
		
		@JavascriptInterface
		public void purchaseCarrier()
		{
			if (m_cb != null)
				m_cb.onPurchase();
		}
	}
	
	public void init(Activity context, ShopCallBack _cb, String salt)
	{
		//Create new WebView from activity
		m_shopView = new WebView(context);
		m_pageSettings = m_shopView.getSettings();

		//Set a new web view client
		m_client = new WebViewClient();
		m_shopView.setWebViewClient(m_client);

		//Enable JavaScript and disable caching
		m_pageSettings.setJavaScriptEnabled(true);
		m_pageSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        //Cache Context
        m_context = context;
        
        //Set Salt
        m_salt = salt;
        
        //Copy CallBack
        m_cbInternal = _cb;
        
        //Get main thread
        m_mainHand = new Handler(context.getMainLooper());
		
        //Set webView for Context
        context.addContentView(m_shopView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
        //Set Callback
        m_shopView.addJavascriptInterface(new ShopInterface(_cb), "Android");
		
		//Register back button action
		m_shopView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean retVal = false;
				
				switch(keyCode)
				{
					case KeyEvent.KEYCODE_BACK:
						if (event.getAction() == KeyEvent.ACTION_UP)
						m_mainHand.post(new Runnable()
						{
							@Override
							public void run()
							{
								m_shopView.setVisibility(View.INVISIBLE);
								if (m_cbInternal != null)
									m_cbInternal.onClose();
							}
						});
						retVal = true;
					break;
				}
				
				return retVal;
			}
		});
        
        //Set the web view to be invisible from the start
        m_mainHand.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_shopView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	public void show()
	{
		m_mainHand.post(new Runnable()
		{
			@Override
			public void run()
			{
				//Load shop
				if (m_shop.length() <= 0)
				{
					//Until NuCore is initialized, look again in a second instead of waiting on the main thread
					if (!NuCore.isInitSuccessfull())
					{
						m_mainHand.postDelayed(this, 1000);
						return;
					}
					m_shop = requestWebShopServer();
					m_shop += buildRequestBaseInternal(m_context);
					m_shop = WebShop.signUrl(m_shop, m_salt);
				}
				
				m_shopView.setVisibility(View.VISIBLE);
				m_shopView.loadUrl(m_shop);
				m_shopView.requestFocus();
			}
		});
	}
}
