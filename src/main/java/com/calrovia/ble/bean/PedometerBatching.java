/*
 * Holds one row of per-period pedometer data: step count, time, exercise amount, calories,
 * exercise time, distance, battery and sleep values. It mirrors the fields of PedometerData under
 * other names (examout, exerciseIntensityLevel, batteryLevel) but does not extend BaseDeviceData,
 * so moving data between the two means mapping each field by hand.
 */
package com.calrovia.ble.bean;

/**
 * One row of a per-time pedometer upload; sendingPeriod is 1 for command 57.
 */
public class PedometerBatching {
	/**
	 * 1 marks a row from command 57; other values are stored unchecked and the default is 0.
	 */
	private int sendingPeriod;
	private int step;
	/**
	 * Kept as a long, so values past the int range fit.
	 */
	private long utc;
	private float examout;
	private float calories;
	private int exerciseTime;
	private int distance;
	private int batteryLevel;
	private int sleepStatus;
	private int exerciseIntensityLevel;
	/**
	 * A float separate from batteryLevel; neither is derived from the other, so both must be
	 * filled in.
	 */
	private float batteryVoltage;

	public int getSendingPeriod() {
		return sendingPeriod;
	}

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public float getExamout() {
		return examout;
	}

	public void setExamout(float examout) {
		this.examout = examout;
	}

	public float getCalories() {
		return calories;
	}

	public void setCalories(float calories) {
		this.calories = calories;
	}

	public int getExerciseTime() {
		return exerciseTime;
	}

	public void setExerciseTime(int exerciseTime) {
		this.exerciseTime = exerciseTime;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public int getSleepStatus() {
		return sleepStatus;
	}

	public void setSleepStatus(int sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	public int getExerciseIntensityLevel() {
		return exerciseIntensityLevel;
	}

	public void setExerciseIntensityLevel(int exerciseIntensityLevel) {
		this.exerciseIntensityLevel = exerciseIntensityLevel;
	}

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}
}
