/*
 * Bundles what one push to a device may carry: a target MAC address, raw bytes, a PacketProfile
 * type, a list of values, a phone state message and an ANCS message. Each field is set and read
 * through plain accessors with no checks, so any of them may be null, and toString prints them
 * all.
 */
package com.calrovia.ble.device.config;

import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.message.ancs.AncsMessage;

import java.util.Arrays;
import java.util.List;

/******************************************************************/
//
//定义消息推送基类
//
/******************************************************************/

public class BasePushMessage {
	
	@Override
	public String toString() {
		// Arrays.toString prints the bytes of pushData, not the array's identity hash, and a null
		// array prints as "null".
		return new StringBuilder("BasePushMessage [pushMacAddress=").append(pushMacAddress).append(", pushData=")
				.append(Arrays.toString(pushData)).append(", pushType=").append(pushType).append(", pushValues=")
				.append(pushValues).append(", phoneStateMessage=").append(phoneStateMessage).append(", ancsDataObj=")
				.append(ancsDataObj).append("]").toString();
	}

	private String pushMacAddress;
	
	/**
	 * The setter stores the array reference, so later changes to the caller's array show through
	 * getPushData.
	 */
	private byte[] pushData;

	private PacketProfile pushType;
	
	public AncsMessage getAncsDataObj() {
		return ancsDataObj;
	}

	public void setPhoneStateMessage(PhoneStateMessage phoneStateMessage) {
		this.phoneStateMessage = phoneStateMessage;
	}

	public void setPushType(PacketProfile pushType) {
		this.pushType = pushType;
	}

	public void setAncsDataObj(AncsMessage ancsDataObj) {
		this.ancsDataObj = ancsDataObj;
	}

	private List pushValues;
	
	private PhoneStateMessage phoneStateMessage;
	
	private AncsMessage ancsDataObj;

	public void setPushMacAddress(String pushMacAddress) {
		this.pushMacAddress = pushMacAddress;
	}

	public void setPushValues(List pushValues) {
		this.pushValues = pushValues;
	}

	public void setPushData(byte[] pushData) {
		this.pushData = pushData;
	}

	public PhoneStateMessage getPhoneStateMessage() {
		return phoneStateMessage;
	}

	public List getPushValues() {
		return pushValues;
	}

	public byte[] getPushData() {
		return pushData;
	}

	public PacketProfile getPushType() {
		return pushType;
	}
	
	
}
