/*
 * Holds one blood glucose reading: a utc value, a concentration and a unit string derived from a
 * BloodGlucoseMeasureUnit, along with the inherited deviceId and broadcastId.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.BloodGlucoseMeasureUnit;

/**
 * Blood glucose data
 */
public class BloodGlucoseData extends BaseDeviceData {
	private int utc;
	private float concentration;
	private String unit;

	public float getConcentration() {
		return concentration;
	}

	public String getUnit() {
		return unit;
	}

	public int getUtc() {
		return utc;
	}

	public void setConcentration(float concentration) {
		this.concentration = concentration;
	}

	/**
	 * Stores a display string rather than the enum: only KG_PER_L gives "kg/L", and every other
	 * value, including null, gives "mmol/L".
	 */
	public void setUnit(BloodGlucoseMeasureUnit unit) {
		this.unit = "mmol/L";
		if (BloodGlucoseMeasureUnit.KG_PER_L == unit) {
			this.unit = "kg/L";
		}
	}

	public void setUtc(int utc) {
		this.utc = utc;
	}

	public String toString() {
		return "BloodGlucoseData [utc=" + utc + ", concentration=" + concentration + ", unit=" + unit + ", deviceId=" + deviceId + ", broadcastId=" + broadcastId + "]";
	}

}
