/*
 * A single flag for the out-of-reach warning; it starts false until setEnableAntiLost is called.
 */
package com.calrovia.ble.bean;

/**
 * Whether the pedometer warns when the phone is out of reach.
 */
public class PedometerAntiLostInfo {
	private boolean enableAntiLost;

	public boolean isEnableAntiLost() {
		return enableAntiLost;
	}

	public void setEnableAntiLost(boolean enableAntiLost) {
		this.enableAntiLost = enableAntiLost;
	}
}
