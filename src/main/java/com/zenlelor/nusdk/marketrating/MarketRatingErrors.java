/*
 * Each nested class is an NuError whose constructor fixes its number, from 1 to 7, its name, the
 * MarketRating module and an English message. Some classes take details from the caller and others
 * take none.
 */
package com.zenlelor.nusdk.marketrating;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the MarketRating module; the String argument is kept as the error's details.
 */
public class MarketRatingErrors
{
	public static class InvalidMarket extends NuError
	{
		public InvalidMarket()
		{
			// With no details given, this passes null on to the other constructor, which then
			// passes it to NuError.
			this(null);
		}

		public InvalidMarket(String details)
		{
			super(1, "InvalidMarket", eNuModule.MarketRating, "The market is not valid", details);
		}
	}

	public static class UserChoseNotToRate extends NuError
	{
		public UserChoseNotToRate()
		{
			// UserChoseNotToRate, AlreadyRated, EventCountExceedsCountToPrompt and
			// PromptAlreadyInProgress take no arguments and always pass null details.
			super(2, "UserChoseNotToRate", eNuModule.MarketRating, "The user chose not to rate", null);
		}
	}

	public static class AlreadyRated extends NuError
	{
		public AlreadyRated()
		{
			super(3, "AlreadyRated", eNuModule.MarketRating, "The game is already rated", null);
		}
	}

	public static class EventCountExceedsCountToPrompt extends NuError
	{
		public EventCountExceedsCountToPrompt()
		{
			super(4, "EventCountExceedsCountToPrompt", eNuModule.MarketRating, "The event count is past the prompt count", null);
		}
	}

	public static class NoStoredData extends NuError
	{
		public NoStoredData(String details)
		{
			super(5, "NoStoredData", eNuModule.MarketRating, "No rating data is stored", details);
		}
	}

	public static class NotImplemented extends NuError
	{
		public NotImplemented(String details)
		{
			super(6, "NotImplemented", eNuModule.MarketRating, "Not implemented for this market", details);
		}
	}

	public static class PromptAlreadyInProgress extends NuError
	{
		public PromptAlreadyInProgress()
		{
			super(7, "PromptAlreadyInProgress", eNuModule.MarketRating, "A prompt is already showing", null);
		}
	}
}
