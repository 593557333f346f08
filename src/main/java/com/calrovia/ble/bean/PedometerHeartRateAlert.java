/*
 * Holds the on/off switch and the two heart-rate bounds of an alert.
 */
package com.calrovia.ble.bean;

/**
 * Alerts when the heart rate leaves the range.
 */
public class PedometerHeartRateAlert {
	private boolean enable;
	/**
	 * Neither bound is checked against the other, so min may be set above max; both default to 0.
	 */
	private int minHeartRate;
	private int maxHeartRate;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getMinHeartRate() {
		return minHeartRate;
	}

	public void setMinHeartRate(int minHeartRate) {
		this.minHeartRate = minHeartRate;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}
}
