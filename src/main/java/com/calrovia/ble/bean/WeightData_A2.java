/*
 * Adds the A2 scale's own readings to the weight fields of BaseWeightData: two impedances, the
 * user number, a status string and an append-measurement flag. All are plain fields with getters
 * and setters and no checks.
 */
package com.calrovia.ble.bean;

/**
 * A weight-scale record (A2 and generic fat scales): weight (kg), impedances (ohm) at 5 and 50 kHz, user, status and, from the append record, body composition (%).
 */
public class WeightData_A2 extends BaseWeightData {
	private double resistance_1;
	private double resistance_2;
	private int userNo;
	/**
	 * Defaults to false and changes only through setHasAppendMeasurement.
	 */
	private boolean hasAppendMeasurement;
	private String accuracyStatus;

	public double getResistance_1() {
		return resistance_1;
	}

	public void setResistance_1(double resistance_1) {
		this.resistance_1 = resistance_1;
	}

	public double getResistance_2() {
		return resistance_2;
	}

	public void setResistance_2(double resistance_2) {
		this.resistance_2 = resistance_2;
	}

	public int getUserNo() {
		return userNo;
	}

	public void setUserNo(int userNo) {
		this.userNo = userNo;
	}

	public boolean isHasAppendMeasurement() {
		return hasAppendMeasurement;
	}

	public void setHasAppendMeasurement(boolean hasAppendMeasurement) {
		this.hasAppendMeasurement = hasAppendMeasurement;
	}

	public String getAccuracyStatus() {
		return accuracyStatus;
	}

	public void setAccuracyStatus(String accuracyStatus) {
		this.accuracyStatus = accuracyStatus;
	}
}
