/*
 * Period tags without codes, with UNKNOWN first and PERIOD_MAX last.
 */
package com.calrovia.ble.bean.constant;

public enum TimePeriod {
	UNKNOWN,
	PERIOD_60,
	PERIOD_600,
	PERIOD_MAX;
}
