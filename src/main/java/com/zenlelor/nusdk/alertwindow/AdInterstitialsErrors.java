/*
 * Five NuError subclasses for the AdInterstitials module, each with a fixed number from 1 to 5, a
 * name, the module and a message, so a caller supplies only the details text.
 */
package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the AdInterstitials module; the String argument is kept as the error's details.
 */
public class AdInterstitialsErrors
{
	public static class NoAdSourceProvided extends NuError
	{
		public NoAdSourceProvided(String details)
		{
			// The numbers repeat across modules (WebShopErrors and PushNotificationErrors also
			// start at 1), so telling an error apart needs both its number and its module; a new
			// error here should take 6.
			super(1, "NoAdSourceProvided", eNuModule.AdInterstitials, "No ad source was given", details);
		}
	}

	public static class Initialize extends NuError
	{
		public Initialize(String details)
		{
			super(2, "Initialize", eNuModule.AdInterstitials, "The interstitials could not be initialised", details);
		}
	}

	public static class CoreNotInitialized extends NuError
	{
		public CoreNotInitialized(String details)
		{
			super(3, "CoreNotInitialized", eNuModule.AdInterstitials, "The core is not initialised", details);
		}
	}

	public static class NetworkConnection extends NuError
	{
		public NetworkConnection(String details)
		{
			super(4, "NetworkConnection", eNuModule.AdInterstitials, "The interstitial lists could not be fetched", details);
		}
	}

	public static class AdInterstitialNotReadyToShow extends NuError
	{
		public AdInterstitialNotReadyToShow(String details)
		{
			super(5, "AdInterstitialNotReadyToShow", eNuModule.AdInterstitials, "No interstitial is ready to show", details);
		}
	}
}
