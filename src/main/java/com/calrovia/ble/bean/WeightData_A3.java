package com.calrovia.ble.bean;

/**
 * A weight-scale record of A3 scales: weight (kg), impedance (ohm), user, status and, from the append record, body composition (%).
 */
public class WeightData_A3 extends BaseDeviceData {
	private String deviceSn;
	private String date;
	private long utc;
	private double weight;
	private double impedance;
	private int userId;
	private int weightStatus;
	private int impedanceStatus;
	private boolean appendMeasurement;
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

	public double getImpedance() {
		return impedance;
	}

	public void setImpedance(double impedance) {
		this.impedance = impedance;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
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

	public boolean isAppendMeasurement() {
		return appendMeasurement;
	}

	public void setAppendMeasurement(boolean appendMeasurement) {
		this.appendMeasurement = appendMeasurement;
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

	/** The A3 weight status of an A2 weight status: A3 keeps its one bit (1: unstable). */
	public int getWeightStatus(int a2Status) {
		return a2Status & 0x01;
	}

	/** The A3 impedance status of an A2 impedance status: A3 keeps its three bits. */
	public int getImpedanceStatus(int a2Status) {
		return a2Status & 0x07;
	}
}
