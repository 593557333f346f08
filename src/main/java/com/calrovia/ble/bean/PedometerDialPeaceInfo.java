/*
 * A single int selecting the dial style; any value is stored unchecked, and it defaults to 0.
 */
package com.calrovia.ble.bean;

/**
 * The dial style number a pedometer shows.
 */
public class PedometerDialPeaceInfo {
	private int dialPeace;

	public int getDialPeace() {
		return dialPeace;
	}

	public void setDialPeace(int dialPeace) {
		this.dialPeace = dialPeace;
	}
}
