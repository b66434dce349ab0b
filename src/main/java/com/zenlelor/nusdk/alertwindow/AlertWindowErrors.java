package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the AlertWindow module; the String argument is kept as the error's details.
 */
public class AlertWindowErrors
{
	static class AlertWindowError extends NuError
	{
		AlertWindowError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.AlertWindow.getId(), eNuModule.AlertWindow.getName(), description);
			setDetails(details);
		}
	}

	public static class InvalidParameter extends AlertWindowError
	{
		public InvalidParameter(String details)
		{
			super(1, "InvalidParameter", "A parameter is not valid", details);
		}
	}

	public static class AlertError extends AlertWindowError
	{
		public AlertError(String details)
		{
			super(2, "AlertError", "The alert could not be shown", details);
		}
	}

	public static class Initialize extends AlertWindowError
	{
		public Initialize(String details)
		{
			super(3, "Initialize", "The alert window could not be initialised", details);
		}
	}
}
