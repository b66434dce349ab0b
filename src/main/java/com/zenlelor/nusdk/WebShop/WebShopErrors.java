package com.zenlelor.nusdk.WebShop;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the WebShop module; the String argument is kept as the error's details.
 */
public class WebShopErrors
{
	public static class InitializeFailed extends NuError
	{
		public InitializeFailed(String details)
		{
			super(1, "InitializeFailed", eNuModule.WebShop, "The web shop could not be initialised", details);
		}
	}

	public static class HttpRequestError extends NuError
	{
		public HttpRequestError(String details)
		{
			super(2, "HttpRequestError", eNuModule.WebShop, "A web shop request failed", details);
		}
	}
}
