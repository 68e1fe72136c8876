/*
 * Turns playback times and byte counts into display text. Times become minutes and seconds with no
 * hour field. Sizes go through Android's Formatter, which follows the context's locale and units.
 * The caller supplies the format strings, so their %s slots decide the layout.
 */
package com.galdevio.radio;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Text for the players' times and the episode screens' download progress. */
public class TimeFormatter {
	/** "m:ss" of a time in ms. */
	public static String formatTime(int millis) {
		int seconds = millis / 1000;
		// Minutes are never wrapped into hours, and spare ms are dropped: 3725999 ms is 3725 s,
		// shown as "62:05". Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/** "m:ss" of a time in seconds, such as a podcast item's duration. */
	public static String formatSeconds(int seconds) {
		// The ms product fits an int only for up to 2147483 s.
		return formatTime(seconds * 1000);
	}

	/** The format (two %s) filled with the bytes done and the total, as sizes. */
	public static String formatDownloadProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** The format (one %s) filled with the bytes done, as a size. */
	public static String formatDownloadedBytes(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	/** Kilobytes, for a ProgressBar, which counts in ints. */
	public static int toProgressValue(long bytes) {
		// Integer division drops the rest: 5000000 bytes give 4882. A bar's progress and its
		// maximum both go through this, so their ratio holds.
		return (int) (bytes / 1024);
	}
}
