/*
 * Keeps one shared time-of-day formatter for action log lines; the private constructor means the
 * class is never instantiated.
 */
package com.calrovia.ble.sleep;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Date formats the SDK's logs share. */
public final class DateUtil {
	/** Time of day of an action log line, e.g. "14:03:27.118". */
	public static final SimpleDateFormat hourDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

	private DateUtil() {
	}
}
