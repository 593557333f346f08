/*
 * Turns the outcome of one GPS-state push into a log entry through the manager that built it.
 * Success becomes a push-message entry tagged with the device's MAC; failure becomes a plain line
 * with the error code.
 */
package com.calrovia.ble;

import com.calrovia.ble.event.type.LogLevel;

/**
 * The setting listener of a push that has no caller to report to (the phone's GPS state): built on
 * the manager, it logs the result through the manager's log.
 */
class GpsStatePushListener implements OnSettingListener {

	private final LSDeviceSettingProfiles manager;

	GpsStatePushListener(LSDeviceSettingProfiles manager) {
		this.manager = manager;
	}

	@Override
	public void onSuccess(String macAddress) {
		manager.printLogMessage(manager.getGeneralLogInfo(macAddress, "update gps status success", LogLevel.Push_Message, null, true));
	}

	@Override
	public void onFailure(int errorCode) {
		manager.printLogMessage(manager.getPrintLogInfo("failed to update gps status,error=" + errorCode, 1));
	}
}
