/*
 * Carries two integers for a device, a user number and a clear type, and returns them unchanged.
 * toString prints both; nothing here checks their range.
 */
package com.calrovia.ble.bean;

public class DeviceData
{

	private int userNumber;

	private int clearType;

	public int getClearType()
	{
		return clearType;
	}

	public int getUserNumber()
	{
		return userNumber;
	}

	public void setClearType(int clearType)
	{
		this.clearType = clearType;
	}

	public void setUserNumber(int userNumber)
	{
		this.userNumber = userNumber;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("DeviceData [userNumber=");
		builder.append(userNumber);
		builder.append(", clearType=");
		builder.append(clearType);
		builder.append("]");
		return builder.toString();
	}
	

}
