/*
 * Mutable record of one scale user as the device reports it. It adds a device id and the user's
 * profile fields to BaseDeviceProperty, each with a plain getter and setter and no checks.
 */
package com.calrovia.ble.bean;

/**
 * A user of a weight scale as the scale reports it (0xC0 push): number, sex (0 male, 1 female), age, height (m), athlete level.
 */
public class WeightUserInfo extends BaseDeviceProperty {
	private String deviceId;
	private int userNumber;
	/**
	 * Kept as an int rather than a SexType, so codes other than 0 and 1 are stored unchanged.
	 */
	private int sex;
	private int age;
	private float height;
	private int athleteLevel;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public void setUserNumber(int userNumber) {
		this.userNumber = userNumber;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public int getAthleteLevel() {
		return athleteLevel;
	}

	public void setAthleteLevel(int athleteLevel) {
		this.athleteLevel = athleteLevel;
	}
}
