package com.zenlelor.nusdk.livetuning;

/**
 * Told of each block that Decompress writes.
 */
interface DecompressListener
{
	void onProgressChanged(byte[] buffer, int readSize, long totalReadSize);
}
