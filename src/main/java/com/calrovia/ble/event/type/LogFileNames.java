/*
 * Builds and parses action log file names. ActionReporter uses newName for each new file, and
 * getTimestamp with getSequence to pick today's next sequence.
 */
package com.calrovia.ble.event.type;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names of the action log files: "ActionLog_" + day (yyyyMMdd) + "_" + sequence + ".txt", one
 * file per SDK start, numbered from 1 within a day.
 */
final class LogFileNames {
	/**
	 * At most nine digits keep the sequence below Integer.MAX_VALUE, so getSequence's parseInt
	 * can't overflow. A name with a ten-digit sequence doesn't match at all.
	 */
	private static final Pattern NAME = Pattern.compile("ActionLog_(\\d{8})_(\\d{1,9})\\.txt");

	private LogFileNames() {
	}

	static String newName(Date day, int sequence) {
		// A new SimpleDateFormat per call avoids sharing an instance of a class that isn't
		// thread-safe. Locale.US keeps the digits ASCII so the names match NAME, and the day
		// follows the default time zone.
		return "ActionLog_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day) + "_" + sequence + ".txt";
	}

	static boolean isLogFileName(String name) {
		return name != null && NAME.matcher(name).matches();
	}

	/** The day of the file as a number (yyyyMMdd), or 0 for a name of another form. */
	static long getTimestamp(String name) {
		Matcher matcher = match(name);
		return matcher == null ? 0 : Long.parseLong(matcher.group(1));
	}

	/** The sequence of the file within its day, or 0 for a name of another form. */
	static int getSequence(String name) {
		Matcher matcher = match(name);
		return matcher == null ? 0 : Integer.parseInt(matcher.group(2));
	}

	private static Matcher match(String name) {
		if (name == null) {
			return null;
		}
		Matcher matcher = NAME.matcher(name);
		return matcher.matches() ? matcher : null;
	}
}
