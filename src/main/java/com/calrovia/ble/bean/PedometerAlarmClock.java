/*
 * Adds an owning device id, an on/off switch and a time of day to the repeat days and vibration
 * inherited from PedometerVibrationInfo.
 */
package com.calrovia.ble.bean;

/**
 * One alarm clock: switch, time "HH:mm", repeat days (none: once) and vibration.
 */
public class PedometerAlarmClock extends PedometerVibrationInfo {
	private String deviceId;
	private boolean enableSwitch;
	/**
	 * Text as given; nothing here checks the "HH:mm" form.
	 */
	private String time;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isEnableSwitch() {
		return enableSwitch;
	}

	public void setEnableSwitch(boolean enableSwitch) {
		this.enableSwitch = enableSwitch;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
