/*
 * One process-wide object wraps the default BluetoothAdapter. Three checks report whether
 * Bluetooth exists, is on, and is ready. getRemoteDevice hands out one BluetoothDevice per address
 * and caches it with the time it was first handed out. refreshDevice swaps in a new object for the
 * same address, and registerDevice adopts a given device and starts bonding when needed. The two
 * maps are shared by all callers on any thread.
 */
package com.calrovia.ble.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The phone's Bluetooth adapter as the connections see it: its state, and the device objects they
 * connect to, cached per address with the time they were first handed out.
 */
@SuppressLint("MissingPermission")
public final class BluetoothConnectionManager {

	/**
	 * Created on the first getInstance call; the method is synchronized so two threads cannot each
	 * create one.
	 */
	private static BluetoothConnectionManager instance;

	/**
	 * ConcurrentHashMap rejects null keys, which is why every lookup checks the address for null
	 * first.
	 */
	private final Map<String, BluetoothDevice> cachedDevices = new ConcurrentHashMap<String, BluetoothDevice>();
	/**
	 * Keeps only the first time: refreshDevice never updates it, and registerDevice writes it only
	 * when it is absent.
	 */
	private final Map<String, Long> cacheTimes = new ConcurrentHashMap<String, Long>();

	private BluetoothConnectionManager() {
	}

	public static synchronized BluetoothConnectionManager getInstance() {
		if (instance == null) {
			instance = new BluetoothConnectionManager();
		}
		return instance;
	}

	public boolean isBluetoothSupported() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/** The adapter is switched on. */
	public boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** The adapter is on and ready for connections. */
	public boolean isBluetoothAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON;
	}

	/** The device for a valid address; null when the address is not valid or there is no adapter. */
	public BluetoothDevice getRemoteDevice(String macAddress) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// checkBluetoothAddress accepts only the upper-case colon form, so "00:11:22:aa:bb:cc"
		// returns null while "00:11:22:AA:BB:CC" is accepted.
		if (adapter == null || macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			return null;
		}
		BluetoothDevice device = cachedDevices.get(macAddress);
		if (device == null) {
			device = adapter.getRemoteDevice(macAddress);
			cachedDevices.put(macAddress, device);
			cacheTimes.put(macAddress, System.currentTimeMillis());
		}
		return device;
	}

	public BluetoothDevice getCachedDevice(String macAddress) {
		return macAddress == null ? null : cachedDevices.get(macAddress);
	}

	/** When the device was first handed out, 0 if never. */
	public long getCacheTime(String macAddress) {
		Long time = macAddress == null ? null : cacheTimes.get(macAddress);
		return time == null ? 0 : time;
	}

	/** Replaces the cached object with a fresh one from the adapter, so a new connect starts clean. */
	public void refreshDevice(BluetoothDevice device) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (device == null || adapter == null) {
			return;
		}
		// The address need not be cached already. If it was not, the new entry has no time, so
		// getCacheTime reports 0 for it.
		cachedDevices.put(device.getAddress(), adapter.getRemoteDevice(device.getAddress()));
	}

	/** Keeps the device and bonds with it when it is not bonded yet (devices that support binding). */
	public boolean registerDevice(BluetoothDevice device) {
		if (device == null) {
			return false;
		}
		cachedDevices.put(device.getAddress(), device);
		if (!cacheTimes.containsKey(device.getAddress())) {
			cacheTimes.put(device.getAddress(), System.currentTimeMillis());
		}
		// Only an unbonded device starts a bond; a device in BONDING or BONDED returns true at
		// once. A false from createBond means the bond could not be started.
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			return device.createBond();
		}
		return true;
	}
}
