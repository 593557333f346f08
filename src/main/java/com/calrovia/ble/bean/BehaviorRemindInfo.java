/*
 * A mutable settings bean passed whole to updateDeviceBehaviorReminder. enable switches the
 * reminder on or off, while the other fields say when and how often it fires.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.WeekDay;

import java.util.List;

/**
 * A behaviour reminder of a pedometer: a type, the period it reminds in, its interval (minutes) and repeat days.
 */
public class BehaviorRemindInfo {
	private int remindType;
	private boolean enable;
	/**
	 * The window bounds are Strings, and this bean leaves their format to whoever encodes the
	 * reminder.
	 */
	private String startTime;
	private String endTime;
	private int intervalTime;
	private List<WeekDay> repeatDay;

	public int getRemindType() {
		return remindType;
	}

	public void setRemindType(int remindType) {
		this.remindType = remindType;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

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

	public int getIntervalTime() {
		return intervalTime;
	}

	public List<WeekDay> getRepeatDay() {
		return repeatDay;
	}

	/**
	 * The list is stored as given, not copied, so later changes the caller makes to it show
	 * through.
	 */
	public void setRepeatDay(List<WeekDay> repeatDay) {
		this.repeatDay = repeatDay;
	}
}
