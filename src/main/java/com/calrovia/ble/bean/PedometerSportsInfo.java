/*
 * Pairs one sport type with a flag; sportsType starts null and enable starts false until set.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

/**
 * Whether a sport is shown on the pedometer.
 */
public class PedometerSportsInfo {
	private PedometerSportsType sportsType;
	private boolean enable;

	public PedometerSportsType getSportsType() {
		return sportsType;
	}

	public void setSportsType(PedometerSportsType sportsType) {
		this.sportsType = sportsType;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
