/*
 * Holds one basketball session summary for a pedometer, with the same layout as the other sport
 * summaries: identifiers, a list of SportsWalkingState samples, calories, sport time and
 * heart-rate values. The constructor sets the sport mode to BASKETBALL. Values come in through
 * setters and go out through getters. The deprecated steps, speed, distance and pitch fields can
 * only be written and printed.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class BasketballData extends PedometerSportsStatus {
	public BasketballData() {
		super();
		// Assigned after super() so the inherited mode is BASKETBALL whatever the parent
		// constructor chose.
		this.sportsMode = PedometerSportsType.BASKETBALL;
	}

	private String deviceId;
	private String broadcastId;
	/**
	 * Empty at construction; setStateList may later put null here, which add handles.
	 */
	private List stateList = new ArrayList();
	private float totalCalories;
	private int sportTime;

	@Deprecated
	private int totalSteps;

	/**
	 * If the list is null it is recreated empty before the sample is appended, so samples added
	 * before an earlier setStateList(null) are not restored.
	 */
	public void add(SportsWalkingState state) {
		if (this.stateList == null) {
			this.stateList = new ArrayList();
		}
		this.stateList.add(state);
	}

	public int getAvgHeartRate() {
		return this.avgHeartRate;
	}

	public String getBroadcastId() {
		return this.broadcastId;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public int getMaxHeartRate() {
		return this.maxHeartRate;
	}

	public int getSportTime() {
		return this.sportTime;
	}

	public List getStateList() {
		return this.stateList;
	}

	public float getTotalCalories() {
		return this.totalCalories;
	}

	private int avgHeartRate;
	private int maxHeartRate;
	@Deprecated
	private float avgSpeed;
	@Deprecated
	private float maxSpeed;
	@Deprecated
	private int distance;
	@Deprecated
	private int maxPitch;
	@Deprecated
	private int avgPitch;
	public static final int DATA_TYPE_MANUAL = 0;
	public static final int DATA_TYPE_AUTO = 1;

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

	/**
	 * Keeps a reference to the given list, not a copy, so the caller and this object share it;
	 * null is allowed.
	 */
	public void setStateList(List statusList) {
		this.stateList = statusList;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public String toString() {
		// Unlike the badminton summary, calories are labelled totalCalories here.
		return "BasketballData [deviceId=" + this.deviceId + ", broadcastId=" + this.broadcastId + ", stateList=" + this.stateList + ", sportTime=" + this.sportTime + ", totalSteps=" + this.totalSteps + ", totalCalories=" + this.totalCalories + ", maxHeartRate=" + this.maxHeartRate + ", avgHeartRate=" + this.avgHeartRate + ", maxSpeed=" + this.maxSpeed + ", avgSpeed=" + this.avgSpeed + ", distance=" + this.distance + ", maxPitch=" + this.maxPitch + ", avgPitch=" + this.avgPitch + "]";
	}


}
