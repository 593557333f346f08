/*
 * Holds the body data and weekly goal a pedometer is given: weight, height, which kind of target
 * applies, and one field per target kind. Only the field that matches targetState is meaningful.
 * The others are kept, not cleared, when the kind changes.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerTargetState;

/**
 * The user info a pedometer holds: weight (kg), height (m) and the weekly target of the chosen kind.
 */
public class PedometerUserInfo {
	/**
	 * The device this user info belongs to, stored as given.
	 */
	private String deviceId;
	/**
	 * Float kilograms and metres, so a height of 175 cm is set as 1.75.
	 */
	private float weight;
	private float height;
	private PedometerTargetState targetState;
	/**
	 * Steps is an int while the other three targets are floats; nothing here picks one by
	 * targetState.
	 */
	private int weekTargetSteps;
	private float weekTargetCalories;
	private float weekTargetDistance;
	private float weekTargetExerciseAmount;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public PedometerTargetState getTargetState() {
		return targetState;
	}

	public void setTargetState(PedometerTargetState targetState) {
		this.targetState = targetState;
	}

	public int getWeekTargetSteps() {
		return weekTargetSteps;
	}

	public void setWeekTargetSteps(int weekTargetSteps) {
		this.weekTargetSteps = weekTargetSteps;
	}

	public float getWeekTargetCalories() {
		return weekTargetCalories;
	}

	public void setWeekTargetCalories(float weekTargetCalories) {
		this.weekTargetCalories = weekTargetCalories;
	}

	public float getWeekTargetDistance() {
		return weekTargetDistance;
	}

	public void setWeekTargetDistance(float weekTargetDistance) {
		this.weekTargetDistance = weekTargetDistance;
	}

	public float getWeekTargetExerciseAmount() {
		return weekTargetExerciseAmount;
	}

	public void setWeekTargetExerciseAmount(float weekTargetExerciseAmount) {
		this.weekTargetExerciseAmount = weekTargetExerciseAmount;
	}
}
