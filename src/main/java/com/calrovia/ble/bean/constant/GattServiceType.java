/*
 * Which GATT services apply: all of them, the call service, or user-defined ones.
 */
package com.calrovia.ble.bean.constant;

public enum GattServiceType {
	ALL,
	CALL_SERVICE,
	USER_DEFINED;
}
