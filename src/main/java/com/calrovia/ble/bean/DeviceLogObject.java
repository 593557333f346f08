/*
 * A mutable holder whose only content is the entry's int type.
 */
package com.calrovia.ble.bean;

/**
 * One entry of a device log (DeviceLogData).
 */
public class DeviceLogObject {
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
