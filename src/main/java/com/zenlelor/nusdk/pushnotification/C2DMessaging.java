/*
 * Keeps push registration state in a private data file named PUSH.CFG, stored as a
 * string-to-string hash. Every accessor loads the file and reads the hash afresh. The setters
 * change one key, then write and save the whole hash back, so the registration ID and the retry
 * backoff sit side by side without overwriting each other. Readers fall back to a default when the
 * file has no hash or the value is missing or not a number.
 */
package com.zenlelor.nusdk.pushnotification;

import android.content.Context;

import com.zenlelor.util.file.DataFile;

import java.io.IOException;
import java.util.HashMap;

public class C2DMessaging {
	/* Intent used to register the device. */
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	/* Intent used to unregister the device. */
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	/* Sender of the registration request. */
	public static final String EXTRA_SENDER = "sender";
	/* Application package name extra */
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	/* External package name of the GSF */
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	/* Key of the registration retry backoff */
	public static final String BACKOFF = "backoff";
	/**
	 * Backoff in milliseconds used before any value is saved; the receiver's retry path doubles it
	 * after each SERVICE_NOT_AVAILABLE error, so successive waits run 30000, 60000, 120000.
	 */
	private static final long DEFAULT_BACKOFF = 30000;
	
	static final String PREFERENCE = "com.google.android.c2dm";
	
	public static final String LAST_REGISTRATION_CHANGE = "last_registration_change";
	
	static void clearRegistrationId(Context context) {
		// Stores an empty string rather than removing the key, so getRegistrationId afterwards
		// returns "" instead of null.
		setRegistrationId(context, "");
	}
	
	static long getBackoff(Context context) {
		DataFile filePrivate = new DataFile();
		filePrivate.loadDataFilePrivate(context, "PUSH.CFG");
		try	{ 			
			HashMap<String,String> userFieldsHash = filePrivate.readHash();
			if(userFieldsHash != null)
			{
				String szBackOff = userFieldsHash.get(BACKOFF);
				// A missing key gives null here, which makes parseLong throw; the catch below then
				// turns that, like any badly formed number, into the default.
				return Long.parseLong(szBackOff);
			}
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}		
		return DEFAULT_BACKOFF;
	}
	
	public static long getLastRegistrationChangeDate(Context context)
	{
		DataFile filePrivate = new DataFile();
		filePrivate.loadDataFilePrivate(context, "PUSH.CFG");
		try	{ 			
			HashMap<String,String> userFieldsHash = filePrivate.readHash();
			if(userFieldsHash != null)
			{
				String szRegChanged = userFieldsHash.get(LAST_REGISTRATION_CHANGE);
				return Long.parseLong(szRegChanged);
			}
		}
		catch(Exception ex)
		{	
			ex.printStackTrace();
		}
		// Zero when the file has no hash or the value is absent or cannot be parsed.
		return 0;
	}
	public static String getRegistrationId(Context context) {
		DataFile filePrivate = 	new DataFile();
		filePrivate.loadDataFilePrivate(context, "PUSH.CFG");
		HashMap<String,String> userFieldsHash = filePrivate.readHash();
		// Null when the file holds no hash or has no stored ID.
		return userFieldsHash == null ? null : userFieldsHash.get("dm_registration");
	}
	
	static void setBackoff(Context context, long backoff) {
		DataFile filePrivate = 	new DataFile();
		filePrivate.loadDataFilePrivate(context, "PUSH.CFG");
		HashMap<String,String> userFieldsHash = filePrivate.readHash();
		// A file with no hash yet gets a fresh map, so the backoff is always written.
		if(userFieldsHash == null)
		{
			userFieldsHash = new HashMap<String,String>();
		}
		userFieldsHash.put(BACKOFF, Long.toString(backoff));
		filePrivate.writeHash(userFieldsHash);
		try {
			filePrivate.saveDataFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void setRegistrationId(Context context, String registrationId) {
		DataFile filePrivate = 	new DataFile();
		filePrivate.loadDataFilePrivate(context, "PUSH.CFG");
		HashMap<String,String> userFieldsHash = filePrivate.readHash();
		if(userFieldsHash == null)
		{
			userFieldsHash = new HashMap<String,String>();
		}
		
		userFieldsHash.put("dm_registration", registrationId);
		filePrivate.writeHash(userFieldsHash);
		try {
			filePrivate.saveDataFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
