/*
 * Holds a heart-rate monitoring switch and start and end times as strings. The setters lock on the
 * instance, but toString reads the fields without that lock.
 */
package com.calrovia.ble.device.config;

/*******************************************************************/
//
//定义手环心率监测
//
/*******************************************************************/

public class HeartRateDetectionSetting {
	
	
	@Override
	public String toString() {
		return new StringBuilder("HeartRateDetectionSetting [enableSwitch=").append(enableSwitch).append(", startTime=")
				.append(startTime).append(", endTime=").append(endTime).append("]").toString();
	}

	private boolean enableSwitch;
	
	/**
	 * Times are plain strings, with no format check and no start-before-end check.
	 */
	private String startTime;
	
	private String endTime;
	
	
	public void setStartTime(String startTime) {
		synchronized (this) {
			this.startTime = startTime;	
		}
		
	}


	public void setEnableSwitch(boolean enableSwitch) {
		synchronized (this) {
			this.enableSwitch = enableSwitch;;	
		}
	}

	public void setEndTime(String endTime) {
		synchronized (this) {
			this.endTime = endTime;	
		}
	}

	
	
}
