package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;

/**
 * Shows the dialog, toast or status-bar message that PushLauncherUtils hands it. (A8 completes it.)
 */
class NotifyBroadcastReceiver
{
	static void onReceive(Context context, Intent intent)
	{
	}
}
