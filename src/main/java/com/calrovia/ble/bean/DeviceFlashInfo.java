/*
 * Describes a region of device flash: its kind, its start and end addresses as strings, and its
 * contents as a string. Each getter and setter is synchronized on the instance, so a value set on
 * one thread is visible to a later get on another thread.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.FlashInfoType;

public class DeviceFlashInfo
{

	/**
	 * Both formatString and toString print this through its own toString, and a null value prints
	 * as "null".
	 */
	private FlashInfoType flashInfoType;

	private String data;

	private String startAddress;

	private String endAddress;
	
	/**
	 * Builds the address range and the flash kind as text and leaves out data, which toString does
	 * include.
	 */
	public String formatString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("startAddress=");
		builder.append(startAddress);
		builder.append(", endAddress=");
		builder.append(endAddress);
		builder.append(", flashInfoType=");
		builder.append(flashInfoType);
		builder.append("]");
		return builder.toString();	
	}

	public synchronized String getData()
	{
		return data;
	}

	public synchronized String getEndAddress()
	{
		return endAddress;
	}

	public synchronized FlashInfoType getFlashInfoType()
	{
		return flashInfoType;
	}

	public synchronized String getStartAddress()
	{
		return startAddress;
	}

	public synchronized void setData(String data)
	{
		this.data = data;
	}

	public synchronized void setEndAddress(String endAddress)
	{
		this.endAddress = endAddress;
	}

	public synchronized void setFlashInfoType(FlashInfoType flashInfoType)
	{
		this.flashInfoType = flashInfoType;
	}

	public synchronized void setStartAddress(String startAddress)
	{
		this.startAddress = startAddress;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceFlashInfo [startAddress=");
		builder.append(startAddress);
		builder.append(", endAddress=");
		builder.append(endAddress);
		builder.append(", flashInfoType=");
		builder.append(flashInfoType);
		builder.append(", data=");
		builder.append(data);
		builder.append("]");
		return builder.toString();
	}

}
