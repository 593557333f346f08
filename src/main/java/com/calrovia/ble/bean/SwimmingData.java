/*
 * Holds one swimming record on top of the inherited PedometerSportsStatus fields: device and
 * broadcast ids, start and end times, total time, lap count and calories. toString prints the
 * inherited dataType alongside the swim fields. Unlike PingPongData, no constructor here sets the
 * inherited sportsMode.
 */
package com.calrovia.ble.bean;

public class SwimmingData extends PedometerSportsStatus {

	/* 游泳数据实时获取*/
	public final static int DATA_TYPE_SWIMMING = 0;
	/*获取一段时间内的数据*/
    public final static int DATA_TYPE_AUTO_SWIMMING = 1;
    
    
	private String deviceId;
	private String broadcastId;
     
     private long startTime;
     private long endTime;
     /**
      * Kept as its own int rather than derived from startTime and endTime. Setting the times does
      * not update it, and setting it does not update the times.
      */
     private int totalTime;
     private int laps;
     private float totalCalories;
	public String getBroadcastId() {
		return broadcastId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public long getEndTime() {
		return endTime;
	}

	public int getLaps() {
		return laps;
	}
	 

	public long getStartTime() {
		return startTime;
	}

	public float getTotalCalories() {
		return totalCalories;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setBroadcastId(String broadcastId) {
		this.broadcastId = broadcastId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	
	 
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setLaps(int laps) {
		this.laps = laps;
	}

	 
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTotalCalories(float totalCalories) {
		this.totalCalories = totalCalories;
	}

	 

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	@Override
	public String toString() {
		return "SwimmingData [deviceId=" + deviceId + ", broadcastId=" + broadcastId + ", startTime=" + startTime + ", endTime=" + endTime + ", totalTime=" + totalTime + ", laps=" + laps
				+ ", totalCalories=" + totalCalories + ", dataType=" + dataType + "]";
	}
 
	
}
