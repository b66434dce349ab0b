package com.zenlelor.util.notification;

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

public class NotificationUtil {

	class Type
	{
		/** Display just in silence, no statusbar/dialog, not recommended */
		public static final int SILENT = -1;
		/** Display an OK dialog */
		public static final int DIALOG = 0;
		/** Display an toast */
		public static final int TOAST = 1;
		/** Display in statusbar, must requires a activity to handle onclick */
		public static final int STATUSBAR = 2;
	}
	
	/**
	 * Only static helpers, so no instances are made.
	 */
	private NotificationUtil(){};
	
	/**
	 * Show an OK UI dialog
	 * @param activity requester
	 * @param icon icon res, -1 means ignore icon
	 * @param title dialog title
	 * @param message dialog message
	 * @param listener optional listener will be called when user click on OK button
	 */
	public static void showOKDialog(final Activity activity, int icon, String title, String message, DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Back cannot close the dialog, so it only goes away through the OK button.
		builder.setCancelable(false);
		
		if(listener!=null)
		{
			// The caller's listener takes the place of the default dismiss handler.
			builder.setNeutralButton("OK", listener);
		}
		else
		{
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
		}
		
		AlertDialog dialog = builder.create();
		// -1 means no icon; any other value is passed on as a resource id.
		if(icon!=-1)dialog.setIcon(icon);
		dialog.setTitle(title);
		
		// The message goes in a centred TextView, so it is laid out by this view rather than by
		// the dialog's own message text.
		TextView tv = new TextView(activity);
		tv.setText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setView(tv);
		
		dialog.show();
	}
	
	/**
	 * Show an OK UI dialog, click on OK button can exit current activity
	 * @param activity requester
	 * @param icon icon res, -1 means ignore icon
	 * @param title dialog title
	 * @param message dialog message
	 * @param finish true to exit current activity after user click on OK, otherwise just dismiss dialog
	 */
	public static void showOKDialog(final Activity activity, int icon, String title, String message, boolean finish)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		
		if(finish)
		{
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK ends the whole activity instead of only dismissing the dialog.
					activity.finish();
				}});
		}
		else
		{
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
		}
		
		AlertDialog dialog = builder.create();
		if(icon!=-1)dialog.setIcon(icon);
		dialog.setTitle(title);
		
		TextView tv = new TextView(activity);
		tv.setText(message);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setView(tv);
		
		
		dialog.show();
	}
	
    /**
     * Display a notification in statusbar, default ticker is "New Alert, Click me!"
     * 
     * @param context context
     * @param receiver activity class opened when the notification is clicked
     * @param iconResource notification icon
     * @param title notification heading
     * @param message notification message
     */
	public static void showStatusBar(Context context, Class<?> receiver, int iconResource, String title, String message)
	{
		// Uses a fixed default ticker text.
		showStatusBar(context,receiver,iconResource,"New Alert, Click me!",title,message);
	}
	
	/**
	 * Display a notification in statusbar
	 * @param context context
	 * @param receiver activity class opened when the notification is clicked
	 * @param iconResource notification icon
	 * @param ticker notification ticker
	 * @param title notification heading
	 * @param message notification message
	 */
    public static void showStatusBar(Context context, Class<?> receiver, int iconResource, String ticker, String title, String message) {
    	
    	@SuppressWarnings("deprecation")
        Notification notif = new Notification(iconResource,ticker,System.currentTimeMillis());
    	
        NotificationManager notificationManager = (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context.getApplicationContext(), receiver);
        // The receiver activity gets extra "onClick" set to 0 when opened from the notification.
        notificationIntent.putExtra("onClick", 0);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same
        // receiver, so only the latest notification's tap opens it.
        PendingIntent pendingIntent = 
            PendingIntent.getActivity(
                context, 
                0, 
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        @SuppressWarnings("deprecation")
		Context app = context.getApplicationContext();
        notif.setLatestEventInfo(
                app, 
                title, 
                message, 
                pendingIntent);
        // Plain assignment replaces all flags; the notification is removed once tapped.
        notif.flags=Notification.FLAG_AUTO_CANCEL;
        
        // Fixed id 1, so each call replaces the notification already shown instead of adding
        // another beside it.
        notificationManager.notify(1, notif);
    }
    
    /**
     * Display a notification in toast message.
     * Same as Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
     * 
     * @param context context that will show toast
     * @param message toast message
     */
	public static void showToast(Context context, String message)
	{
		Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
	}
}
