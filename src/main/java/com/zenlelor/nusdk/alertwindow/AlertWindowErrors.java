/*
 * Each nested class is an NuError whose constructor fixes its number, from 1 to 3, its name, the
 * AlertWindow module and an English message. The caller passes only the details.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the AlertWindow module; the String argument is kept as the error's details.
 */
public class AlertWindowErrors
{
	public static class InvalidParameter extends NuError
	{
		public InvalidParameter(String details)
		{
			super(1, "InvalidParameter", eNuModule.AlertWindow, "A parameter is not valid", details);
		}
	}

	public static class AlertError extends NuError
	{
		public AlertError(String details)
		{
			super(2, "AlertError", eNuModule.AlertWindow, "The alert could not be shown", details);
		}
	}

	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(3, "Initialize", eNuModule.AlertWindow, "The alert window could not be initialised", details);
		}
	}
}
