/*
 * Keeps one process-wide map from address to the time of the last registration, reached through a
 * lazily created singleton.
 */
package com.calrovia.ble.core.device;

import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices whose services were discovered and found valid, by address, with the time of the
 * last discovery.
 */
public final class DeviceManager {

	private static DeviceManager instance;

	private final Map<String, Long> registered = new ConcurrentHashMap<String, Long>();

	private DeviceManager() {
	}

	/**
	 * The method is synchronized so that two threads racing on the first call cannot create two
	 * instances.
	 */
	public static synchronized DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		return instance;
	}

	public void register(BluetoothDevice device) {
		if (device != null && device.getAddress() != null) {
			// Registering the same address again overwrites its time. A null device or a null
			// address is ignored.
			registered.put(device.getAddress(), System.currentTimeMillis());
		}
	}
}
