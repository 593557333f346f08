/*
 * Pressure units with the codes getUnitValue returns: MMHG is 0 and KPA is 1.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceUnit {
	MMHG(0),
	KPA(1);

	private final int value;

	private DeviceUnit(int value) {
		this.value = value;
	}

	public int getUnitValue() {
		return value;
	}
}
