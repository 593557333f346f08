/*
 * Records one yoga session. The constructor tags the inherited sports mode as YOGA, and the object
 * then gathers SportsWalkingState entries in a list alongside summary figures such as duration,
 * calories and heart rates. The deprecated walking fields are private and have setters but no
 * getters, so toString is their only reader.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class YogaData extends PedometerSportsStatus {

	public static final int DATA_TYPE_MANUAL = 0;
	public static final int DATA_TYPE_AUTO = 1;

	private String deviceId;
	private String broadcastId;
	// 运动状态数据
	private List stateList = new ArrayList();
	private int sportTime;
	/**
	 * The deprecated fields below can be written through their setters but are read only by
	 * toString.
	 */
	@Deprecated
	private int totalSteps;
	private float totalCalories;
	private int maxHeartRate;
	private int avgHeartRate;
	@Deprecated
	private float maxSpeed;
	@Deprecated
	private float avgSpeed;
	@Deprecated
	private int distance;
	@Deprecated
	private int maxPitch;
	@Deprecated
	private int avgPitch;

	/**
	 * sportsMode is inherited, so setting it here makes every instance report yoga without any
	 * call from the caller.
	 */
	public YogaData() {
		sportsMode = PedometerSportsType.YOGA;
	}

	/**
	 * The null check covers a prior setStateList(null). For example, after that call, add(ws)
	 * leaves a new list of size 1. Entries are not checked for null.
	 */
	public void add(SportsWalkingState ws) {
		if (stateList == null) {
			stateList = new ArrayList();
		}
		stateList.add(ws);
	}

	public int getAvgHeartRate() {
		return avgHeartRate;
	}

	public String getBroadcastId() {
		return broadcastId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public int getMaxHeartRate() {
		return maxHeartRate;
	}

	public int getSportTime() {
		return sportTime;
	}

	/**
	 * Returns the held list itself, so a caller's changes to it show up in this object.
	 */
	public List getStateList() {
		return stateList;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public void setAvgHeartRate(int avgHeartRate) {
		this.avgHeartRate = avgHeartRate;
	}

	public void setAvgPitch(int avgPitch) {
		this.avgPitch = avgPitch;
	}

	public void setAvgSpeed(float avgSpeed) {
		this.avgSpeed = avgSpeed;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public void setMaxHeartRate(int maxHeartRate) {
		this.maxHeartRate = maxHeartRate;
	}

	public void setMaxPitch(int maxPitch) {
		this.maxPitch = maxPitch;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
	}

	public void setStateList(List stateList) {
		this.stateList = stateList;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	@Override
	public String toString() {
		// totalCalories is printed under the key calories. The list prints through its own
		// toString.
		StringBuilder builder = new StringBuilder();
		builder.append("YogaData [deviceId=");
		builder.append(deviceId);
		builder.append(", broadcastId=");
		builder.append(broadcastId);
		builder.append(", stateList=");
		builder.append(stateList);
		builder.append(", sportTime=");
		builder.append(sportTime);
		builder.append(", totalSteps=");
		builder.append(totalSteps);
		builder.append(", calories=");
		builder.append(totalCalories);
		builder.append(", maxHeartRate=");
		builder.append(maxHeartRate);
		builder.append(", avgHeartRate=");
		builder.append(avgHeartRate);
		builder.append(", maxSpeed=");
		builder.append(maxSpeed);
		builder.append(", avgSpeed=");
		builder.append(avgSpeed);
		builder.append(", distance=");
		builder.append(distance);
		builder.append(", maxPitch=");
		builder.append(maxPitch);
		builder.append(", avgPitch=");
		builder.append(avgPitch);
		builder.append("]");
		return builder.toString();
	}

}
