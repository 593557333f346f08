/*
 * Outcome of a device configuration, success or failure, with no code.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceConfigState {
	CONFIG_SUCCESS,
	CONFIG_FAILURE;
}
