/*
 * A mutable envelope with a setter for nearly every field, filled in by the core before it reaches
 * the handler. Only the fields that fit the event are set, so the rest stay null. Readers must
 * cast data themselves, because its class depends on the event.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.ProductUserInfoType;

import java.util.UUID;

/**
 * What the core hands from a device callback to its handler: the device, the raw data (hex String, bytes, a list or a property) and what it is.
 */
public class HandlerMessage {
	/**
	 * Typed Object because it can hold a hex String, a byte array, a list or a property, so check
	 * with instanceof before casting.
	 */
	private Object data;
	private LsDeviceInfo lsDevice;
	/**
	 * Held beside lsDevice, so a message can name its device without a full LsDeviceInfo.
	 */
	private String macAddress;
	private PacketProfile packetType;
	/**
	 * Together with characteristicName, the UUIDs of the service and characteristic named for the
	 * data.
	 */
	private UUID serviceName;
	private UUID characteristicName;
	private DeviceConnectState connectState;
	/** The worker (a connection2.ProtocolHandler) whose state changed; typed Object to keep beans free of the engine. */
	private Object protocolHandler;
	/**
	 * Names which user setting an update concerns, as in the user-info callbacks.
	 */
	private ProductUserInfoType userInfoType;
	private PedometerSportsType sportMode;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public LsDeviceInfo getLsDevice() {
		return lsDevice;
	}

	public void setLsDevice(LsDeviceInfo lsDevice) {
		this.lsDevice = lsDevice;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public PacketProfile getPacketType() {
		return packetType;
	}

	public void setPacketType(PacketProfile packetType) {
		this.packetType = packetType;
	}

	public UUID getServiceName() {
		return serviceName;
	}

	public void setServiceName(UUID serviceName) {
		this.serviceName = serviceName;
	}

	public UUID getCharacteristicName() {
		return characteristicName;
	}

	public void setCharacteristicName(UUID characteristicName) {
		this.characteristicName = characteristicName;
	}

	public DeviceConnectState getConnectState() {
		return connectState;
	}

	public void setConnectState(DeviceConnectState connectState) {
		this.connectState = connectState;
	}

	public Object getProtocolHandler() {
		return protocolHandler;
	}

	public void setProtocolHandler(Object protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

	public ProductUserInfoType getUserInfoType() {
		return userInfoType;
	}

	public void setUserInfoType(ProductUserInfoType userInfoType) {
		this.userInfoType = userInfoType;
	}

	public PedometerSportsType getSportMode() {
		return sportMode;
	}
}
