/*
 * LsBleManager.startDataReceiveService hands this callback to the data-receive service, which
 * reports for the devices given to setMeasureDevice or addMeasureDevice. Each kind of record has
 * its own method, so one callback object can serve scales, blood-pressure monitors, glucose
 * meters, height devices and pedometers at once.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.BloodGlucoseData;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;

/**
 * Results of the data-receive service, delivered on the main thread. Every method does nothing
 * by default, so an app overrides only the results it wants.
 */
public abstract class ReceiveDataCallback {

	/** Connection state of a measure device; deviceId is the key the device reports under. */
	public void onDeviceConnectStateChange(DeviceConnectState connectState, String deviceId) {
	}

	/** Device information read from a measure device. */
	public void onReceiveDeviceInfo(LsDeviceInfo deviceInfo) {
	}

	/** User info stored on the device was updated. */
	public void onReceiveUserInfoUpdated(LsDeviceInfo deviceInfo, ProductUserInfoType userInfoType) {
	}

	/** A property the device sent (product user info, settings read back). */
	public void onReceiveDeviceProperty(LsDeviceInfo deviceInfo, BaseDeviceProperty property, PacketProfile type) {
	}

	/**
	 * A3 and A2 scale records arrive through separate methods with separate types, so an app that
	 * uses both kinds of scale overrides both.
	 */
	public void onReceiveWeightData_A3(WeightData_A3 weightData) {
	}

	public void onReceiveWeightData_A2(WeightData_A2 weightData) {
	}

	public void onReceiveHeightData(HeightData heightData) {
	}

	/**
	 * The record states its own unit, so read getUnit instead of assuming mmHg.
	 */
	public void onReceiveBloodPressureData(BloodPressureData bloodPressureData) {
	}

	public void onReceiveKitchenScaleData(KitchenScaleData kitchenScaleData) {
	}

	public void onReceiveBloodGlucoseData(BloodGlucoseData glucoseData) {
	}

	/**
	 * Decoded PedometerData records arrive here, separately from the per-packet callback below.
	 */
	public void onReceivePedometerData(PedometerData pedometerData) {
	}

	/**
	 * A packet of a pedometer or A6 device: the decoded object where the packet type has a
	 * layout (the heart rate as an Integer for real-time data), otherwise null; sourceData is
	 * the packet's hex.
	 */
	public void onReceivePedometerMeasureData(Object data, PacketProfile packetType, String sourceData) {
	}

	/** History sync progress of an A5 device: START, SYNCING with 0-99, END with 100. */
	public void onHistoryDataNotify(String macAddress, DataSyncingState state, int progress) {
	}
}
