/*
 * Turns a voltage flag into text by bit 0x02 alone: flag 3 gives "device percentage(3)" and flag 1
 * gives "voltage(1)".
 */
package com.calrovia.ble.bean;

/**
 * The flag of a voltage read (PedometerVoltage): bit 1 set means the percentage is the device's own.
 */
public class VoltageState {
	public static final int DEVICE_PERCENTAGE = 0x02;

	public static String toString(int flag) {
		return ((flag & DEVICE_PERCENTAGE) != 0 ? "device percentage" : "voltage") + "(" + flag + ")";
	}
}
