/*
 * Delivers the raw bytes beside their decoded flag, voltage and percentage, so a listener can log
 * the payload next to the values.
 */
package com.calrovia.ble;

/**
 * Result of a device read (battery voltage). A failed read reports a null payload and -1 for
 * flag, value and percentage.
 */
public interface OnDeviceReadListener {

	void onDeviceVoltageValue(byte[] sourceData, int flag, float voltage, int percentage);
}
