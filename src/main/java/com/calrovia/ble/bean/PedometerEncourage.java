/*
 * Describes a goal that triggers a vibration: an on/off switch, which kind of target applies, and
 * the target value.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerTargetState;

/**
 * An encouragement: the device vibrates when the target is reached.
 */
public class PedometerEncourage {
	private boolean enable;
	private PedometerTargetState targetState;
	/**
	 * A single int read in the unit of targetState's kind, so it has no meaning until targetState
	 * is set.
	 */
	private int targetValue;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public PedometerTargetState getTargetState() {
		return targetState;
	}

	public void setTargetState(PedometerTargetState targetState) {
		this.targetState = targetState;
	}

	public int getTargetValue() {
		return targetValue;
	}

	public void setTargetValue(int targetValue) {
		this.targetValue = targetValue;
	}
}
