/*
 * Pairs a user number with a float target. Both are given at construction and can be replaced
 * through setters.
 */
package com.calrovia.ble.bean;

public class WeightScaleTarget extends BaseDeviceProperty {
	
	private int userNumber;
	private float target;
	
	public WeightScaleTarget(int userNumber, float target) {
		super();
		this.userNumber = userNumber;
		this.target = target;
	}

	public float getTarget() {
		return target;
	}
	public int getUserNumber() {
		return userNumber;
	}
	public void setTarget(float target) {
		this.target = target;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	@Override
	public String toString() {
		// The label reads WeightTarget, not the class name.
		return "WeightTarget [userNumber=" + userNumber + ", target=" + target + "]";
	}
	
	
	
}
