/*
 * Holds one pedometer record from a device on top of BaseDeviceData: step, exercise and calorie
 * totals, exercise time, distance, and battery and sleep state. Values are set by unchecked
 * setters. The only derived value is getDate, which formats utc on demand through ByteParser
 * rather than storing a string.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.sleep.ByteParser;

/**
 * One pedometer record: steps, exercise amount, calories, time and distance of one period, with the battery and sleep state.
 */
public class PedometerData extends BaseDeviceData {
	/**
	 * Serial number of the sending device, stored as given.
	 */
	private String deviceSn;
	private int walkSteps;
	/**
	 * Time of the record kept as a long; this is the value getDate formats.
	 */
	private long utc;
	private float examount;
	private float calories;
	private int exerciseTime;
	private int distance;
	/**
	 * battery, batteryVoltage and batteryPercent are three independent fields; none is computed
	 * from another, so each must be set from the record.
	 */
	private int battery;
	private int sleepStatus;
	private int intensityLevel;
	private float batteryVoltage;
	private int batteryPercent;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public int getWalkSteps() {
		return walkSteps;
	}

	public void setWalkSteps(int walkSteps) {
		this.walkSteps = walkSteps;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public float getExamount() {
		return examount;
	}

	public void setExamount(float examount) {
		this.examount = examount;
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

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getSleepStatus() {
		return sleepStatus;
	}

	public void setSleepStatus(int sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	public int getIntensityLevel() {
		return intensityLevel;
	}

	public void setIntensityLevel(int intensityLevel) {
		this.intensityLevel = intensityLevel;
	}

	public float getBatteryVoltage() {
		return batteryVoltage;
	}

	public void setBatteryVoltage(float batteryVoltage) {
		this.batteryVoltage = batteryVoltage;
	}

	public int getBatteryPercent() {
		return batteryPercent;
	}

	public void setBatteryPercent(int batteryPercent) {
		this.batteryPercent = batteryPercent;
	}

	/** The record time (utc, seconds) as "yyyy-MM-dd HH:mm:ss" in the default time zone. */
	public String getDate() {
		// Formatted on every call, so a later setUtc shows at once; the year-first pattern makes
		// the strings sort in time order.
		return ByteParser.formatDate(utc, "yyyy-MM-dd HH:mm:ss");
	}
}
