package com.zenlelor.nusdk.livetuning;

/**
 * The game's listener for a live-tuning update.
 */
public interface LiveTuningUpdateListener
{
	void onUpdateFound();

	void onStart();

	void onProgressChange(long progress);

	void onStateChange(BusyStateActivity.eNLTStates state);

	void onSuccess();

	void onFailed(boolean mandatory);
}
