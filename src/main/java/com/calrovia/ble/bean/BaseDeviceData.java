/*
 * Holds the two identifiers shared by every record, and its subclasses add the measurement time
 * and values on top.
 */
package com.calrovia.ble.bean;

/**
 * Base of the measurement records that carry the device id and broadcast id.
 */
public class BaseDeviceData {
	/**
	 * Protected so that subclasses can fill them directly; both stay null until set.
	 */
	protected String deviceId;
	protected String broadcastId;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}
}
