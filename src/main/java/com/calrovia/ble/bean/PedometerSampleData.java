/*
 * Shared base for sampled series: start time, spacing and a remaining count, with the samples
 * themselves held by each subclass.
 */
package com.calrovia.ble.bean;

/**
 * Base of the pedometer records of values sampled every deltaUtc seconds from utc, with the count still to come.
 */
public class PedometerSampleData extends BaseDeviceData {
	protected long utc;
	/**
	 * For example, utc 1000 and deltaUtc 60 place the third sample at 1000 + 2 * 60 = 1120.
	 */
	protected int deltaUtc;
	protected int remainCount;

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public int getDeltaUtc() {
		return deltaUtc;
	}

	public void setDeltaUtc(int deltaUtc) {
		this.deltaUtc = deltaUtc;
	}

	public int getRemainCount() {
		return remainCount;
	}

	public void setRemainCount(int remainCount) {
		this.remainCount = remainCount;
	}
}
