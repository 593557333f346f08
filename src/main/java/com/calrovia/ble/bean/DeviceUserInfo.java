/*
 * Number and name are fixed by the constructor because no setters exist for them, while deviceId
 * is filled in afterward by its setter.
 */
package com.calrovia.ble.bean;

/**
 * One entry of the user list a scale reports while pairing.
 */
public class DeviceUserInfo {
	private String deviceId;
	/**
	 * The app passes this number back when it binds a user.
	 */
	private int userNumber;
	private String userName;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public String getUserName() {
		return userName;
	}

	public DeviceUserInfo(int userNumber, String userName) {
		this.userNumber = userNumber;
		this.userName = userName;
	}
}
