package com.zenlelor.nusdk.core;

/**
 * What the SDK reports to its NuListener: an error (NuError) or a notification (NuNotifyEvent).
 */
public class NuEvent
{
	public enum eEventType
	{
		Error,
		Notify
	}

	protected eEventType type;

	public NuEvent(eEventType eventType)
	{
		type = eventType;
	}
}
