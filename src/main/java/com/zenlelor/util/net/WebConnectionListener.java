package com.zenlelor.util.net;

/**
 * Told by a WebConnection of its errors and, on a download to a listener, of each block received.
 */
public interface WebConnectionListener
{
	void onError(int errorCode);

	void onDownloadedData(WebConnection source, byte[] data, int count, long fileTotalSize);
}
