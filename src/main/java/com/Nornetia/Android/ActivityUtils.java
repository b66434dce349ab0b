/*
 * Keeps the main activity, its application context and the app's package name in static fields so
 * that resource ids can be looked up by name. init must run before getIdentifier, because the
 * lookup reads the stored context and package name.
 */
package com.Nornetia.Android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class ActivityUtils
{
	public static final String LOG_TAG = "Utils";

	public static String PACKAGE_NAME = null;
	static Activity sMainActivity = null;
	private static Context sAppContext = null;

	public static void init( Activity mainActivity )
	{
		sMainActivity = mainActivity;
		sAppContext = sMainActivity.getApplicationContext();
		setAppPackageName();
	}

	public static String getAppPackageName()
	{
		return PACKAGE_NAME;
	}

	private static void setAppPackageName()
	{
		// The package name is set only once, so a later init with another activity keeps the first
		// value.
		if ( PACKAGE_NAME == null )
		{
			if ( sMainActivity == null )
			{
				Log.e( LOG_TAG, " === MAIN ACTIVITY NOT SET!!! ===" );
			}
			
			PACKAGE_NAME = sMainActivity.getApplicationContext().getPackageName();			
		}
	}
	
	public static int getIdentifier(String name, String defType)
	{
		if ( PACKAGE_NAME == null )
		{
			Log.e( LOG_TAG, " === PACKAGE NAME NOT SET!!! ===" );
		}
		
		return sAppContext.getResources().getIdentifier(name, defType, PACKAGE_NAME);
	}
}
