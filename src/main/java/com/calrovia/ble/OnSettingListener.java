/*
 * GpsStatePushListener implements it for a push that has no caller, logging success with the MAC
 * and failure with the code.
 */
package com.calrovia.ble;

/**
 * The result of one setting pushed to a device: success with the device's MAC, or failure with a
 * code (-2 uninitialized, 1 no device or data, 7 not connected, 8 unsupported, 24 write failed).
 */
public interface OnSettingListener {

	void onSuccess(String macAddress);

	void onFailure(int errorCode);
}
