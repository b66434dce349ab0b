package com.Nornetia.Android;

public class AppConfig
{
	//IMPORTANT: exactly one of the following types should be enabled in app
	public static int BUILD_TYPE_GOOGLE = 0;
	/**
	 * These are plain ints compared by value, so each build type must keep a distinct number.
	 */
	public static int BUILD_TYPE_NOOK = 1;
	public static int BUILD_TYPE_AMAZON_IAP = 2;
	public static int BUILD_TYPE_SAMSUNG = 3;

	/**
	 * Only BUILD_TYPE_NOOK changes behaviour here: that build never creates or touches the wake
	 * lock.
	 */
	public static int buildType = BUILD_TYPE_GOOGLE;
    
	//IMPORTANT: disable these features if your app does not have sufficient descriptions and icons for Google Plus and Games
	public static boolean	DISABLE_GOOGLE_PLUS		= true;
	public static boolean	DISABLE_GREE			= true;
	public static boolean	DISABLE_SHOP    		= false;
    public static boolean	ENABLE_MNG    			= true;
    public static boolean	ENABLE_IAP_DEBUG   		= true;
    public static boolean   DISABLE_AMAZON_QA       = true;
}
