package com.zenlelor.nusdk.core;

import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the core module; the String argument is kept as the error's details.
 */
public class CoreErrors
{
	static class CoreError extends NuError
	{
		CoreError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.Core.getId(), eNuModule.Core.getName(), description);
			setDetails(details);
		}
	}

	public static class InternalException extends CoreError
	{
		public Exception e;

		public InternalException(String details)
		{
			super(1, "InternalException", "Unhandled exception in the SDK", details);
		}
	}

	public static class NetworkUnavailable extends CoreError
	{
		public NetworkUnavailable(String details)
		{
			super(2, "NetworkUnavailable", "No network connection is available", details);
		}
	}

	public static class Timeout extends CoreError
	{
		public Timeout(String details)
		{
			super(3, "Timeout", "The server did not answer in time", details);
		}
	}

	public static class Initialize extends CoreError
	{
		public Initialize(String details)
		{
			super(4, "Initialize", "The SDK could not be initialised", details);
		}
	}
}
