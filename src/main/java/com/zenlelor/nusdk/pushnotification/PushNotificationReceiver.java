package com.zenlelor.nusdk.pushnotification;

import android.content.Context;

import com.zenlelor.nusdk.core.Config.eNuModule;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

/**
 * The push receiver service that runIntentInService starts. The registration id goes to the
 * maker's "Push" service, and is removed from it on unregistration.
 */
public class PushNotificationReceiver extends AbstractC2DMPushNotificationReceiver
{
	public PushNotificationReceiver()
	{
		// The app's package and the full class name of the activity PushLauncherUtils starts.
		super("PushNotificationReceiver", "com.vellafen.DoodleFit2", "com.Nornetia.Android.ClawActivity");
	}

	@Override
	protected void registerWithServerToImplement(Context context, String registrationId)
	{
		sendPushRequest("PUSH.REGISTER", registrationId);
	}

	@Override
	protected void unregisterWithServerToImplement(Context context, String registrationId)
	{
		sendPushRequest("PUSH.UNREGISTER", registrationId);
	}

	@Override
	protected void onProcessCustomPayloadToImplement(JSONMessagePayload payload)
	{
		UtilLog.d("C2DM_REGID", "Custom payload: " + payload);
	}

	/* An encrypted GET to the "Push" service, in the manner of NuCore's PUSH.CLICK request. */
	private static void sendPushRequest(String type, String registrationId)
	{
		WebConnection wc = new WebConnection();
		wc.addUniteInitHeader();
		wc.enableEncryption(true);
		wc.setEncryptionKey(NuCore.getGameKey());

		String url = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(eNuModule.PushNotification));
		wc.sendRequest(url + String.format("?type=%s&registration_id=%s", type, registrationId));
		wc.waitForServerResponse();
		wc.stopConnection();
	}
}
