package com.zenlelor.nusdk.pushnotification;

import android.content.Context;
import android.content.Intent;

import com.zenlelor.nusdk.core.NuCore;

/**
 * Shows the dialog, toast or status-bar message that PushLauncherUtils hands it.
 */
class NotifyBroadcastReceiver
{
	static void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		String title = intent.getStringExtra(PushLauncherUtils.INTENT_MESSAGE_TITLE);
		String body = intent.getStringExtra(PushLauncherUtils.INTENT_MESSAGE_BODY);

		if ("namco.wireless.push.notify.ALERT_DIALOG".equals(action))
		{
			// The dialog's buttons finish the activity that hosts it, so it gets an activity of its own.
			Intent dialog = new Intent(intent).setClass(context, PushDialogActivity.class);
			dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialog);
		}
		else if ("namco.wireless.push.notify.TOAST".equals(action))
		{
			NotificationMessage.showToast(context, body);
		}
		else if ("namco.wireless.push.notify.STATUS_BAR".equals(action))
		{
			NotificationMessage.showStatusBar(context, NuCore.getConfigInfo().MAIN_CLASS,
					intent.getIntExtra(PushLauncherUtils.INTENT_MESSAGE_ICON, -1), title, body);
		}
	}
}
