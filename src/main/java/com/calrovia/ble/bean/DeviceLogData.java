/*
 * Collects the log entries read from one device, together with its identifiers and an integer
 * flag. Entries are appended through addLog and read back through getLogs.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

public class DeviceLogData
{

	private String deviceId;

	private String broadcastId;

	private int flag;

	/**
	 * Created once and never replaced, since there is no setter, so addLog can append without a
	 * null check. getLogs hands out this same list, not a copy.
	 */
	private List logs = new ArrayList();

	public void addLog(DeviceLogObject object)
	{
		logs.add(object);
	}

	public String getBroadcastId()
	{
		return broadcastId;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public int getFlag()
	{
		return flag;
	}

	public List getLogs()
	{
		return logs;
	}

	public void setBroadcastId(String broadcastId)
	{
		this.broadcastId = broadcastId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public void setFlag(int flag)
	{
		this.flag = flag;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceLogData [deviceId=");
		builder.append(deviceId);
		builder.append(", broadcastId=");
		builder.append(broadcastId);
		builder.append(", flag=");
		builder.append(flag);
		builder.append(", logs=");
		builder.append(logs);
		builder.append("]");
		return builder.toString();
	}

}
