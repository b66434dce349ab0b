package com.zenlelor.util;

import org.json.JSONObject;

import android.graphics.Color;

/**
 * Typed reads of a JSON message; a missing key gives 0, false or null.
 */
public class JSONMessagePayload
{
	private JSONObject payload;

	public JSONMessagePayload(JSONObject json)
	{
		payload = json;
	}

	@Override
	public String toString()
	{
		return payload.toString();
	}

	public String getPayloadStringValue(String key)
	{
		return payload.isNull(key) ? null : payload.optString(key);
	}

	public int getPayloadIntValue(String key)
	{
		return payload.optInt(key);
	}

	public long getPayloadLongValue(String key)
	{
		return payload.optLong(key);
	}

	public float getPayloadFloatValue(String key)
	{
		return (float) payload.optDouble(key, 0);
	}

	public boolean getPayloadBooleanValue(String key)
	{
		return payload.optBoolean(key);
	}

	/**
	 * A colour given as "#RRGGBB", "#AARRGGBB" (the # may be left out) or as a number.
	 */
	public int getPayloadColorValue(String key)
	{
		Object value = payload.opt(key);
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		String color = getPayloadStringValue(key);
		if (color == null || color.length() == 0)
		{
			return 0;
		}
		return Color.parseColor(color.startsWith("#") ? color : "#" + color);
	}
}
