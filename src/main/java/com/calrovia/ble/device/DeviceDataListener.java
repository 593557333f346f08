package com.calrovia.ble.device;

import com.calrovia.ble.frame.DataListener;

/**
 * Hands the beans DeviceDataParser decodes for a DeviceConnection (weight, height, blood
 * pressure, kitchen scale, pedometer) to the connection's event listener.
 */
class DeviceDataListener extends DataListener {

	final DeviceConnection owner;

	DeviceDataListener(DeviceConnection owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(String macAddress, Object result) {
		if (result != null && owner.getEventListener() != null) {
			owner.getEventListener().onDeviceMessage(owner.deviceInfo, result);
		}
	}
}
