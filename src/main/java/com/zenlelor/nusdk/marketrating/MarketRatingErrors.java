package com.zenlelor.nusdk.marketrating;

import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.nusdk.core.Config.eNuModule;

/**
 * Errors of the MarketRating module; the String argument is kept as the error's details.
 */
public class MarketRatingErrors
{
	static class MarketRatingError extends NuError
	{
		MarketRatingError(int code, String name, String description, String details)
		{
			super(code, name, eNuModule.MarketRating.getId(), eNuModule.MarketRating.getName(), description);
			setDetails(details);
		}
	}

	public static class InvalidMarket extends MarketRatingError
	{
		public InvalidMarket()
		{
			this(null);
		}

		public InvalidMarket(String details)
		{
			super(1, "InvalidMarket", "The market is not valid", details);
		}
	}

	public static class UserChoseNotToRate extends MarketRatingError
	{
		public UserChoseNotToRate()
		{
			super(2, "UserChoseNotToRate", "The user chose not to rate", null);
		}
	}

	public static class AlreadyRated extends MarketRatingError
	{
		public AlreadyRated()
		{
			super(3, "AlreadyRated", "The game is already rated", null);
		}
	}

	public static class EventCountExceedsCountToPrompt extends MarketRatingError
	{
		public EventCountExceedsCountToPrompt()
		{
			super(4, "EventCountExceedsCountToPrompt", "The event count is past the prompt count", null);
		}
	}

	public static class NoStoredData extends MarketRatingError
	{
		public NoStoredData(String details)
		{
			super(5, "NoStoredData", "No rating data is stored", details);
		}
	}

	public static class NotImplemented extends MarketRatingError
	{
		public NotImplemented(String details)
		{
			super(6, "NotImplemented", "Not implemented for this market", details);
		}
	}

	public static class PromptAlreadyInProgress extends MarketRatingError
	{
		public PromptAlreadyInProgress()
		{
			super(7, "PromptAlreadyInProgress", "A prompt is already showing", null);
		}
	}
}
