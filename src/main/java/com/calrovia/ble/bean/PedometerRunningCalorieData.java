/*
 * Adds an ordered list of per-period calorie values, a current upload count and a measure time to
 * the sampled-record base.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Calories (kcal) burnt per deltaUtc seconds from utc while running.
 */
public class PedometerRunningCalorieData extends PedometerSampleData {
	protected int currentUploadingCount;
	/**
	 * Starts empty, and getCalories returns the live list; entry i covers the period starting at
	 * utc + i * deltaUtc.
	 */
	protected List<Float> calories = new ArrayList<>();
	protected long measureTime;

	public int getCurrentUploadingCount() {
		return currentUploadingCount;
	}

	public void setCurrentUploadingCount(int currentUploadingCount) {
		this.currentUploadingCount = currentUploadingCount;
	}

	public List<Float> getCalories() {
		return calories;
	}

	public long getMeasureTime() {
		return measureTime;
	}

	public void setMeasureTime(long measureTime) {
		this.measureTime = measureTime;
	}

	public void addCalorie(float value) {
		calories.add(value);
	}
}
