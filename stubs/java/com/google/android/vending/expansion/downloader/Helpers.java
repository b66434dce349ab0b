package com.google.android.vending.expansion.downloader;

import java.util.Locale;

/**
 * Stand-in for Google's expansion-file downloader library (see DownloaderClientMarshaller): the
 * text a download screen shows.
 */
public class Helpers {
	/** Bytes per millisecond as kilobytes per second. */
	public static String getSpeedString(float bytesPerMillisecond) {
		return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
	}

	/** Milliseconds as h:mm:ss, or m:ss under an hour. */
	public static String getTimeRemaining(long millis) {
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** Bytes done of the total, in megabytes. */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
	}
}
