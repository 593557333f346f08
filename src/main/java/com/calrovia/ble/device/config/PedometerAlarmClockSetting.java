/*
 * Pairs an overall enable flag with a raw list of alarm clock entries, both set and read through
 * plain accessors.
 */
package com.calrovia.ble.device.config;

import java.util.List;

/************************************************************/
//
//定义闹钟
//
/************************************************************/

public class PedometerAlarmClockSetting {
	
	@Override
	public String toString() {
		return "PedometerAlarmClockSetting [enable=" + enable + ", alarmClocks=" + alarmClocks + "]";
	}
	
	
	private boolean enable;
	
	/**
	 * Held by reference and null until setAlarmClocks runs.
	 */
	private List alarmClocks;
	
	public void setAlarmClocks(List alarmClocks) {
		this.alarmClocks = alarmClocks;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public List getAlarmClocks() {
		return alarmClocks;
	}

	public boolean isEnable() {
		return enable;
	}
	
}
