/*
 * Declares the extra hooks a GATT callback takes: attachGatt binds it to a gatt and address,
 * handleAddress sets the address, and handleMessage takes log text.
 */
package com.calrovia.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

/**
 * A BluetoothGattCallback that is told which gatt object and device address it serves, and takes
 * plain log messages for its owner.
 */
public abstract class GattOperation extends BluetoothGattCallback {

	public abstract void attachGatt(BluetoothGatt gatt, String mac);

	public abstract void handleAddress(String mac);

	public abstract void handleMessage(String message);
}
