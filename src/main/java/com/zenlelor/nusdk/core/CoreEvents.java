package com.zenlelor.nusdk.core;

/**
 * Notifications of the core module.
 */
public class CoreEvents
{
	public static class CoreInitSuccess extends NuNotifyEvent
	{
	}
}
