/*
 * Holds what is needed to open or track a GATT connection to one device: its MAC address, the
 * BluetoothDevice, and the callback that will receive its GATT events. A device info record can be
 * attached later through setDeviceInfo.
 */
package com.calrovia.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.text.TextUtils;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * 设备连接信息
 */
public class DeviceConnectInfo
{

	/** 设备MAC地址. */
	private String macAddress;

	/** 设备对象. */
	private BluetoothDevice device;

	private BluetoothGattCallback gattCallback;
	private LsDeviceInfo deviceInfo;

	/** GATT连接尝试的次数. */
	private int connectCount;

	public DeviceConnectInfo(String macAddress, BluetoothDevice device, BluetoothGattCallback gattCallback)
	{
		this.device = device;
		this.gattCallback = gattCallback;
		this.macAddress = macAddress;
	}

	public void setDeviceInfo(LsDeviceInfo deviceInfo)
	{
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Invalid when there is no device, the device reports a null or empty address, or there is no
	 * callback; the separate macAddress field is not checked.
	 */
	public boolean isInvalid()
	{
		return this.device == null || TextUtils.isEmpty(device.getAddress()) || this.gattCallback == null;
	}

	/**
	 * The three getters for constructor-set fields read under the instance lock; getDeviceInfo and
	 * setDeviceInfo do not.
	 */
	public BluetoothDevice getDevice()
	{
		synchronized (this)
		{
			return device;
		}
	}

	public BluetoothGattCallback getGattCallback()
	{
		synchronized (this)
		{
			return gattCallback;
		}
	}

	public String getMacAddress()
	{
		synchronized (this)
		{
			return macAddress;
		}
	}

	public LsDeviceInfo getDeviceInfo()
	{
		return deviceInfo;
	}

	@Override
	public String toString()
	{
		return "DeviceConnectInfo [macAddress=" + macAddress + ", device=" + device + ", gattCallback=" + gattCallback + ", mDevice=" + deviceInfo + ", connectCount=" + connectCount + "]";
	}

}
