/*
 * Each day is one bit, so days combine by OR: Monday and Friday give 0x11, and all seven days give
 * 0x7F.
 */
package com.calrovia.ble.bean.constant;

/** Days of a repeat setting; the value is the day's bit in the repeat mask. */
public enum WeekDay {
	MONDAY(0x01),
	TUESDAY(0x02),
	WEDNESDAY(0x04),
	THURSDAY(0x08),
	FRIDAY(0x10),
	SATURDAY(0x20),
	SUNDAY(0x40);

	private final int value;

	private WeekDay(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
