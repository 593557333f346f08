/*
 * Heart-rate detection settings with their device codes: off is 0, on is 1 and intelligent is 2.
 */
package com.calrovia.ble.bean.constant;

public enum HeartRateDetectionMode {
	OFF(0),
	ON(1),
	INTELLIGENT(2);

	private final int value;

	private HeartRateDetectionMode(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
