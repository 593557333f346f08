/*
 * Screen orientations with their device codes: horizontal is 0 and vertical is 1.
 */
package com.calrovia.ble.bean.constant;

public enum PedometerScreenMode {
	HORIZONTAL(0),
	VERTICAL(1);

	private final int value;

	private PedometerScreenMode(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
