package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Blood oxygen values sampled every deltaUtc seconds from utc.
 */
public class PedometerOxygen extends BaseDeviceData {
	private long utc;
	private int deltaUtc;
	private int remainCount;
	private List<Integer> oxygenData = new ArrayList<>();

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

	public List<Integer> getOxygenData() {
		return oxygenData;
	}

	public void addOxygenData(int value) {
		oxygenData.add(value);
	}
}
