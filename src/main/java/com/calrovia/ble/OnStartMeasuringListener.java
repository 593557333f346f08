/*
 * A single boolean per device reports the command's result, and no error code comes with it.
 */
package com.calrovia.ble;

/**
 * Result of the start-measuring command a connected device was sent.
 */
public interface OnStartMeasuringListener {

	void onStartMeasuringResults(String macAddress, boolean isSuccess);
}
