/*
 * Returns the core to a just-started state with one call. Every class in CORE loses its cached
 * instance, so the next getInstance builds a new one, and the static Bluetooth state is zeroed.
 */
package com.calrovia.ble;

import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.connection.ConnectExceptionManager;
import com.calrovia.ble.core.device.DeviceManager;
import com.calrovia.ble.core.upgrade.UpgradeCentre;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.message.CallResponseBuilder;
import com.calrovia.ble.pairing.PairCentre;
import com.calrovia.ble.scan.ScanResultManager;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Test helper: the core's process singletons outlive a test (Robolectric keeps static fields), so
 * a test that uses them drops them first and each starts afresh, whatever ran before it.
 */
public final class Singletons {

	/**
	 * Each class here must declare a static field named instance. ReflectionHelpers fails on a
	 * missing field, so renaming one breaks every test's setup.
	 */
	private static final Class<?>[] CORE = { LsBleManager.class, DataReceiveManager.class, PairCentre.class, UpgradeCentre.class,
			DeviceUserInfoManager.class, BluetoothConnectionManager.class, ScanResultManager.class, CallResponseBuilder.class,
			DeviceManager.class };

	private Singletons() {
	}

	public static void reset() {
		for (Class<?> type : CORE) {
			ReflectionHelpers.setStaticField(type, "instance", null);
		}
		// Zero matches none of BluetoothAdapter's STATE_ constants, so a stale state cannot pass
		// for the one the next initialize should read.
		LsBleManager.currentBluetoothState = 0;
		// kept with its handler thread, which tests look up by name; only its devices are dropped
		Object exceptions = ReflectionHelpers.getStaticField(ConnectExceptionManager.class, "instance");
		// Null when no test has created it yet, in which case there is nothing to clear.
		if (exceptions != null) {
			((Map<?, ?>) ReflectionHelpers.getField(exceptions, "deviceHandlers")).clear();
		}
	}
}
