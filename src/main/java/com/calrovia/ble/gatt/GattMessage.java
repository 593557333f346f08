/*
 * Carries one GATT event or operation from the Bluetooth callback side to whatever handles it. It
 * holds the connection, the device MAC taken from it, the characteristic involved and a status,
 * plus an optional operation packet, extra text and an enabled flag. The packet constructor looks
 * up the packet's characteristic UUID among the connection's discovered services and sets its
 * write type. Services must therefore already be discovered for getCharacteristic to be non-null.
 */
package com.calrovia.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.packet.CharacteristicOperation;

import java.util.UUID;

/**
 * GATT消息的封装，一般用作消息处理桥梁
 */
@SuppressLint("NewApi")
public class GattMessage
{
	/** The raw BluetoothGatt object of the connection. */
	private BluetoothGatt gatt;

	/** The MAC Address of the device. */
	private String macAddress;

	/** The characteristic of the operation. */
	private BluetoothGattCharacteristic characteristic;

	private BluetoothGattDescriptor descriptor;

	/** The action within. */
	private CharacteristicStatus action;

	private CharacteristicOperation dataPacket;

	private String extra;

	/**
	 * Stays true unless setEnabled changes it.
	 */
	private boolean enabled = true;

	private int status;

	private int newState;

	private int rssi;

	/**
	 * macAddress stays null when gatt or its device is null; no characteristic is looked up by
	 * this constructor.
	 */
	public GattMessage(BluetoothGatt gatt)
	{
		this.gatt = gatt;
		if (gatt != null && gatt.getDevice() != null)
		{
			this.macAddress = gatt.getDevice().getAddress();
		}
	}

	public GattMessage(BluetoothGatt gatt, CharacteristicOperation dataPacket)
	{
		this.gatt = gatt;
		this.dataPacket = dataPacket;
		if (gatt != null && gatt.getDevice() != null)
		{
			this.macAddress = gatt.getDevice().getAddress();
		}
		if (dataPacket != null && gatt != null)
		{
			// Searches gatt.getServices(); if nothing matches, characteristic stays null and both
			// UUID getters return null.
			characteristic = GattUtils.findCharacteristic(gatt.getServices(), dataPacket.getCharacteristicUuid());
			if (characteristic != null)
			{
				// Write type 1 switches the shared characteristic object to
				// write-without-response; any other type resets it to the default acknowledged
				// write. The setting sticks on that object for later writes by anyone.
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE == dataPacket.getWriteType() ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			}
		}
	}

	public BluetoothGatt getGatt()
	{
		return gatt;
	}

	/**
	 * Replaces whatever the packet constructor resolved; the write-type step there is not
	 * reapplied to the new object.
	 */
	public void setCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		this.characteristic = characteristic;
	}

	public void setStatus(CharacteristicStatus action)
	{
		this.action = action;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public BluetoothGattCharacteristic getCharacteristic()
	{
		return characteristic;
	}

	public CharacteristicStatus getStatus()
	{
		return action;
	}

	public CharacteristicOperation getDataPacket()
	{
		return dataPacket;
	}

	public String getExtra()
	{
		return extra;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Shorter log form than toString: it formats the connection and UUIDs through UuidUtils and
	 * leaves out the MAC, status, newState, rssi and descriptor.
	 */
	public String describe()
	{
		return "BluetoothGattMessage [gatt=" + UuidUtils.formatGatt(gatt) + ", service=" + UuidUtils.formatUuid(getServiceUuid()) + ", characteristic=" + UuidUtils.formatUuid(getCharacteristicUuid()) + ", action=" + action + ", dataPacket=" + dataPacket + "]";
	}

	public UUID getCharacteristicUuid()
	{
		if (characteristic == null)
		{
			return null;
		}

		return characteristic.getUuid();
	}

	/**
	 * The service UUID comes from the characteristic's owning service, so it is null whenever no
	 * characteristic is set.
	 */
	public UUID getServiceUuid()
	{
		if (characteristic == null || characteristic.getService() == null)
		{
			return null;
		}

		return characteristic.getService().getUuid();
	}

	@Override
	public String toString()
	{
		return "BluetoothGattMessage [status=" + status + ", newState=" + newState + ", rssi=" + rssi + ", gatt=" + gatt + ", macAddress=" + macAddress + ", service=" + UuidUtils.formatUuid(getServiceUuid()) + ", characteristic=" + UuidUtils.formatUuid(getCharacteristicUuid()) + ", descriptor=" + descriptor + ", action=" + action + ", dataPacket=" + dataPacket + "]";
	}

}
