/*
 * Plain holder for a sports-mode message: the device id, the integer request type, sport status
 * and sports type codes, and a raw byte payload. There is no constructor logic, so every field
 * starts at null or 0 until its setter runs.
 */
package com.calrovia.ble.bean;

import java.util.Arrays;

public class SportsModeData {

	private String deviceId;
	private int requestType;
	private int sportStatus;
	private int sportsType;
	private byte[] data;
	public byte[] getData() {
		return data;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public int getRequestType() {
		return requestType;
	}
	public int getSportStatus() {
		return sportStatus;
	}
	public int getSportsType() {
		return sportsType;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}
	public void setSportStatus(int sportStatus) {
		this.sportStatus = sportStatus;
	}
	public void setSportsType(int sportsType) {
		this.sportsType = sportsType;
	}
    @Override
	public String toString() {
		// Arrays.toString prints the payload's contents rather than the array reference, and
		// prints "null" when no data was set.
		return "SportsModeData [deviceId=" + deviceId + ", requestType=" + requestType + ", sportStatus=" + sportStatus + ", sportsType=" + sportsType + ", data=" + Arrays.toString(data) + "]";
	}
	
}
