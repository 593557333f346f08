/*
 * Adds the serial number and the measurement time, which is kept twice: once as a date string and
 * once as a UTC long.
 */
package com.calrovia.ble.bean;

/**
 * Base of the measurement records that carry the device serial number, the measure date and its UTC time.
 */
public class BaseMeasureData extends BaseDeviceData {
	private String deviceSn;
	/**
	 * Set independently of utc, and nothing in this class keeps the two in step.
	 */
	private String date;
	private long utc;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}
}
