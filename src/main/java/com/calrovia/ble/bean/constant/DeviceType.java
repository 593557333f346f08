/*
 * Device kinds as plain tags without codes, with UNKNOWN declared first.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceType {
	UNKNOWN,
	WEIGHT_SCALE,
	FAT_SCALE,
	HEIGHT_RULER,
	PEDOMETER,
	BLOOD_GLUCOSE_METER,
	SPHYGMOMANOMETER,
	KITCHEN_SCALE;
}
