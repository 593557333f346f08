/*
 * Holds one voltage reading from a pedometer. The constructor takes the flag, the float value and
 * the battery percentage, and stamps the reading with the wall-clock time. A raw byte payload can
 * be attached later through setSourceData.
 */
package com.calrovia.ble.bean;

import java.util.Arrays;

public class PedometerVoltage {

	/**
	 * Stays null after construction until setSourceData is called, and toString then prints "null"
	 * for it. The array is stored by reference, so later changes by the caller show through.
	 */
	private byte[] sourceData;
	private int flag;
	private int batteryPercentage;
	private float value;
	private long readTime;

	public PedometerVoltage(int flag,float value,int batterPercent) {
		this.flag = flag;
		this.value = value;
		// Milliseconds since the epoch at the moment the object is built; setReadTime can
		// overwrite it afterwards.
		this.readTime = System.currentTimeMillis();
		this.batteryPercentage = batterPercent;
	}
	public int getBatteryPercentage() {
		return batteryPercentage;
	}
	
	public int getFlag() {
		return flag;
	}

	public long getReadTime() {
		return readTime;
	}

	public byte[] getSourceData() {
		return sourceData;
	}

	public float getValue() {
		return value;
	}
	
	public boolean isValid() {
		return false;
	}
	public void setBatteryPercentage(int batteryPercentage) {
		this.batteryPercentage = batteryPercentage;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	public void setSourceData(byte[] sourceData) {
		this.sourceData = sourceData;
	}

	public void setValue(float value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Voltage [sourceData=" + Arrays.toString(sourceData) + ", flag=" + flag + ", value=" + value + ", readTime=" + readTime + "]";
	}

}
