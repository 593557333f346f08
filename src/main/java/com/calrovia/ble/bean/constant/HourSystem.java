/*
 * Clock formats with their device codes: 24-hour is 0 and 12-hour is 1.
 */
package com.calrovia.ble.bean.constant;

public enum HourSystem {
	HOUR_24(0),
	HOUR_12(1);

	private final int value;

	private HourSystem(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
