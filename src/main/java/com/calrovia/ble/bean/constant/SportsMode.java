/*
 * Sports mode with one constant, RUNNING_LOCUS, whose getValue returns 1.
 */
package com.calrovia.ble.bean.constant;

public enum SportsMode {
	RUNNING_LOCUS(1);

	private final int value;

	private SportsMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
