/*
 * Wearing hands with their device codes: left hand is 0 and right hand is 1.
 */
package com.calrovia.ble.bean.constant;

public enum PedometerWearingStyles {
	LEFT_HAND(0),
	RIGHT_HAND(1);

	private final int value;

	private PedometerWearingStyles(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
