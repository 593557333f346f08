/*
 * Message kinds pushed to the device, with their codes: incoming call 1, SMS 2, email 3.
 */
package com.calrovia.ble.bean.constant;

public enum MessageType {
	INCOMING_CALL(1),
	SMS(2),
	EMAIL(3);

	private final int value;

	private MessageType(int value) {
		this.value = value;
	}

	/** The code written to the device. */
	public int getValue() {
		return value;
	}
}
