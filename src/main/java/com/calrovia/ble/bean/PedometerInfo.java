/*
 * Holds what a pedometer reports about itself at download time: identity and versions, time zone,
 * heart-rate detection settings with a period when detection is off, and a record count. All
 * fields are plain storage with unchecked setters. An object may carry only the record count, with
 * the other fields left null, 0 or false.
 */
package com.calrovia.ble.bean;

/**
 * Pedometer download info: identity, versions, time zone (hours) and heart-rate detection settings, or the number of records to come.
 */
public class PedometerInfo {
	private String macAddress;
	private String modelNumber;
	private String softwareVersion;
	private String hardwareVersion;
	/**
	 * A float in hours, so an offset such as 5.5 can be held.
	 */
	private float currentTimeZone;
	private boolean enableHeartRateDetection;
	/**
	 * The start and end are text as given; nothing checks their form or that they differ.
	 */
	private String disableDetectionStartTime;
	private String disableDetectionEndTime;
	/**
	 * It is zero both when no records are due and when the field was never set.
	 */
	private int measurementDataSize;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public void setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public float getCurrentTimeZone() {
		return currentTimeZone;
	}

	public void setCurrentTimeZone(float currentTimeZone) {
		this.currentTimeZone = currentTimeZone;
	}

	public boolean isEnableHeartRateDetection() {
		return enableHeartRateDetection;
	}

	public void setEnableHeartRateDetection(boolean enableHeartRateDetection) {
		this.enableHeartRateDetection = enableHeartRateDetection;
	}

	public String getDisableDetectionStartTime() {
		return disableDetectionStartTime;
	}

	public void setDisableDetectionStartTime(String disableDetectionStartTime) {
		this.disableDetectionStartTime = disableDetectionStartTime;
	}

	public String getDisableDetectionEndTime() {
		return disableDetectionEndTime;
	}

	public void setDisableDetectionEndTime(String disableDetectionEndTime) {
		this.disableDetectionEndTime = disableDetectionEndTime;
	}

	public int getMeasurementDataSize() {
		return measurementDataSize;
	}

	public void setMeasurementDataSize(int measurementDataSize) {
		this.measurementDataSize = measurementDataSize;
	}
}
