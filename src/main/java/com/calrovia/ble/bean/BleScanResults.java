package com.calrovia.ble.bean;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * One advertisement seen by the device search: the device, the name it advertises and the services
 * its advertisement lists.
 */
public class BleScanResults
{
	private final BluetoothDevice device;
	private final String deviceName;
	private final List<UUID> serviceUuids;

	public BleScanResults(BluetoothDevice device, String deviceName, List<UUID> serviceUuids)
	{
		this.device = device;
		this.deviceName = deviceName;
		this.serviceUuids = serviceUuids;
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public List<UUID> getServiceUuids()
	{
		return serviceUuids;
	}
}
