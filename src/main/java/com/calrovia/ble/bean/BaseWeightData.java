/*
 * Extends the measured-record chain with the scale's readings. Every value is a primitive, so a
 * value that was never set reads as 0 rather than null. The body-composition fields only hold
 * values: nothing in this class derives them from the weight or the impedance.
 */
package com.calrovia.ble.bean;

/**
 * Base of the weight-scale records: weight (kg), its status and impedance status and, from the append record, body composition (%).
 */
public class BaseWeightData extends BaseMeasureData {
	private double weight;
	/**
	 * Both status fields keep the raw ints the record carries, and nothing in this class maps them
	 * to meanings.
	 */
	private int weightStatus;
	private int impedanceStatus;
	private double basalMetabolism;
	private double bodyFatRatio;
	private double bodyWaterRatio;
	private double boneDensity;
	private double muscleMassRatio;

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public int getWeightStatus() {
		return weightStatus;
	}

	public void setWeightStatus(int weightStatus) {
		this.weightStatus = weightStatus;
	}

	public int getImpedanceStatus() {
		return impedanceStatus;
	}

	public void setImpedanceStatus(int impedanceStatus) {
		this.impedanceStatus = impedanceStatus;
	}

	public double getBasalMetabolism() {
		return basalMetabolism;
	}

	public void setBasalMetabolism(double basalMetabolism) {
		this.basalMetabolism = basalMetabolism;
	}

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
}
