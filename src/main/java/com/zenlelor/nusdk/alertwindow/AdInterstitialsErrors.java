package com.zenlelor.nusdk.alertwindow;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the AdInterstitials module; the String argument is kept as the error's details.
 */
public class AdInterstitialsErrors
{
	static class AdInterstitialsError extends NuError
	{
		AdInterstitialsError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.AdInterstitials.getId(), eNuModule.AdInterstitials.getName(), description);
			setDetails(details);
		}
	}

	public static class NoAdSourceProvided extends AdInterstitialsError
	{
		public NoAdSourceProvided(String details)
		{
			super(1, "NoAdSourceProvided", "No ad source was given", details);
		}
	}

	public static class Initialize extends AdInterstitialsError
	{
		public Initialize(String details)
		{
			super(2, "Initialize", "The interstitials could not be initialised", details);
		}
	}

	public static class CoreNotInitialized extends AdInterstitialsError
	{
		public CoreNotInitialized(String details)
		{
			super(3, "CoreNotInitialized", "The core is not initialised", details);
		}
	}

	public static class NetworkConnection extends AdInterstitialsError
	{
		public NetworkConnection(String details)
		{
			super(4, "NetworkConnection", "The interstitial lists could not be fetched", details);
		}
	}

	public static class AdInterstitialNotReadyToShow extends AdInterstitialsError
	{
		public AdInterstitialNotReadyToShow(String details)
		{
			super(5, "AdInterstitialNotReadyToShow", "No interstitial is ready to show", details);
		}
	}
}
