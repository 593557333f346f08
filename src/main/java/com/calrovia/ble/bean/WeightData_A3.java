/*
 * Adds the A3 scale's impedance, user id and append flag to BaseWeightData. Two helpers narrow A2
 * status codes to the A3 bit layout without reading or writing any field.
 */
package com.calrovia.ble.bean;

/**
 * A weight-scale record of A3 scales: weight (kg), impedance (ohm), user, status and, from the append record, body composition (%).
 */
public class WeightData_A3 extends BaseWeightData {
	private double impedance;
	private int userId;
	private boolean appendMeasurement;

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

	public boolean isAppendMeasurement() {
		return appendMeasurement;
	}

	public void setAppendMeasurement(boolean appendMeasurement) {
		this.appendMeasurement = appendMeasurement;
	}

	/** The A3 weight status of an A2 weight status: A3 keeps its one bit (1: unstable). */
	public int getWeightStatus(int a2Status) {
		// Masks every bit but bit 0: status 0x05 gives 1 and 0x04 gives 0.
		return a2Status & 0x01;
	}

	/** The A3 impedance status of an A2 impedance status: A3 keeps its three bits. */
	public int getImpedanceStatus(int a2Status) {
		// Keeps bits 0 to 2: status 0x0D gives 0x05.
		return a2Status & 0x07;
	}
}
