package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that specifies methods used to handle push notifications received for an app.
 */
@SuppressWarnings("unused")
class PushLauncherUtils {

	/**
	 * The sound is looked up in this order: a downloaded file in the live tuning directory, then a
	 * raw resource named without its extension, then the default notification sound. For
	 * "chime.ogg", the raw lookup uses "chime".
	 */
	static void playNotificationSound(Context context, String soundString) {
		Uri sound = null;
		if (soundString != null) {
			String fileLocation = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
			File file = new File(fileLocation, soundString);
			if (file.exists()) {
				sound = Uri.parse(fileLocation+"/"+soundString);
			}
			else {
				/* Look the sound up as a raw resource named without its extension */
				soundString = soundString.lastIndexOf(".") != -1 ? soundString.substring(0, soundString.lastIndexOf(".")) : soundString;

				String packageName = context.getPackageName();
			    int resId = context.getResources().getIdentifier(soundString, "raw", packageName);
			    // getIdentifier returns 0 when no such resource exists.
			    if (resId != 0) {
			            sound = Uri.parse("android.resource://"+packageName+"/"+resId);
			    } else {
			    	sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			    }
			}
		} else {
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		if(sound != null)
		{
			Ringtone r = RingtoneManager.getRingtone(context, sound);
			if (r != null)
			{
				// Using the notification stream makes playback follow the notification volume.
				r.setStreamType(AudioManager.STREAM_NOTIFICATION);
				r.play();
			}
		}
	}

	static void startMainActivity(Context ctx)
	{
		Intent ourIntent = new Intent();
		ourIntent.setClassName(ctx, AbstractC2DMPushNotificationReceiver.getMainActivity());
		ctx.startActivity(ourIntent);
	}

	
	
	void webPlatformRequest(Context ctx, String url) {
		Intent launchNamcoWebsiteIntent = new Intent(Intent.ACTION_VIEW);
		launchNamcoWebsiteIntent.setData(Uri.parse(url));
		ctx.startActivity(launchNamcoWebsiteIntent);	
	}

	/************************************************* JSON Utilities *************************************************/
	
	// Intent message keys
	public static final String INTENT_MESSAGE_TITLE = "ALERT_title";
	public static final String INTENT_MESSAGE_BODY = "ALERT_body";
	public static final String INTENT_MESSAGE_ACTION_LOC_KEY = "ALERT_action_loc_key";
	public static final String INTENT_MESSAGE_ACTION_NBUTTONS = "ALERT_nbuttons";
	public static final String INTENT_MESSAGE_ICON = "ALERT_icon";
	
	
	/**
	 * Returns the a string value of a given key in a json object if not null. If it is null no exception will be thrown and simply null will be returned.
	 */
	static String getJSONString(JSONObject jObject, String key) {
		// Returns null when the key is missing. Android's getString turns numbers into their text
		// form, which is what lets "type" and "campaign_id" be parsed as ints.
		String szToReturn = null;
		
		try {
			szToReturn = jObject.getString(key);
			UtilLog.d("C2DM_REGID","parseJSONMessage> getJSONString: "+szToReturn);
		} catch(JSONException e) {
			// Value is not present in JSON object. No need to throw any exception.
			UtilLog.d("C2DM_REGID","parseJSONMessage> EXCEPTION: "+e.getMessage());
		}
		
		return szToReturn;
	}
	
	
	/**
	Parses the alert given in the "aps" JSON object and displays it based on the type (dialog, status bar, toast)
	@param context Context of the activity
	@param message The JSON object containing the message to display
	@return -1 if there was an error parsing the "aps" of the json object, otherwise the alert type
	*/
	static int parseJSONMessage(Context ctx, JSONObject message) {
        JSONObject aps;
        
		// Get the "aps" JSON object. From this we can get the alert, sound and other goodies
		try {
			// Without "aps", nothing is shown and no sound plays.
			aps = message.getJSONObject("aps");
		} catch(JSONException e) {
			// Unable to parse "aps"
			UtilLog.d("C2DM_REGID","parseJSONMessage> EXCEPTION: "+e.getMessage());
			return -1;
		}

		// Get the message to display and what type to display it as
		UtilLog.d("C2DM_REGID","parseJSONMessage> process aps");
		Object alert;
		String title = null, body = null, actionLocKey = null;
		int nButtons = 0, type = NotificationMessage.Type.STATUSBAR;
		boolean isObject = true;

		// The alert is either a JSON object, or a JSON string.
		try {
			// "alert" is either an object holding title, body and action-loc-key, or a plain
			// string used as the body. If it is absent, body stays null.
			alert = aps.getJSONObject("alert");
			UtilLog.d("C2DM_REGID","parseJSONMessage> alert is an object");
		} catch(JSONException e) {
			// Alert is a string
			alert = getJSONString(aps, "alert");
			isObject = false;
			UtilLog.d("C2DM_REGID","parseJSONMessage> alert is NOT an object");
		}

		// The 'alert' is a JSON Object
		if(isObject) {
			// Grab the values
			title = getJSONString((JSONObject)alert, "title");
			body = getJSONString((JSONObject)alert, "body");
			actionLocKey = getJSONString((JSONObject)alert, "action-loc-key");
		}

		// The 'alert' is just the body
		else {
			body = (String)alert;
			title = getJSONString(aps, "title");
		}

		// Localize strings and get type of push notification
		String sTitle = LocalizedStringManager.getLocalizedString(title);
		String sBody = LocalizedStringManager.getLocalizedString(body);

		String campaign_id = getJSONString(aps, "campaign_id");
        try
        {
            // A missing or non-numeric campaign_id throws here, and the previously stored campaign
            // ID is kept.
            AbstractC2DMPushNotificationReceiver.setCampaignId(Integer.parseInt(campaign_id));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
		
		try // try to parse the type
		{
			// A missing or non-numeric type falls back to STATUSBAR (2). For example, "type":"1"
			// gives a toast.
			type = Integer.parseInt(getJSONString(aps, "type"));
		}
		catch(Exception e)
		{
			//Could not parse type. Set to default status notification
			type = NotificationMessage.Type.STATUSBAR;
		}
		// nButtons is 0 only for an object alert without action-loc-key. A string alert always
		// gets 1.
		if(isObject && actionLocKey == null)
			nButtons = 0;
		else
			nButtons = 1;

		// Build body
		String toastBody = (sTitle != null ? sTitle + "\n" : "") + sBody;

		UtilLog.d("C2DM_REGID","parseJSONMessage> done processing aps");
		
		Intent intentMessage = new Intent();
		Bundle messageBundle = new Bundle();

		// Any type other than 0, 1 or 2 leaves the intent with no action or extras, but it is
		// still passed on below.
		switch(type)
		{
			/* Display alert. */
			case NotificationMessage.Type.DIALOG:
				UtilLog.d("C2DM_REGID","parseJSONMessage> requested a dialog alert");				
				messageBundle.putString(INTENT_MESSAGE_TITLE, sTitle);
				messageBundle.putString(INTENT_MESSAGE_BODY, sBody);
				if (actionLocKey != null)
					messageBundle.putString(INTENT_MESSAGE_ACTION_LOC_KEY, actionLocKey);
				messageBundle.putInt(INTENT_MESSAGE_ACTION_NBUTTONS, nButtons);
				
				intentMessage.setAction("namco.wireless.push.notify.ALERT_DIALOG");
				intentMessage.putExtras(messageBundle);				
				break;
			/* Display toast. */
			case NotificationMessage.Type.TOAST:
				UtilLog.d("C2DM_REGID","parseJSONMessage> requested a toast alert");
				
				messageBundle.putString(INTENT_MESSAGE_BODY, toastBody);
				
				intentMessage.setAction("namco.wireless.push.notify.TOAST");
				intentMessage.putExtras(messageBundle);				
				break;
			/* Default to showing alert in status bar. */
			case NotificationMessage.Type.STATUSBAR:
				UtilLog.d("C2DM_REGID","parseJSONMessage> requested a status bar alert");
				// Just pass in an empty string if the title is null.
				messageBundle.putString(INTENT_MESSAGE_TITLE, (((sTitle == null) ? ("") : (sTitle))));
				messageBundle.putString(INTENT_MESSAGE_BODY, sBody);
				messageBundle.putInt(INTENT_MESSAGE_ICON, NuCore.getConfigInfo().MAIN_ICON);
				
				intentMessage.setAction("namco.wireless.push.notify.STATUS_BAR");
				intentMessage.putExtras(messageBundle);				
				break;
			default:
				// do nothing
				break;
		} 

		// Called directly as a static method, not delivered as a broadcast.
		NotifyBroadcastReceiver.onReceive(ctx, intentMessage);
		
		/* Play the sound associated with the message. */
		String soundString = getJSONString(aps, "sound");
		// The sound plays for every parsed type, after the alert has been dispatched.
		playNotificationSound(ctx,soundString);
		
		// The parsed type is returned unchanged, so -1 means either that "aps" was missing or that
		// the payload asked for type -1.
		return type;
	}	
}
