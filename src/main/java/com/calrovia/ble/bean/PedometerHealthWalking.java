/*
 * Fixes the interval type to HealthWalkingState and adds the session's walking time and total
 * calories to the shared exercise totals.
 */
package com.calrovia.ble.bean;

/**
 * A health-walking session: totals and the walking (1) and paused (0) intervals.
 */
public class PedometerHealthWalking extends PedometerExerciseData<HealthWalkingState> {
	private int healthWalkingTime;
	private float totalCalories;

	public int getHealthWalkingTime() {
		return healthWalkingTime;
	}

	public void setHealthWalkingTime(int healthWalkingTime) {
		this.healthWalkingTime = healthWalkingTime;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}
}
