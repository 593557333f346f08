/*
 * Holds the fixed details of one characteristic write, so a worker can queue the write and later
 * match the write-complete callback to it through the response value.
 */
package com.calrovia.ble.worker.packet;

import com.calrovia.ble.bean.constant.PacketProfile;

import java.util.UUID;

/**
 * One queued characteristic write: the bytes, the target characteristic, the write type (1 =
 * without response), the packet it carries and the response it waits for.
 */
public class CharacteristicOperation
{
	/**
	 * The array is stored as given and not copied, so changing it after construction changes what
	 * gets written.
	 */
	private final byte[] data;
	private final UUID serviceUuid;
	private final UUID characteristicUuid;
	private final int writeType;
	private final PacketProfile packetProfile;
	private final GattStatus responseCommand;

	public CharacteristicOperation(byte[] data, UUID serviceUuid, UUID characteristicUuid, int writeType,
			PacketProfile packetProfile, GattStatus responseCommand)
	{
		this.data = data;
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.writeType = writeType;
		this.packetProfile = packetProfile;
		this.responseCommand = responseCommand;
	}

	public byte[] getData()
	{
		return data;
	}

	public UUID getCharacteristicUuid()
	{
		return characteristicUuid;
	}

	public int getWriteType()
	{
		return writeType;
	}

	public PacketProfile getPacketProfile()
	{
		return packetProfile;
	}

	public GattStatus getResponseCommand()
	{
		return responseCommand;
	}

	@Override
	public String toString()
	{
		// Leaves out the data bytes and shows only where and how the write goes and what it waits
		// for.
		return "CharacteristicOperation [service=" + serviceUuid + ", characteristic=" + characteristicUuid + ", type=" + writeType
				+ ", profile=" + packetProfile + ", response=" + responseCommand + "]";
	}
}
