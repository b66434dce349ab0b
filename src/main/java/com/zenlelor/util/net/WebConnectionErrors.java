package com.zenlelor.util.net;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Connection errors, in the core module after CoreErrors' codes; the String argument is kept as the error's details.
 */
public class WebConnectionErrors
{
	static class WebConnectionError extends NuError
	{
		WebConnectionError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.Core.getId(), eNuModule.Core.getName(), description);
			setDetails(details);
		}
	}

	public static class UndefinedError extends WebConnectionError
	{
		public UndefinedError(String details)
		{
			super(5, "UndefinedError", "Undefined connection error", details);
		}
	}

	public static class StartingConnectionError extends WebConnectionError
	{
		public StartingConnectionError(String details)
		{
			super(6, "StartingConnectionError", "The connection could not start", details);
		}
	}

	public static class OpeningConnectionError extends WebConnectionError
	{
		public OpeningConnectionError(String details)
		{
			super(7, "OpeningConnectionError", "The connection could not be opened", details);
		}
	}

	public static class ReceivingResponseError extends WebConnectionError
	{
		public ReceivingResponseError(String details)
		{
			super(8, "ReceivingResponseError", "The response could not be received", details);
		}
	}

	public static class ServerResponseError extends WebConnectionError
	{
		public ServerResponseError(String details)
		{
			super(9, "ServerResponseError", "The server answered with an error", details);
		}
	}
}
