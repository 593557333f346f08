/*
 * Pairing commands coded 1 to 4; A5DevicePairer sends CMD_RANDOM_NUMBER to its listener.
 */
package com.calrovia.ble.bean.constant;

public enum OperationCommand {
	CMD_DEVICE_ID(1),
	CMD_PAIRED_CONFIRM(2),
	CMD_RANDOM_NUMBER(3),
	CMD_UNBIND_CONFIRM(4);

	private final int value;

	private OperationCommand(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
