/*
 * Mutable summary of one volleyball session: totals, heart-rate and speed figures in plain fields,
 * plus an ordered list of SportsWalkingState entries. The constructor sets the inherited
 * sportsMode, so code that holds a PedometerSportsStatus can tell which kind of record it has; add
 * appends to the list.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;
import java.util.ArrayList;
import java.util.List;

/**
 * Volleyball session summary. The constructor fixes sportsMode to VOLLEYBALL.
 */
public class VolleyballData extends PedometerSportsStatus {
	private String deviceId;
	private String broadcastId;
	private int sportTime;
	private int totalSteps;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	private float maxSpeed;
	private float avgSpeed;
	private int distance;
	/**
	 * Created with the object and never replaced, since there is no setter. getStateList hands out
	 * this same list, so changes made through it show here.
	 */
	private List<SportsWalkingState> stateList = new ArrayList<>();

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public int getSportTime() {
		return sportTime;
	}

	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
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

	public List<SportsWalkingState> getStateList() {
		return stateList;
	}

	public VolleyballData() {
		// sportsMode belongs to PedometerSportsStatus; every new instance starts as VOLLEYBALL.
		this.sportsMode = PedometerSportsType.VOLLEYBALL;
	}

	public void add(SportsWalkingState value) {
		// Appends in arrival order; ArrayList keeps duplicates and null entries as given.
		stateList.add(value);
	}
}
