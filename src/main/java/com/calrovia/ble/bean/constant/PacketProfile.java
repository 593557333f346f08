/*
 * Maps packet kinds to command codes in both directions: getCommndValue gives a constant's code,
 * and getPacketCmd finds the constant for a code. Device uploads use one-byte codes and A6
 * commands use 16-bit codes. Three tags use 0 or negative numbers, which no received byte can
 * carry.
 */
package com.calrovia.ble.bean.constant;

/**
 * The packet types of the devices' protocols, each with its command code. The codes of the uploaded
 * data, 0xC0 and 0x92 are the ones the protocol code shows; the other codes are only distinct.
 */
public enum PacketProfile {
	// Tags that are no device command
	UNKNOWN(0x00),
	/**
	 * These are negative, so no byte value from 0 to 255 and no 16-bit command maps to them.
	 * A5DevicePairer tags its own writes with PACKET_RESPONSE_COMMAND.
	 */
	EXCEPTION(-1),
	PACKET_RESPONSE_COMMAND(-2),
	// Data the A5 and WeChat devices upload, by command code
	PEDOMETER_DEVIE_INFO(0x50),
	DAILY_MEASUREMENT_DATA(0x51),
	SLEEP_DATA(0x52),
	PEDOMETER_DATA_80(0x80),
	PEDOMETER_DATA_82(0x82),
	PEDOMETER_DATA_83(0x83),
	PEDOMETER_DATA_8B(0x8B),
	PEDOMETER_DATA_8C(0x8C),
	PEDOMETER_DATA_C7(0xC7),
	PEDOMETER_DATA_C9(0xC9),
	PEDOMETER_DATA_CA(0xCA),
	PEDOMETER_DATA_CE(0xCE),
	WEIGHT_DATA_C3(0xC3),
	WEIGHT_DATA_CC(0xCC),
	GLUCOSE_METER_98(0x98),
	GLUCOSE_METER_99(0x99),
	A3_PRODUCT_USER_INFO(0xC0),
	QUERY_DEVICE_CONFIG_INFO(0x4D),
	UPLOAD_DEVICE_CONFIG_INFO(0x4E),
	PEDOMETER_PAIRING_RANDOM(0x5A),
	PEDOMETER_PAIRING_CONFIRM(0x5B),
	SPORTS_MODE_NOTIFY(0xE1),
	REAL_TIME_MEASURE_DATA(0xE2),
	// A6 commands (16 bits)
	DEVICE_A6_RECEIVER_AUTH(0x8001),
	DEVICE_A6_RECEIVER_INIT(0x8002),
	DEVICE_REGISTE_RESULT(0x8003),
	DEVICE_A6_BIND_RESULT(0x8004),
	DEVICE_A6_UNBIND_RESULT(0x8005),
	DEVICE_A6_SETTING_CALLBACK(0x8006),
	// the answer to the start-measure command 0x0007: a weight record
	DEVICE_A6_WEIGHT_DATA(0x8007),
	// Settings and messages pushed to the device (the first byte of the push)
	PUSH_CALLS_TO_REMIND_TO_PEDOMETER(0x92),
	PUSH_ALARM_CLOCK_TO_PEDOMETER(0xA0),
	PUSH_ANCS_MESSAGE(0xA1),
	PUSH_ANTI_LOST(0xA2),
	PUSH_ATNIGHT(0xA3),
	PUSH_AUTO_RECOGNITION(0xA4),
	PUSH_BEHAVIOR_REMINDER(0xA5),
	PUSH_CALL_MESSAGE(0xA6),
	PUSH_CLOCK_DIA_STYLE(0xA7),
	PUSH_DEVICE_MESSAGE(0xA8),
	PUSH_ENCOURAGE_MULTI(0xA9),
	PUSH_EVENT_REMINDER(0xAA),
	PUSH_FUNCTION_SWITCH(0xAB),
	PUSH_GPS_STATE(0xAC),
	PUSH_HEART_DETECTION(0xAD),
	PUSH_HEART_RATE_ALERT(0xAE),
	PUSH_HEART_RATE_DETECTION_PEDOMETER(0xAF),
	PUSH_LANGUAGE(0xB0),
	PUSH_MOMBO_PLUS_ENCOURAGE_INFO(0xB1),
	PUSH_MOMBO_PLUS_HEART_RATE_RANGE(0xB2),
	PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE(0xB3),
	PUSH_PAGE_CUSTOM(0xB4),
	PUSH_SCREEN_MODE(0xB5),
	PUSH_SEDENTARY_TO_PEDOMETER(0xB6),
	PUSH_SPORTS_INFO(0xB7),
	PUSH_SWIMMING_INFO(0xB8),
	PUSH_TIME_FORMAT(0xB9),
	PUSH_UNIT(0xBA),
	PUSH_USER_INFO_TO_PEDOMETER(0xBB),
	PUSH_WEARING_WAY(0xBC),
	PUSH_WEATHER(0xBD);

	private final int commndValue;

	private PacketProfile(int commndValue) {
		this.commndValue = commndValue;
	}

	public int getCommndValue() {
		return commndValue;
	}

	/** The profile with this command code, or UNKNOWN. */
	public static PacketProfile getPacketCmd(int commndValue) {
		// A linear scan in declaration order, so the first constant with the code wins; every code
		// listed is distinct. For example, 0xC3 gives WEIGHT_DATA_C3, 0x8007 gives
		// DEVICE_A6_WEIGHT_DATA and 0x55 gives UNKNOWN.
		for (PacketProfile profile : values()) {
			if (profile.commndValue == commndValue) {
				return profile;
			}
		}
		// Code 0 also lands on UNKNOWN, through UNKNOWN's own code, so the result cannot tell a
		// zero command from an unlisted one.
		return UNKNOWN;
	}
}
