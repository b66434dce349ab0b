/*
 * Shows a pushed message in one of three forms: a modal dialog on an activity, a status-bar
 * notification that opens a given activity when tapped, or a short toast. The class holds only
 * static helpers and constants, and its dialog buttons report taps through NuCore and then finish
 * the hosting activity.
 */
package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;

/**
 * Handles creation and display of notifications.
 */
@SuppressWarnings("unused")
class NotificationMessage {
	/**
	 * Display kinds; parseJSONMessage compares the pushed type number against these and falls back
	 * to STATUSBAR when that field cannot be parsed.
	 */
	class Type {
		public static final int SILENT = -1;
		public static final int DIALOG = 0;
		public static final int TOAST = 1;
		public static final int STATUSBAR = 2;
	}
	
	public class DialogButtonType {
		public static final int CLOSE = 0;
		public static final int CLOSE_AND_VIEW = 1;
	}
	
	/**
	 * Private so the class is never instantiated; every helper is static.
	 */
	private NotificationMessage() {}

	static public void showDialog(final Activity activity, int icon, String title,
			String body, int dialogButtonType) {
		
	      AlertDialog.Builder builder = new AlertDialog.Builder(activity);        
	      // Not cancelable, so the back key does not dismiss the dialog; the buttons below finish
	      // the activity instead.
	      builder.setCancelable(false); 

		  // Inside the running app, the one-button setting overrides the requested layout and
		  // forces a single OK button.
		  if(NuCore.isInApplication())
		  {
		      if(AbstractC2DMPushNotificationReceiver.oneButtonPush())
              {
                  dialogButtonType = DialogButtonType.CLOSE;
              }
		  }
		  
	      switch(dialogButtonType) {
				case DialogButtonType.CLOSE_AND_VIEW:
					builder.setPositiveButton(LocalizedStringManager.getLocalizedString("VIEW_BUTTON"), new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface output, int which) {
						    UtilLog.d("test", "Button 'View' pressed");
						    Intent local = new Intent(activity, NuCore.getConfigInfo().MAIN_CLASS);

					        local.putExtra("onClick", 0);
					        if(NuCore.isInApplication() == true)
					        {
					            UtilLog.d("test", "IN app");
					            NuCore.sendPushClickEvent();
					            activity.finish();
					            
					        }
					        else
					        {
					            UtilLog.d("test", "OUT app");
					            NuCore.sendPushClickEvent();
					            // Outside the app the main class is started; CLEAR_TOP with
					            // SINGLE_TOP reuses an existing instance in the task rather than
					            // stacking a new one.
					            local.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					            activity.startActivity(local);
					        }
						}
					});
					
					/* Close button. */
					builder.setNegativeButton(LocalizedStringManager.getLocalizedString("CLOSE_BUTTON"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface output, int which) {
						    UtilLog.d("test", "Button 'Close' pressed");
						    // The click request is sent only when the app is running and NuCore
						    // has initialized; the activity is finished either way.
						    if(NuCore.isInApplication() && NuCore.isInitSuccessfull())
						    {
						        NuCore.sendPushClickEventRequest();
						    }
						    activity.finish();
						}
					});
					break;
				case DialogButtonType.CLOSE:
					/* OK button. */
					builder.setNeutralButton(LocalizedStringManager.getLocalizedString("OK_BUTTON"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface output, int which) {
						    UtilLog.d("test", "Button 'OK' pressed");
						    if(NuCore.isInApplication() == true)
						    {
						        UtilLog.d("test", "IN app");
						    }
						    else
						    {
						        UtilLog.d("test", "OUT app");
						    }
						    if(NuCore.isInApplication() && NuCore.isInitSuccessfull())
						    {
						        NuCore.sendPushClickEventRequest();
						    }
                            activity.finish();
                        }
					});
					break;
		      }
	      AlertDialog alert = builder.create();

	      	// An icon of -1 means the dialog gets no icon.
	      	if (icon != -1)
	      		alert.setIcon(icon);
	      	alert.setTitle(title);
	      	// A centered TextView replaces the default message area so the body is centered
	      	// horizontally.
	      	TextView msg = new TextView(activity);
	      	msg.setText(body);
	    	msg.setGravity(Gravity.CENTER_HORIZONTAL);
	      	alert.setView(msg);
	      	alert.show();
	}
	
	static public void showStatusBar(Context context, Class<?> mainActivity,
			int icon, String title, String body) {
		
		// Uses the localized ALERT_TEXT string as the ticker text shown when the notification
		// arrives.
		showStatusBar(context, mainActivity, icon, LocalizedStringManager.getLocalizedString("ALERT_TEXT"), title, body);
	}
	
	static public void showStatusBar(Context context, Class<?> mainActivity,
			int icon, String alertTitleMsg, String title, String body) {

		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Context applicationCtx = context.getApplicationContext();
		Intent notificationIntent = new Intent(applicationCtx,mainActivity);
	    notificationIntent.putExtra("onClick", 0);
	    
		// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so a tap
		// carries this call's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification(icon, alertTitleMsg, System.currentTimeMillis());		
		notification.setLatestEventInfo(applicationCtx, title, body, contentIntent);
		// Assigned rather than OR-ed, leaving auto-cancel as the only flag; the notification is
		// removed once tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		/* Fixed push notification ID. */
		int ID=1;
		// With a fixed ID, each new push replaces the previous notification instead of adding
		// another.
		notificationManager.notify(ID, notification);
	}
	
	static public void showToast(Context context, String formattedMsg) {
		Toast.makeText(context, formattedMsg, Toast.LENGTH_SHORT).show();
	}
}
