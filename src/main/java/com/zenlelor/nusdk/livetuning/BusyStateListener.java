package com.zenlelor.nusdk.livetuning;

/**
 * Told when the user cancels or closes the busy-state screen.
 */
interface BusyStateListener
{
	void onCancel();

	void onClose();
}
