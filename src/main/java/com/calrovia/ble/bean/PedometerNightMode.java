/*
 * Holds the start and end of the night period as text; neither is parsed, and nothing checks their
 * order.
 */
package com.calrovia.ble.bean;

/**
 * The night period ("HH:mm") in which the pedometer dims and stays quiet.
 */
public class PedometerNightMode {
	private String startTime;
	private String endTime;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
