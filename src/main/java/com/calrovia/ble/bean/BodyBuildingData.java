/*
 * Holds one body-building exercise record for a device: its identifiers, totals, heart-rate
 * figures and a list of per-interval moving states. The constructor sets the inherited sportsMode
 * to PedometerSportsType.BODY_BUILDING, so the mode is right even when no setter is called.
 * Callers fill the record through the setters and add, then read it back through the getters or
 * print it with toString. No value is checked or derived here, and every field keeps exactly what
 * it was given.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "rawtypes" })
public class BodyBuildingData extends PedometerSportsStatus
{

	public static final int DATA_TYPE_MANUAL = 0;

	public static final int DATA_TYPE_AUTO = 1;

	private String deviceId;

	private String broadcastId;

	// Starts as an empty list, so getStateList returns a non-null list unless setStateList stores
	// null. The list is raw, so setStateList can bring in elements of any type.
	private List stateList = new ArrayList();

	/**
	 * total sports duration
	 */
	private int sportTime;

	/**
	 * total steps
	 */
	@Deprecated
	private int totalSteps;

	/**
	 * total calories
	 */
	private float totalCalories;

	/**
	 * max heart rate during the exercise
	 */
	private int maxHeartRate;

	/**
	 * average heart rate during the exercise
	 */
	private int avgHeartRate;

	// These deprecated speed, distance and pitch fields, like totalSteps, have setters but no
	// getters, so their values show up only in toString output.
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

	public BodyBuildingData()
	{
		sportsMode = PedometerSportsType.BODY_BUILDING;
	}

	// Appends in call order. The null check rebuilds the list after setStateList(null), so add
	// does not throw on a cleared list.
	public void add(SportsWalkingState stateData)
	{
		if (stateList == null)
			stateList = new ArrayList();
		stateList.add(stateData);
	}

	public int getAvgHeartRate()
	{
		return avgHeartRate;
	}

	public String getBroadcastId()
	{
		return broadcastId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public int getMaxHeartRate()
	{
		return maxHeartRate;
	}

	public int getSportTime()
	{
		return sportTime;
	}

	// Returns the stored list itself, not a copy, so any change the caller makes alters this
	// record's state list.
	public List getStateList()
	{
		return stateList;
	}

	public float getTotalCalories()
	{
		return totalCalories;
	}

	public void setAvgHeartRate(int avgHeartRate)
	{
		this.avgHeartRate = avgHeartRate;
	}

	public void setAvgPitch(int avgPitch)
	{
		this.avgPitch = avgPitch;
	}

	public void setAvgSpeed(float avgSpeed)
	{
		this.avgSpeed = avgSpeed;
	}

	public void setBroadcastId(String broadcastId)
	{
		this.broadcastId = broadcastId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setDistance(int distance)
	{
		this.distance = distance;
	}

	public void setMaxHeartRate(int maxHeartRate)
	{
		this.maxHeartRate = maxHeartRate;
	}

	public void setMaxPitch(int maxPitch)
	{
		this.maxPitch = maxPitch;
	}

	public void setMaxSpeed(float maxSpeed)
	{
		this.maxSpeed = maxSpeed;
	}

	public void setSportTime(int sportTime)
	{
		this.sportTime = sportTime;
	}

	public void setStateList(List stateList)
	{
		this.stateList = stateList;
	}

	public void setTotalCalories(float totalCalories)
	{
		this.totalCalories = totalCalories;
	}

	public void setTotalSteps(int totalSteps)
	{
		this.totalSteps = totalSteps;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("BodyBuildingData [deviceId=");
		builder.append(deviceId);
		builder.append(", broadcastId=");
		builder.append(broadcastId);
		builder.append(", stateList=");
		builder.append(stateList);
		builder.append(", sportTime=");
		builder.append(sportTime);
		builder.append(", totalSteps=");
		builder.append(totalSteps);
		builder.append(", totalCalories=");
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
