package com.zenlelor.nusdk.pushnotification;

import android.content.Context;

import com.zenlelor.util.JSONMessagePayload;

/**
 * The push receiver service that runIntentInService starts. (A8 completes its hooks.)
 */
public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver
{
	public PushNotificationReceiver()
	{
		super("PushNotificationReceiver", null, null);
	}

	@Override
	protected void registerWithServerToImplement(Context context, String registrationId)
	{
	}

	@Override
	protected void unregisterWithServerToImplement(Context context, String registrationId)
	{
	}

	@Override
	protected void onProcessCustomPayloadToImplement(JSONMessagePayload payload)
	{
	}
}
