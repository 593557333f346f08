/*
 * Adds a type code, a sending period, a measure time and an ordered list of heart-rate samples to
 * the sampled-record base; samples are appended one at a time.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Heart rates sampled every deltaUtc seconds from utc; type 1 marks command 73.
 */
public class PedometerHeartRateData extends PedometerSampleData {
	protected int type;
	protected int sendingPeriod;
	/**
	 * Starts empty, and getHeartRates returns the live list; entry i belongs to time utc + i *
	 * deltaUtc.
	 */
	protected List<Integer> heartRates = new ArrayList<>();
	protected long measureTime;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSendingPeriod() {
		return sendingPeriod;
	}

	public void setSendingPeriod(int sendingPeriod) {
		this.sendingPeriod = sendingPeriod;
	}

	public List<Integer> getHeartRates() {
		return heartRates;
	}

	public long getMeasureTime() {
		return measureTime;
	}

	public void setMeasureTime(long measureTime) {
		this.measureTime = measureTime;
	}

	public void addHeartRates(int heartRate) {
		heartRates.add(heartRate);
	}
}
