/*
 * Pairs a sedentary-reminder enable flag with a raw list of reminder entries, set through setters
 * and shown by toString.
 */
package com.calrovia.ble.device.config;

import java.util.List;

/************************************************************/
//
//手环久坐提醒
//
/************************************************************/

public class PedometerSedentarySetting {
	
	
	
	@Override
	public String toString() {
		return "PedometerSedentarySetting [enable=" + enable + ", sedentaryInfos=" + sedentaryInfos + "]";
	}
	
	
	public void setSedentaryInfos(List sedentaryInfos) {
		this.sedentaryInfos = sedentaryInfos;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	private boolean enable;
	
	/**
	 * Null until setSedentaryInfos runs, and the list is held by reference.
	 */
	private List sedentaryInfos;
	
	
}
