/*
 * Phases of a characteristic operation; A5DevicePairer reacts only to ENABLE_DONE and ignores the
 * rest.
 */
package com.calrovia.ble.bean.constant;

public enum CharacteristicStatus {
	UNKNOWN,
	ENABLE_CHARACTERISTIC,
	ENABLE_DONE,
	DISABLE_DONE,
	READ_CHARACTERISTIC,
	READ_DONE,
	WRITE_CHARACTERISTIC;
}
