package com.zenlelor.nusdk.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives C2DM's REGISTRATION and RECEIVE broadcasts and the RETRY alarm, and hands each to the
 * PushNotificationReceiver service.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AbstractC2DMPushNotificationReceiver.runIntentInService(context, intent);
	}
}
