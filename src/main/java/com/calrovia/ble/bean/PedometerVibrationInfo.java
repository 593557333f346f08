/*
 * Shared base of the alarm and sedentary reminders: repeat weekdays plus vibration mode, duration
 * and two intensity levels. Subclasses add their own switch and times.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import java.util.List;

/**
 * Base of the repeated pedometer reminders: repeat days (none: once) and vibration.
 */
public class PedometerVibrationInfo {
	/**
	 * Starts null, not empty; the setter keeps the caller's list reference, so later edits to that
	 * list show through.
	 */
	private List<WeekDay> repeatDay;
	private VibrationMode vibrationMode;
	private int vibrationDuration;
	/**
	 * Two intensities with no range check or ordering between them; both default to 0.
	 */
	private int vibrationIntensity1;
	private int vibrationIntensity2;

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

	public int getVibrationDuration() {
		return vibrationDuration;
	}

	public void setVibrationDuration(int vibrationDuration) {
		this.vibrationDuration = vibrationDuration;
	}

	public int getVibrationIntensity1() {
		return vibrationIntensity1;
	}

	public void setVibrationIntensity1(int vibrationIntensity1) {
		this.vibrationIntensity1 = vibrationIntensity1;
	}

	public int getVibrationIntensity2() {
		return vibrationIntensity2;
	}

	public void setVibrationIntensity2(int vibrationIntensity2) {
		this.vibrationIntensity2 = vibrationIntensity2;
	}
}
