/*
 * Adds an ordered list of oxygen values to the sampled-record base; entries are appended one at a
 * time and read back through the live list.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Blood oxygen values sampled every deltaUtc seconds from utc.
 */
public class PedometerOxygen extends PedometerSampleData {
	private List<Integer> oxygenData = new ArrayList<>();

	public List<Integer> getOxygenData() {
		return oxygenData;
	}

	public void addOxygenData(int value) {
		oxygenData.add(value);
	}
}
