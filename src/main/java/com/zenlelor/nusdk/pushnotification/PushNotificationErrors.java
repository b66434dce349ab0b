package com.zenlelor.nusdk.pushnotification;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the PushNotification module; the String argument is kept as the error's details.
 */
public class PushNotificationErrors
{
	static class PushNotificationError extends NuError
	{
		PushNotificationError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.PushNotification.getId(), eNuModule.PushNotification.getName(), description);
			setDetails(details);
		}
	}

	public static class Initialize extends PushNotificationError
	{
		public Initialize(String details)
		{
			super(1, "Initialize", "Push notifications could not be initialised", details);
		}
	}
}
