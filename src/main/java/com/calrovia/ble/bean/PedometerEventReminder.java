/*
 * Describes one text reminder: a slot index, an on/off switch, a time of day, repeat weekdays, a
 * vibration mode and the text shown.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;

import java.util.List;

/**
 * A reminder with a text shown at a time, repeated on the given days.
 */
public class PedometerEventReminder {
	private int index;
	private boolean enable;
	/**
	 * Text as given; it is not parsed or checked here.
	 */
	private String time;
	/**
	 * Starts null, not empty, and the setter keeps the caller's list reference, so later changes
	 * to that list show through.
	 */
	private List<WeekDay> repeatDay;
	private VibrationMode vibrationMode;
	/**
	 * Stored as given; no length limit is applied here.
	 */
	private String content;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<WeekDay> getRepeatDay() {
		return repeatDay;
	}

	public void setRepeatDay(List<WeekDay> repeatDay) {
		this.repeatDay = repeatDay;
	}

	public VibrationMode getVibrationMode() {
		return vibrationMode;
	}

	public void setVibrationMode(VibrationMode vibrationMode) {
		this.vibrationMode = vibrationMode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
