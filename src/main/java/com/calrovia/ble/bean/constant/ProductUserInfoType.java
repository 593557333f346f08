/*
 * Kinds of user-info payload, as four tags without codes.
 */
package com.calrovia.ble.bean.constant;

public enum ProductUserInfoType {
	WEIGHT_USER_INFO,
	PEDOMETER_USER_INFO,
	PEDOMETER_ALARM_CLOCK,
	VIBRATION_VOICE;
}
