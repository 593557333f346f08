/*
 * Vibration patterns with codes 0 to 4: continuous is 0, and the four intermittent patterns take 1
 * to 4 in the order of their names.
 */
package com.calrovia.ble.bean.constant;

public enum VibrationMode {
	CONTINUOUS_VIBRATION(0),
	INTERMITTENT_VIBRATION1(1),
	INTERMITTENT_VIBRATION2(2),
	INTERMITTENT_VIBRATION3(3),
	INTERMITTENT_VIBRATION4(4);

	private final int value;

	private VibrationMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
