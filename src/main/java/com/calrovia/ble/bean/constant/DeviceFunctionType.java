/*
 * Device function switches with their codes: wrist screen-on is 1 and do-not-disturb is 2.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceFunctionType {
	WRIST_SCREEN_ON(1),
	DO_NOT_DISTURB(2);

	private final int value;

	private DeviceFunctionType(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
