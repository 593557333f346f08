/*
 * Holds the sport and a data-type code for its subclasses; with no setters, only subclasses or
 * this package can assign them.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

/**
 * Base of the sport-mode records: the sport a record belongs to and its data type (manual or automatic).
 */
public class PedometerSportsStatus {
	protected PedometerSportsType sportsMode;
	protected int dataType;

	public PedometerSportsType getSportsMode() {
		return sportsMode;
	}

	public int getDataType() {
		return dataType;
	}
}
