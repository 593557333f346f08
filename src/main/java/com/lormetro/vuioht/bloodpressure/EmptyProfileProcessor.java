/*
 * Takes part in a connection's callbacks without acting on any of them: every hook is empty, so
 * attaching it enables, reads and writes nothing. Since equality goes by class, all instances
 * compare equal and share one hash code.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;

public class EmptyProfileProcessor extends GattProfileProcessor {

    public EmptyProfileProcessor(final String deviceId) {
        super(deviceId);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onBondResult(boolean bondSuccess) {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onReadComplete(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onWriteComplete(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onIndication(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onNotification(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onServicesDiscovered(List list) {

    }
}
