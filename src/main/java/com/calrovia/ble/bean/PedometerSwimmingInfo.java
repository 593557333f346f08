/*
 * Holds a pool length as an int and the unit it is in; the length is never converted when
 * lengthUnit changes.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.LengthUnit;

/**
 * The pool the pedometer counts laps in.
 */
public class PedometerSwimmingInfo {
	private int poolLength;
	private LengthUnit lengthUnit;

	public int getPoolLength() {
		return poolLength;
	}

	public void setPoolLength(int poolLength) {
		this.poolLength = poolLength;
	}

	public LengthUnit getLengthUnit() {
		return lengthUnit;
	}

	public void setLengthUnit(LengthUnit lengthUnit) {
		this.lengthUnit = lengthUnit;
	}
}
