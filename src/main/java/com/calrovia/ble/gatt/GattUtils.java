/*
 * Static helpers over the platform's GATT types: a search for a characteristic across a list of
 * services, and bit tests on a characteristic's property mask.
 */
package com.calrovia.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Lookups and property tests on GATT characteristics.
 */
public final class GattUtils {

	private GattUtils() {
	}

	/** The first characteristic with this UUID in any of the services, or null. */
	public static BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattService> services, UUID characteristicUuid) {
		if (services == null || characteristicUuid == null) {
			return null;
		}
		// Services are searched in list order, so when several expose the UUID the earliest one
		// wins; an empty list gives null.
		for (BluetoothGattService service : services) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
			if (characteristic != null) {
				return characteristic;
			}
		}
		return null;
	}

	public static boolean isReadable(BluetoothGattCharacteristic characteristic) {
		return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
	}

	public static boolean isWritable(BluetoothGattCharacteristic characteristic) {
		// Either write kind counts, so a characteristic that offers only write-without-response is
		// still writable.
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
	}

	public static boolean isNotifiable(BluetoothGattCharacteristic characteristic) {
		// Notify or indicate both count; ConnectionController's descriptor write picks indicate
		// whenever that bit is set.
		return (characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0;
	}
}
