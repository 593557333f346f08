package com.calrovia.ble.bean;

/**
 * A weight-scale record (A2 and generic fat scales): weight (kg), impedances (ohm) at 5 and 50 kHz, user, status and, from the append record, body composition (%).
 */
public class WeightData_A2 extends BaseDeviceData {
	private String deviceSn;
	private String date;
	private long utc;
	private double weight;
	private double resistance_1;
	private double resistance_2;
	private int userNo;
	private int weightStatus;
	private int impedanceStatus;
	private boolean hasAppendMeasurement;
	private String accuracyStatus;
	private double basalMetabolism;
	private double bodyFatRatio;
	private double bodyWaterRatio;
	private double boneDensity;
	private double muscleMassRatio;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public long getUtc() {
		return utc;
	}

	public void setUtc(long utc) {
		this.utc = utc;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getResistance_1() {
		return resistance_1;
	}

	public void setResistance_1(double resistance_1) {
		this.resistance_1 = resistance_1;
	}

	public double getResistance_2() {
		return resistance_2;
	}

	public void setResistance_2(double resistance_2) {
		this.resistance_2 = resistance_2;
	}

	public int getUserNo() {
		return userNo;
	}

	public void setUserNo(int userNo) {
		this.userNo = userNo;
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

	public boolean isHasAppendMeasurement() {
		return hasAppendMeasurement;
	}

	public void setHasAppendMeasurement(boolean hasAppendMeasurement) {
		this.hasAppendMeasurement = hasAppendMeasurement;
	}

	public String getAccuracyStatus() {
		return accuracyStatus;
	}

	public void setAccuracyStatus(String accuracyStatus) {
		this.accuracyStatus = accuracyStatus;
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
