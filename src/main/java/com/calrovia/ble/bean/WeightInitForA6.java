/*
 * Holds optional start-up settings: a timestamp, time zone, UTC value, MTU, supervision timeout
 * and slave latency. Each value is paired with a boolean flag that its setter turns on, so a
 * reader can check the flag before using the value. The time-related flags also have their own
 * setters, which change only the flag.
 */
package com.calrovia.ble.bean;

public class WeightInitForA6 {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int min;
	private int second;
	private int mtu;
	private int supervisoryTimeOut;
	private int slaveLatency;
	private int utc;
	private int timeZone;

	/**
	 * These flags start false and become true only through the matching value setter. The MTU,
	 * supervision-timeout and slave-latency flags have no setter that turns them back off.
	 */
	private boolean isMtu;
	private boolean isSettingTimeStamp;
	private boolean isSettingTimeZone;
	private boolean isSupervisoryTimeOut;
	private boolean isSlaveLatency;
	private boolean isSettingUtc;

	/**
	 * Sets three flags to false, which matches their default. Every value field starts at zero.
	 */
	public WeightInitForA6() {
		super();
		isSettingUtc = false;
		isSettingTimeZone = false;
		isSettingTimeStamp = false;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMin() {
		return min;
	}

	public int getMonth() {
		return month;
	}

	public int getMtu() {
		return mtu;
	}

	public int getSecond() {
		return second;
	}

	public int getSlaveLatency() {
		return slaveLatency;
	}

	public int getSupervisoryTimeOut() {
		return supervisoryTimeOut;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public int getUtc() {
		return utc;
	}

	public int getYear() {
		return year;
	}

	public boolean isMtu() {
		return isMtu;
	}

	public boolean isSettingTimeStamp() {
		return isSettingTimeStamp;
	}

	public boolean isSettingTimeZone() {
		return isSettingTimeZone;
	}

	public boolean isSettingUtc() {
		return isSettingUtc;
	}

	public boolean isSlaveLatency() {
		return isSlaveLatency;
	}

	public boolean isSupervisoryTimeOut() {
		return isSupervisoryTimeOut;
	}

	public void setMtu(int mtu) {
		this.isMtu = true;
		this.mtu = mtu;
	}

	/**
	 * Changes only the flag and keeps the stored date and time fields. Setting it back to true
	 * exposes the earlier values again, or zeros if setTimeStamp was never called.
	 */
	public void setSettingTimeStamp(boolean isSettingTimeStamp) {
		this.isSettingTimeStamp = isSettingTimeStamp;
	}

	public void setSettingTimeZone(boolean isSettingTimeZone) {
		this.isSettingTimeZone = isSettingTimeZone;
	}

	public void setSettingUtc(boolean isSettingUtc) {
		this.isSettingUtc = isSettingUtc;
	}

	public void setSlaveLatency(int slaveLatency) {
		this.isSlaveLatency = true;
		this.slaveLatency = slaveLatency;
	}

	public void setSupervisoryTimeOut(int supervisoryTimeOut) {
		this.isSupervisoryTimeOut = true;
		this.supervisoryTimeOut = supervisoryTimeOut;
	}

	/**
	 * Stores all six parts together and raises the flag once. No range is checked, so a month of
	 * 13 is kept as given.
	 */
	public void setTimeStamp(int year, int month, int day, int hour, int min, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.min = min;
		this.second = second;
		this.isSettingTimeStamp = true;
	}

	/**
	 * Like setUtc below, stores the value and raises its flag in one call. Any int is accepted.
	 */
	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
		this.isSettingTimeZone = true;
	}

	public void setUtc(int utc) {
		this.utc = utc;
		this.isSettingUtc = true;
	}

}
