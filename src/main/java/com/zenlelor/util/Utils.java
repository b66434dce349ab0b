/*
 * Static helpers that read device and platform facts straight from Android's Build, Settings,
 * Locale and ConnectivityManager, and copy streams. They keep no state, so they can be called in
 * any order.
 */
package com.zenlelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Device facts and small helpers for the SDK.
 */
public class Utils
{
	/**
	 * The device's Android id.
	 */
	public static String getUDID(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getOSCodename()
	{
		// On a release build of Android this value is "REL"; a codename appears only on preview
		// builds.
		return Build.VERSION.CODENAME;
	}

	public static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public static String getLocale()
	{
		// Gives the language and country joined by an underscore, for example "fr_CA" for Canadian
		// French.
		return Locale.getDefault().toString();
	}

	public static String getModel()
	{
		return Build.MODEL;
	}

	public static String getManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, and that case counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Copies the whole input to the output; neither is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] buffer = new byte[1024];
		int count;
		// A read may fill less than the buffer, so only count bytes are written each time. For
		// example, 2500 bytes go out as 1024, 1024 and then 452, and the loop ends when read
		// returns -1.
		while ((count = is.read(buffer)) != -1)
		{
			os.write(buffer, 0, count);
		}
	}
}
