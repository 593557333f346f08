/*
 * Mutable holder for six body-composition figures, each a double with a plain getter and setter.
 * Values are stored as given with no range check. A figure that is never set stays 0.0, which
 * callers cannot tell apart from a computed zero.
 */
package com.calrovia.ble.bean;

/**
 * Body composition worked out from a weight and an impedance (LsBleManager.parseAdiposeData): ratios in %, bone mass in kg.
 */
public class WeightAppendData {
	private double bodyFatRatio;
	private double bodyWaterRatio;
	/**
	 * The class comment gives this value as bone mass in kg, although the field is named
	 * boneDensity; it is stored exactly as passed.
	 */
	private double boneDensity;
	private double muscleMassRatio;
	private double proteinContent;
	private double visceralFat;

	public double getBodyFatRatio() {
		return bodyFatRatio;
	}

	public void setBodyFatRatio(double bodyFatRatio) {
		this.bodyFatRatio = bodyFatRatio;
	}

	public double getBodyWaterRatio() {
		return bodyWaterRatio;
	}

	public void setBodyWaterRatio(double bodyWaterRatio) {
		this.bodyWaterRatio = bodyWaterRatio;
	}

	public double getBoneDensity() {
		return boneDensity;
	}

	public void setBoneDensity(double boneDensity) {
		this.boneDensity = boneDensity;
	}

	public double getMuscleMassRatio() {
		return muscleMassRatio;
	}

	public void setMuscleMassRatio(double muscleMassRatio) {
		this.muscleMassRatio = muscleMassRatio;
	}

	public double getProteinContent() {
		return proteinContent;
	}

	public void setProteinContent(double proteinContent) {
		this.proteinContent = proteinContent;
	}

	public double getVisceralFat() {
		return visceralFat;
	}

	public void setVisceralFat(double visceralFat) {
		this.visceralFat = visceralFat;
	}
}
