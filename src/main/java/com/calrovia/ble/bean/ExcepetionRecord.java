/*
 * An immutable value: every field is final and set once by the constructor. toString prints the
 * code, firmware and hardware on one line for logs.
 */
package com.calrovia.ble.bean;

/**
 * One connection exception as reported to the app: its code and the device's firmware and hardware
 * versions.
 */
public class ExcepetionRecord
{
	private final int exceptionCode;
	/**
	 * The firmware version, labelled sw in toString.
	 */
	private final String softwareVersion;
	/**
	 * The hardware version, printed as hw.
	 */
	private final String hardwareVersion;

	public ExcepetionRecord(int exceptionCode, String softwareVersion, String hardwareVersion)
	{
		this.exceptionCode = exceptionCode;
		this.softwareVersion = softwareVersion;
		this.hardwareVersion = hardwareVersion;
	}

	public int getExceptionCode()
	{
		return exceptionCode;
	}

	public String getSoftwareVersion()
	{
		return softwareVersion;
	}

	public String getHardwareVersion()
	{
		return hardwareVersion;
	}

	@Override
	public String toString()
	{
		return "ExcepetionRecord [code=" + exceptionCode + ", sw=" + softwareVersion + ", hw=" + hardwareVersion + "]";
	}
}
