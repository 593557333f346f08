/*
 * Which flash chip an operation targets, as three tags without codes.
 */
package com.calrovia.ble.bean.constant;

public enum FlashInfoType {
	BLUETOOTH_CHIP,
	EXTERNAL_FALSH_CHIP,
	EXTERNAL_MCU_FLASH_CHIP
}
