package com.zenlelor.nusdk.WebShop;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the WebShop module; the String argument is kept as the error's details.
 */
public class WebShopErrors
{
	static class WebShopError extends NuError
	{
		WebShopError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.WebShop.getId(), eNuModule.WebShop.getName(), description);
			setDetails(details);
		}
	}

	public static class InitializeFailed extends WebShopError
	{
		public InitializeFailed(String details)
		{
			super(1, "InitializeFailed", "The web shop could not be initialised", details);
		}
	}

	public static class HttpRequestError extends WebShopError
	{
		public HttpRequestError(String details)
		{
			super(2, "HttpRequestError", "A web shop request failed", details);
		}
	}
}
