package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Calories (kcal) burnt per deltaUtc seconds from utc while running.
 */
public class PedometerRunningCalorieData extends BaseDeviceData {
	protected long utc;
	protected int deltaUtc;
	protected int remainCount;
	protected int currentUploadingCount;
	protected List<Float> calories = new ArrayList<>();
	protected long measureTime;

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public int getDeltaUtc() {
		return deltaUtc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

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
