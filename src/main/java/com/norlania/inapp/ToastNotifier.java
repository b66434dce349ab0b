/*
 * Lists the notification kinds InAppStore reports and the notifier object it builds on the UI
 * thread, calling create with one kind and then show.
 */
package com.norlania.inapp;

import android.util.Log;
import android.widget.Toast;

public class ToastNotifier 
{
	private Toast t;
	
	public enum ToastNotifications
	{
		TN_PURCHASE_SUCCESSFUL,
		TN_PURCHASE_CANCELLED,
		TN_PURCHASE_FAILED,
		TN_RESTORE_SUCCESSFUL,
		TN_RESTORE_FAILED,		
		TN_BILLING_NOT_SUPPORTED,
		TN_ITEM_RESTORED
	};
	
	public void create(ToastNotifications notification)
	{
		Log.v("InAppStore", "Toast notifier, notification id: " + notification);
	}
	
	private static native String nativeGetIABNotification(int iabNotificationId);
	
	public void show()
	{
	}
}
