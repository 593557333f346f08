/*
 * Display languages with their device codes: Chinese is 0 and English is 1.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceLanguage {
	CHINESE(0),
	ENGLISH(1);

	private final int value;

	private DeviceLanguage(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
