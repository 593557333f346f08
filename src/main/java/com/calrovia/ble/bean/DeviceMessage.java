/*
 * Pairs a command number with its raw bytes. The setters are protected, so only subclasses and
 * classes in this package can set them.
 */
package com.calrovia.ble.bean;

import java.util.Arrays;

public class DeviceMessage
{

	protected int cmd;

	protected byte[] data;

	protected void setCmd(int cmd)
	{
		this.cmd = cmd;
	}

	protected void setData(byte[] data)
	{
		this.data = data;
	}

	public int getCmd()
	{
		return cmd;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceMessage [cmd=");
		builder.append(cmd);
		builder.append(", data=");
		// Arrays.toString prints each byte as a signed decimal, and a null array as "null".
		builder.append(Arrays.toString(data));
		builder.append("]");
		return builder.toString();
	}

}
