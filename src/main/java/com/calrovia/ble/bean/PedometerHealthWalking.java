package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A health-walking session: totals and the walking (1) and paused (0) intervals.
 */
public class PedometerHealthWalking extends BaseDeviceData {
	private int healthWalkingTime;
	private int totalSteps;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	private float maxSpeed;
	private float avgSpeed;
	private int distance;
	private List<HealthWalkingState> stateList = new ArrayList<>();

	public int getHealthWalkingTime() {
		return healthWalkingTime;
	}

	public void setHealthWalkingTime(int healthWalkingTime) {
		this.healthWalkingTime = healthWalkingTime;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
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

	public List<HealthWalkingState> getStateList() {
		return stateList;
	}

	public void add(HealthWalkingState value) {
		stateList.add(value);
	}
}
