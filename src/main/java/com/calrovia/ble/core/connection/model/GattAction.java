/*
 * Records the timeline of one connect attempt: when it started, connected and dropped, its
 * outcome, its time band, and the BluetoothGatt it used. It is filled in step by step through
 * setters.
 */
package com.calrovia.ble.core.connection.model;

import android.bluetooth.BluetoothGatt;

import com.calrovia.ble.bean.constant.TimePeriod;

/**
 * One GATT connect attempt of a device: when it started, connected and dropped, and how it ended.
 */
public class GattAction {

	/**
	 * This is the only final field, fixed at construction; every other field starts at zero,
	 * UNKNOWN or null until its setter runs.
	 */
	private final String macAddress;
	/**
	 * A start left at 0 makes ConnectionPeriods.getPeriod report UNKNOWN.
	 */
	private long startTime;
	private long connectedTime;
	private long disconnectedTime;
	private GattActionStatus status = GattActionStatus.UNKNOWN;
	/**
	 * Stays null, and prints as "period=null", until setPeriod is called.
	 */
	private TimePeriod period;
	/**
	 * Read only by toString, since the class has no getter for it.
	 */
	private BluetoothGatt gatt;

	public GattAction(String macAddress) {
		this.macAddress = macAddress;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getConnectedTime() {
		return connectedTime;
	}

	public void setConnectedTime(long connectedTime) {
		this.connectedTime = connectedTime;
	}

	public long getDisconnectedTime() {
		return disconnectedTime;
	}

	public void setDisconnectedTime(long disconnectedTime) {
		this.disconnectedTime = disconnectedTime;
	}

	public GattActionStatus getStatus() {
		return status;
	}

	public void setStatus(GattActionStatus status) {
		this.status = status;
	}

	public void setPeriod(TimePeriod period) {
		this.period = period;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	@Override
	public String toString() {
		return "GattAction [mac=" + macAddress + ", status=" + status + ", period=" + period + ", start=" + startTime
				+ ", connected=" + connectedTime + ", disconnected=" + disconnectedTime + ", gatt=" + gatt + "]";
	}
}
