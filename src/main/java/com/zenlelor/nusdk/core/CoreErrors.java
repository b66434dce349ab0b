/*
 * Each nested class is an NuError whose constructor fixes its number, from 1 to 4, its name, the
 * Core module and an English message. Only the details come from the caller.
 */
package com.zenlelor.nusdk.core;

import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the core module; the String argument is kept as the error's details.
 */
public class CoreErrors
{
	public static class InternalException extends NuError
	{
		/**
		 * Left null by the constructor; being public and not final, it can be set by the code that
		 * creates the error.
		 */
		public Exception e;

		public InternalException(String details)
		{
			super(1, "InternalException", eNuModule.Core, "Unhandled exception in the SDK", details);
		}
	}

	public static class NetworkUnavailable extends NuError
	{
		public NetworkUnavailable(String details)
		{
			super(2, "NetworkUnavailable", eNuModule.Core, "No network connection is available", details);
		}
	}

	public static class Timeout extends NuError
	{
		public Timeout(String details)
		{
			super(3, "Timeout", eNuModule.Core, "The server did not answer in time", details);
		}
	}

	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(4, "Initialize", eNuModule.Core, "The SDK could not be initialised", details);
		}
	}
}
