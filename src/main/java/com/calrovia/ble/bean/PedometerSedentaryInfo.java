/*
 * Adds a switch and a start and end time of day to the repeat days and vibration inherited from
 * PedometerVibrationInfo, with one object per period.
 */
package com.calrovia.ble.bean;

/**
 * One sedentary reminder period: switch, start and end "HH:mm", repeat days and vibration.
 */
public class PedometerSedentaryInfo extends PedometerVibrationInfo {
	private boolean enableSedentaryReminder;
	/**
	 * Both times are text as given; nothing checks their form or order.
	 */
	private String reminderStartTime;
	private String reminderEndTime;

	public boolean isEnableSedentaryReminder() {
		return enableSedentaryReminder;
	}

	public void setEnableSedentaryReminder(boolean enableSedentaryReminder) {
		this.enableSedentaryReminder = enableSedentaryReminder;
	}

	public String getReminderStartTime() {
		return reminderStartTime;
	}

	public void setReminderStartTime(String reminderStartTime) {
		this.reminderStartTime = reminderStartTime;
	}

	public String getReminderEndTime() {
		return reminderEndTime;
	}

	public void setReminderEndTime(String reminderEndTime) {
		this.reminderEndTime = reminderEndTime;
	}
}
