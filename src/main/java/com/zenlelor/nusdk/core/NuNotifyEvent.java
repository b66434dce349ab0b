package com.zenlelor.nusdk.core;

/**
 * A notification from the SDK to its NuListener.
 */
public class NuNotifyEvent extends NuEvent
{
	public NuNotifyEvent()
	{
		super(eEventType.Notify);
	}
}
