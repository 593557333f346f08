/*
 * All four fields are final and set once by the constructor, and the getters only read them
 * afterward.
 */
package com.calrovia.ble.bean;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * One advertisement seen by the device search: the device, the name it advertises, the services
 * its advertisement lists and its manufacturer-specific data (without the company id; null when
 * it has none).
 */
public class BleScanResults
{
	private final BluetoothDevice device;
	private final String deviceName;
	private final List<UUID> serviceUuids;
	private final byte[] manufacturerData;

	public BleScanResults(BluetoothDevice device, String deviceName, List<UUID> serviceUuids, byte[] manufacturerData)
	{
		this.device = device;
		this.deviceName = deviceName;
		this.serviceUuids = serviceUuids;
		this.manufacturerData = manufacturerData;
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
		// The list is handed out as stored, not copied.
		return serviceUuids;
	}

	public byte[] getManufacturerData()
	{
		// Returned as stored, not copied, so a caller that changes the array alters this result
		// for every other reader.
		return manufacturerData;
	}
}
