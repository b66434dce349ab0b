package com.zenlelor.nusdk.pushnotification;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the PushNotification module; the String argument is kept as the error's details.
 */
public class PushNotificationErrors
{
	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(1, "Initialize", eNuModule.PushNotification, "Push notifications could not be initialised", details);
		}
	}
}
