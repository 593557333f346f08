/*
 * Holds one cycling exercise record for a device: its identifiers, totals, heart-rate figures,
 * speed and distance, plus a list of per-interval moving states. The constructor sets the
 * inherited sportsMode to PedometerSportsType.CYCLING. Values come in through the setters and add,
 * and go out through the getters or toString; none of them is checked or computed here.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "rawtypes" })
public class CyclingData extends PedometerSportsStatus
{
	public static final int DATA_TYPE_RIDING = 0;

	public static final int DATA_TYPE_AUTO_RIDING = 1;

	private String deviceId;

	private String broadcastId;

	/**
	 * the moving status data of the exercise
	 */
	private List stateList;

	/**
	 * total sports duration
	 */
	private int sportTime;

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

	/**
	 * max speed during the exercise
	 */
	private float maxSpeed;

	/**
	 * avg speed during the exercise
	 */
	private float avgSpeed;

	/**
	 * distance of the exercise
	 */
	private int distance;

	public CyclingData()
	{
		sportsMode = PedometerSportsType.CYCLING;
	}

	// Unlike the body-building and football records, the list starts as null here, so the first
	// add creates it. Later calls append in call order and store each element as given.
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

	public float getAvgSpeed()
	{
		return avgSpeed;
	}

	public String getBroadcastId()
	{
		return broadcastId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public int getDistance()
	{
		return distance;
	}

	public int getMaxHeartRate()
	{
		return maxHeartRate;
	}

	public float getMaxSpeed()
	{
		return maxSpeed;
	}

	public int getSportTime()
	{
		return sportTime;
	}

	// Returns null until add or setStateList has supplied a list. After that it returns the stored
	// list itself, not a copy, so changes the caller makes show up in this record.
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

	public void setMaxSpeed(float maxSpeed)
	{
		this.maxSpeed = maxSpeed;
	}

	public void setSportTime(int sportTime)
	{
		this.sportTime = sportTime;
	}

	// Accepts null, which makes getStateList return null again until the next add creates a new
	// list.
	public void setStateList(List stateList)
	{
		this.stateList = stateList;
	}

	public void setTotalCalories(float totalCalories)
	{
		this.totalCalories = totalCalories;
	}

	@Override
	public String toString()
	{
		// A null state list prints as "null"; a filled list prints each element's own toString in
		// list order.
		StringBuilder builder = new StringBuilder();
		builder.append("CyclingData [deviceId=");
		builder.append(deviceId);
		builder.append(", broadcastId=");
		builder.append(broadcastId);
		builder.append(", stateList=");
		builder.append(stateList);
		builder.append(", sportTime=");
		builder.append(sportTime);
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
		builder.append("]");
		return builder.toString();
	}

}
