/*
 * Fixes the interval type to RunningState and adds running time, a calorie value and two pitch
 * values to the shared exercise totals.
 */
package com.calrovia.ble.bean;

/**
 * A running session: totals and the running (1) and paused (0) intervals.
 */
public class PedometerRunningStatus extends PedometerExerciseData<RunningState> {
	private int runningTime;
	/**
	 * A float, while the pitch values are ints; none of them is derived from the intervals in the
	 * state list.
	 */
	private float maxCalories;
	private int maxPitch;
	private int avgPitch;

	public int getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}

	public float getMaxCalories() {
		return maxCalories;
	}

	public void setMaxCalories(float maxCalories) {
		this.maxCalories = maxCalories;
	}

	public int getMaxPitch() {
		return maxPitch;
	}

	public void setMaxPitch(int maxPitch) {
		this.maxPitch = maxPitch;
	}

	public int getAvgPitch() {
		return avgPitch;
	}

	public void setAvgPitch(int avgPitch) {
		this.avgPitch = avgPitch;
	}
}
