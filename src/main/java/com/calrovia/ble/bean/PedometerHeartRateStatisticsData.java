/*
 * Holds a day's time (utc) and the time counted in each of three heart-rate ranges, as plain ints.
 */
package com.calrovia.ble.bean;

/**
 * Time spent in the three heart-rate ranges of a day.
 */
public class PedometerHeartRateStatisticsData extends BaseDeviceData {
	private long utc;
	/**
	 * The three ranges are independent fields; nothing sums them or checks them against a day
	 * length.
	 */
	private int heartRateRange1;
	private int heartRateRange2;
	private int heartRateRange3;

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public int getHeartRateRange1() {
		return heartRateRange1;
	}

	public void setHeartRateRange1(int heartRateRange1) {
		this.heartRateRange1 = heartRateRange1;
	}

	public int getHeartRateRange2() {
		return heartRateRange2;
	}

	public void setHeartRateRange2(int heartRateRange2) {
		this.heartRateRange2 = heartRateRange2;
	}

	public int getHeartRateRange3() {
		return heartRateRange3;
	}

	public void setHeartRateRange3(int heartRateRange3) {
		this.heartRateRange3 = heartRateRange3;
	}
}
