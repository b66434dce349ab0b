package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts a push message's dialog (NotificationMessage.showDialog), whose buttons finish it.
 */
public class PushDialogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// ALERT_nbuttons is 0 or 1, the values of DialogButtonType CLOSE and CLOSE_AND_VIEW.
		NotificationMessage.showDialog(this, -1, intent.getStringExtra(PushLauncherUtils.INTENT_MESSAGE_TITLE),
				intent.getStringExtra(PushLauncherUtils.INTENT_MESSAGE_BODY),
				intent.getIntExtra(PushLauncherUtils.INTENT_MESSAGE_ACTION_NBUTTONS, NotificationMessage.DialogButtonType.CLOSE));
	}
}
