/*
 * Collects the HeartbeatData entries of one batch that starts at utc, along with a flag and the
 * remaining and current counts as sent. Entries are appended in arrival order.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of heartbeat entries from utc.
 */
public class PedometerHeartbeatData extends BaseDeviceData {
	private int flag;
	private long utc;
	private int remainCount;
	private int currentUploadingCount;
	/**
	 * Starts empty, and getHeartbeats returns the live list; nothing checks its size against
	 * currentUploadingCount.
	 */
	private List<HeartbeatData> heartbeats = new ArrayList<>();

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}

	public int getCurrentUploadingCount() {
		return currentUploadingCount;
	}

	public void setCurrentUploadingCount(int currentUploadingCount) {
		this.currentUploadingCount = currentUploadingCount;
	}

	public List<HeartbeatData> getHeartbeats() {
		return heartbeats;
	}

	public void addHeartBeat(HeartbeatData value) {
		heartbeats.add(value);
	}
}
