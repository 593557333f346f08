/*
 * Holds one batch of sleep-state samples from a pedometer, with device and broadcast identifiers,
 * the count of unread records and the sampling interval. The sampling time is kept both as utc
 * seconds and as measureTime, and setUtc and setMeasureTime each update both. Equality and hashing
 * use only sendingPeriod and utc.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PedometerSleepData {

	/**
	 * 上传该条睡眠数据的设备码
	 */
	private String deviceId;

	/**
	 * 上传所用广播ID
	 */
	private String broadcastId;

	/**
	 * 数据发送时间间隔
	 */
	@Deprecated
	private int sendingPeriod;

	/**
	 * 数据采样UTC时间
	 */
	private long utc;

	/**
	 * skd解析，上一次上传未读睡眠条数
	 */
	private int remainCount;

	/**
	 * 采样间隔
	 */
	private int  deltaUtc;

	/**
	 * 睡眠数据:睡眠状态
	 */
	private List sleeps;

	/**
	 * 测量时间
	 */
	private Date measureTime;


	public PedometerSleepData() {
		sleeps = new ArrayList();
		measureTime = new Date();
	}

	/**
	 * Renders the samples for toString as values each followed by a semicolon, so [3, 1] gives
	 * "3;1;". An empty or null list gives the text "null". It walks a copy of the list and casts
	 * each element to Integer, which holds for values added through addSleeps.
	 */
	private String getSleepStatus() {
		if ((this.sleeps == null) || (this.sleeps.size() == 0))
			return "null";
		StringBuffer sb = new StringBuffer();
		Iterator iterator = new ArrayList(this.sleeps).iterator();

		while (iterator.hasNext()) {

			Integer sleep = (Integer) iterator.next();
			sb.append(sleep + ";");
		}
		return sb.toString();
	}

	public void addSleeps(int sleep) {
		this.sleeps.add(sleep);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PedometerSleepData other = (PedometerSleepData) obj;
		// Samples and identifiers play no part in equality, and hashCode uses the same two fields.
		if (this.sendingPeriod != other.sendingPeriod)
			return false;
		if (this.utc != other.utc)
			return false;
		return true;
	}

	public String getBroadcastId() {
		// Only the two identifier accessors lock on the instance; the other fields are read and
		// written without locking.
		synchronized(this) {
			return broadcastId;
		}
	}

	public int getDeltaUtc() {
		return deltaUtc;
	}

	public String getDeviceId() {
		synchronized(this) {
			return deviceId;
		}
	}

	public int getLength() {
		return sleeps.size();
	}

	public Date getMeasureTime() {
		return measureTime;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public int getSendingPeriod() {
		return sendingPeriod;
	}

	public List getSleeps() {
		return sleeps;
	}

	public long getUtc() {
		return utc;
	}

	@Override
	public int hashCode() {
		int result = 31 + this.sendingPeriod;
		// Folds the high 32 bits of utc into the low ones; sendingPeriod 0 and utc 5 give 31*31 +
		// 5 = 966.
		result = 31 * result + (int) (this.utc ^ this.utc >>> 32);
		return result;
	}

	public void setBroadcastId(String broadcastId) {
		synchronized(this) {
			this.broadcastId = broadcastId;
		}
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}

	public void setDeviceId(String deviceId) {
		synchronized(this) {
			this.deviceId = deviceId;
		}
	}

	public void setMeasureTime(Date measureTime) {
		if (measureTime == null)
			return;
		this.measureTime = measureTime;
		// Integer division drops milliseconds: 1500 ms stores utc 1. A null date returns early and
		// leaves both values unchanged.
		this.utc = (measureTime.getTime() / 1000L);
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public void setUtc(long utc) {
		this.utc = utc;
		// Changes the held Date in place, so a Date passed earlier to setMeasureTime changes too;
		// utc 2 sets it to 2000 ms.
		this.measureTime.setTime(utc * 1000L);
	}

	@Override
	public String toString() {
		return "PedometerSleepData [deviceId=" + deviceId + ", broadcastId="
				+ broadcastId + ", sendingPeriod=" + sendingPeriod + ", utc="
				+ utc + ", remainCount=" + remainCount + ", deltaUtc="
				+ deltaUtc + ", sleeps=" + getSleepStatus() + ", measureTime="
				+ measureTime + "]";
	}



}
