/*
 * Generic base of exercise sessions: shared totals (steps, heart rates, speeds, distance) plus an
 * ordered list of interval states of type S. Subclasses fix S, for example HealthWalkingState or
 * RunningState. Intervals are appended with add in arrival order.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pedometer exercise sessions: totals and the moving (1) and paused (0) intervals of type S.
 */
public class PedometerExerciseData<S> extends BaseDeviceData {
	private int totalSteps;
	private int maxHeartRate;
	private int avgHeartRate;
	private float maxSpeed;
	private float avgSpeed;
	private int distance;
	/**
	 * Starts empty, so add never meets null; getStateList returns this live list, so a caller that
	 * changes it changes the session.
	 */
	private List<S> stateList = new ArrayList<>();

	public int getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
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

	public List<S> getStateList() {
		return stateList;
	}

	/**
	 * Appends at the end, with no sorting and no duplicate check.
	 */
	public void add(S value) {
		stateList.add(value);
	}
}
