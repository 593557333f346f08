/*
 * Config types with the codes getValue returns: clearing user records is 0x01 and updating the
 * device unit is 0x02.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceConfigInfoType {
	CLEAR_USER_RECORDS(0x01),
	UPDATE_DEVICE_UNIT(0x02);

	private final int value;

	private DeviceConfigInfoType(int value) {
		this.value = value;
	}

	/** The config type code, the second byte of a config query and of its upload. */
	public int getValue() {
		return value;
	}
}
