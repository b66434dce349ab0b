/*
 * Each nested class is an NuError with a fixed number, name and message in the Core module. Its
 * numbers 5 to 9 follow CoreErrors' 1 to 4, so no number is used twice within Core.
 */
package com.zenlelor.util.net;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Connection errors, in the core module after CoreErrors' codes; the String argument is kept as the error's details.
 */
public class WebConnectionErrors
{
	public static class UndefinedError extends NuError
	{
		public UndefinedError(String details)
		{
			super(5, "UndefinedError", eNuModule.Core, "Undefined connection error", details);
		}
	}

	public static class StartingConnectionError extends NuError
	{
		public StartingConnectionError(String details)
		{
			super(6, "StartingConnectionError", eNuModule.Core, "The connection could not start", details);
		}
	}

	public static class OpeningConnectionError extends NuError
	{
		public OpeningConnectionError(String details)
		{
			super(7, "OpeningConnectionError", eNuModule.Core, "The connection could not be opened", details);
		}
	}

	/**
	 * Here the answer could not be read; ServerResponseError below is for an answer that arrived
	 * but reported an error.
	 */
	public static class ReceivingResponseError extends NuError
	{
		public ReceivingResponseError(String details)
		{
			super(8, "ReceivingResponseError", eNuModule.Core, "The response could not be received", details);
		}
	}

	public static class ServerResponseError extends NuError
	{
		public ServerResponseError(String details)
		{
			super(9, "ServerResponseError", eNuModule.Core, "The server answered with an error", details);
		}
	}
}
