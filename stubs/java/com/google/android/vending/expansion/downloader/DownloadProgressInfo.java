package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for Google's expansion-file downloader library (see DownloaderClientMarshaller): a
 * progress report, in bytes, milliseconds and bytes per millisecond.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
