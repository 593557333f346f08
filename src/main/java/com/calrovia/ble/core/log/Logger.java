/*
 * Static helpers that pick an Android log priority from an int level and time one span with a
 * single shared start time.
 */
package com.calrovia.ble.core.log;

import android.util.Log;

/**
 * Prints the SDK's messages to the Android log. Level 1 is the most important (info), 2 debug
 * output, any other level verbose output.
 */
public final class Logger {
	private static long startTime;

	private Logger() {
	}

	/** Prints the message under the simple class name of the tag (or the tag itself when it is a String). */
	public static void log(Object tag, String message, int level) {
		// A null tag falls back to "Logger", and a null message prints as "null" through
		// String.valueOf.
		String name = "Logger";
		if (tag instanceof String) {
			name = (String) tag;
		} else if (tag != null) {
			name = tag.getClass().getSimpleName();
		}
		if (level == 1) {
			Log.i(name, String.valueOf(message));
		} else if (level == 2) {
			Log.d(name, String.valueOf(message));
		} else {
			Log.v(name, String.valueOf(message));
		}
	}

	/** Starts timing a long transfer; finish() prints how long it took. */
	public static void reset() {
		startTime = System.currentTimeMillis();
	}

	public static void finish() {
		// Level 3 goes to Log.v. Without an earlier reset() startTime is still 0, so the figure is
		// milliseconds since the epoch.
		log("Logger", "finished in " + (System.currentTimeMillis() - startTime) + " ms", 3);
	}
}
