/*
 * Pairs a device function type with an on or off flag, both stored exactly as given.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.DeviceFunctionType;

public class DeviceFunctionInfo
{

	private DeviceFunctionType type;

	private boolean enable;

	public DeviceFunctionType getType()
	{
		return type;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public void setType(DeviceFunctionType type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		// The output label reads DeviceFunctionSwitchInfo rather than the class name, so search
		// logs for that label.
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceFunctionSwitchInfo [type=");
		builder.append(type);
		builder.append(", enable=");
		builder.append(enable);
		builder.append("]");
		return builder.toString();
	}

}
