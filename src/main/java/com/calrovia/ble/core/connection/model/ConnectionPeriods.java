/*
 * Turns a start timestamp into one of the TimePeriod bands by measuring elapsed wall-clock time
 * against two fixed thresholds.
 */
package com.calrovia.ble.core.connection.model;

import com.calrovia.ble.bean.constant.TimePeriod;

/**
 * Sorts the time since a connect attempt started into the periods the exception rules use.
 */
public final class ConnectionPeriods {

	/** Up to this many seconds a drop counts as instant: the link fell right after the connect. */
	static final long INSTANT_SECONDS = 60;
	/** Up to this many seconds a drop counts as short. */
	static final long SHORT_SECONDS = 600;

	private ConnectionPeriods() {
	}

	public static TimePeriod getPeriod(long startTime) {
		long elapsed = System.currentTimeMillis() - startTime;
		// A start of zero or less counts as never recorded. A negative elapsed time, which happens
		// when the clock is set back, also gives UNKNOWN rather than a band.
		if (startTime <= 0 || elapsed < 0) {
			return TimePeriod.UNKNOWN;
		}
		// Example: a start 90 s ago gives 90000 ms; that is not below 60000 but is below 600000,
		// so the result is PERIOD_600. Exactly 60000 ms also falls in PERIOD_600.
		if (elapsed < INSTANT_SECONDS * 1000L) {
			return TimePeriod.PERIOD_60;
		}
		return elapsed < SHORT_SECONDS * 1000L ? TimePeriod.PERIOD_600 : TimePeriod.PERIOD_MAX;
	}
}
