/*
 * Distance units with their device codes: kilometre is 0 and mile is 1.
 */
package com.calrovia.ble.bean.constant;

public enum LengthUnit {
	KILOMETER(0),
	MILE(1);

	private final int value;

	private LengthUnit(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
