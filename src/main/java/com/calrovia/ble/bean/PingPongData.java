/*
 * Collects the results of one table-tennis session: device and broadcast ids, duration, calories,
 * heart-rate figures, and a list of SportsWalkingState intervals appended through add. The
 * constructor sets the inherited sportsMode field to PING_PONG. The deprecated step, speed,
 * distance and pitch fields can still be set and appear in toString, but none of them has a
 * getter.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class PingPongData extends PedometerSportsStatus {
    public final static int DATA_TYPE_MANUAL = 0;
    public final static int DATA_TYPE_AUTO = 1;
   
    private String broadcastId;
    private String deviceId;
    /**
     * Raw list. add only ever puts SportsWalkingState objects into it, but setStateList can
     * replace it with any list, including null.
     */
    private List  stateList =  new ArrayList();
    private int sportTime;
    @Deprecated
	private int totalSteps;
    private float totalCalories;
    private int maxHeartRate;
   private int avgHeartRate;
   
   @Deprecated
    private  float maxSpeed;
   @Deprecated
    private  float avgSpeed;
   @Deprecated
    private int distance;
   @Deprecated
   private int maxPitch;
   @Deprecated
   private int avgPitch;
   
 
	
	public PingPongData() {
    	this.sportsMode=PedometerSportsType.PING_PONG;
    }
	public void add(SportsWalkingState walkState) {
		// Guards against an earlier setStateList(null), so appending afterwards starts a fresh
		// empty list instead of throwing a NullPointerException.
		if(this.stateList==null){
			this.stateList=new ArrayList();
		}
		this.stateList.add(walkState);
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
	 * Returns the live list itself, so changes the caller makes to it alter this record's state
	 * list.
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
	 
	/**
	 * Stores the given list by reference; later add calls append to that same list, and the caller
	 * sees those additions.
	 */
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
		return "PingPongData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", stateList=" + stateList + ", sportTime=" + sportTime + ", totalSteps=" + totalSteps + ", calories="
				+ totalCalories + ", maxHeartRate=" + maxHeartRate + ", avgHeartRate=" + avgHeartRate + ", maxSpeed=" + maxSpeed + ", avgSpeed=" + avgSpeed + ", distance=" + distance
				+ ", maxPitch=" + maxPitch + ", avgPitch=" + avgPitch + "]";
	}
    
}
