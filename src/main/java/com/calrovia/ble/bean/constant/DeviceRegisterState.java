/*
 * Registration state with a single tag, NORMAL_UNREGISTER, and no code.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceRegisterState {
	NORMAL_UNREGISTER;
}
