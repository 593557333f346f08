/*
 * Describes one device as the search, pair and connect steps fill it in: identity strings, type
 * and protocol codes, pairing data and counters, and status flags. All fields are plain storage
 * with unchecked setters, so the same object carries state between those steps. Every field keeps
 * its default (null, 0 or false) until something sets it.
 */
package com.calrovia.ble.bean;

/**
 * A device the core searches, pairs and connects: identity, type code ("01".."09"), protocol (ProtocolType name), pairing data and status.
 */
public class LsDeviceInfo {
	private String deviceName;
	private String macAddress;
	private String deviceId;
	private String deviceSn;
	private String broadcastID;
	/**
	 * Kept as text such as "01", so "1" and "01" are different values here.
	 */
	private String deviceType;
	/**
	 * Holds the name of a ProtocolType constant as text rather than the enum itself, so a misspelt
	 * name is stored without complaint.
	 */
	private String protocolType;
	private String modelNumber;
	private String firmwareVersion;
	/**
	 * Stored and returned as given; toString leaves it out.
	 */
	private String password;
	private String deviceUnit;
	/**
	 * maxUserQuantity and deviceUserNumber are independent ints, and nothing here keeps the user
	 * number within the maximum.
	 */
	private int maxUserQuantity;
	private int deviceUserNumber;
	/**
	 * pairStatus and registerStatus are raw int codes with no range check, and both start at 0.
	 */
	private int pairStatus;
	private int registerStatus;
	private boolean supportedBinding;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getBroadcastID() {
		return broadcastID;
	}

	public void setBroadcastID(String broadcastID) {
		this.broadcastID = broadcastID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDeviceUnit() {
		return deviceUnit;
	}

	public void setDeviceUnit(String deviceUnit) {
		this.deviceUnit = deviceUnit;
	}

	public int getMaxUserQuantity() {
		return maxUserQuantity;
	}

	public void setMaxUserQuantity(int maxUserQuantity) {
		this.maxUserQuantity = maxUserQuantity;
	}

	public int getDeviceUserNumber() {
		return deviceUserNumber;
	}

	public void setDeviceUserNumber(int deviceUserNumber) {
		this.deviceUserNumber = deviceUserNumber;
	}

	public int getPairStatus() {
		return pairStatus;
	}

	public void setPairStatus(int pairStatus) {
		this.pairStatus = pairStatus;
	}

	public int getRegisterStatus() {
		return registerStatus;
	}

	public void setRegisterStatus(int registerStatus) {
		this.registerStatus = registerStatus;
	}

	public boolean isSupportedBinding() {
		return supportedBinding;
	}

	public void setSupportedBinding(boolean supportedBinding) {
		this.supportedBinding = supportedBinding;
	}

	@Override
	public String toString() {
		// Lists only identity, type, protocol, version and the two status codes; deviceSn,
		// password, deviceUnit, the user counts and supportedBinding are left out.
		return "LsDeviceInfo [deviceName=" + deviceName + ", macAddress=" + macAddress + ", deviceId=" + deviceId + ", broadcastID=" + broadcastID
				+ ", deviceType=" + deviceType + ", protocolType=" + protocolType + ", modelNumber=" + modelNumber + ", firmwareVersion=" + firmwareVersion
				+ ", pairStatus=" + pairStatus + ", registerStatus=" + registerStatus + "]";
	}
}
