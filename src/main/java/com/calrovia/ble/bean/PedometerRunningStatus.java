package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A running session: totals and the running (1) and paused (0) intervals.
 */
public class PedometerRunningStatus extends BaseDeviceData {
	private int runningTime;
	private int totalSteps;
	private float maxCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	private int maxPitch;
	private int avgPitch;
	private float maxSpeed;
	private float avgSpeed;
	private int distance;
	private List<RunningState> stateList = new ArrayList<>();

	public int getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public float getMaxCalories() {
		return maxCalories;
	}

	public void setMaxCalories(float maxCalories) {
		this.maxCalories = maxCalories;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public int getAvgHeartRate() {
		return avgHeartRate;
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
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

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public float getAvgSpeed() {
		return avgSpeed;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public List<RunningState> getStateList() {
		return stateList;
	}

	public void add(RunningState value) {
		stateList.add(value);
	}
}
