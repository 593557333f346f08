/*
 * A mutable record on the measured-data chain that adds pressures, pulse, a user id and an
 * irregular-pulse flag, all filled in by setters.
 */
package com.calrovia.ble.bean;

/**
 * A blood-pressure record: pressures in the unit given ("mmHg" or "kPa"), pulse in beats per minute.
 */
public class BloodPressureData extends BaseMeasureData {
	private float systolic;
	private float diastolic;
	/**
	 * Stored as given; this class does not compute it from systolic and diastolic.
	 */
	private float meanArterialPressure;
	private float pulseRate;
	/**
	 * Needed to read the three pressures correctly, since their scale differs between the two
	 * units.
	 */
	private String unit;
	private int userId;
	/**
	 * False until set, so a record that never carried the flag reads as a regular pulse.
	 */
	private boolean irregularPulse;

	public float getSystolic() {
		return systolic;
	}

	public void setSystolic(float systolic) {
		this.systolic = systolic;
	}

	public float getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(float diastolic) {
		this.diastolic = diastolic;
	}

	public float getMeanArterialPressure() {
		return meanArterialPressure;
	}

	public void setMeanArterialPressure(float meanArterialPressure) {
		this.meanArterialPressure = meanArterialPressure;
	}

	public float getPulseRate() {
		return pulseRate;
	}

	public void setPulseRate(float pulseRate) {
		this.pulseRate = pulseRate;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public boolean isIrregularPulse() {
		return irregularPulse;
	}

	public void setIrregularPulse(boolean irregularPulse) {
		this.irregularPulse = irregularPulse;
	}
}
