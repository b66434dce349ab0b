package com.zenlelor.nusdk.core;

/**
 * The game's listener for what the SDK reports.
 */
public interface NuListener
{
	void onError(NuError error);

	void onNotify(NuNotifyEvent event);
}
