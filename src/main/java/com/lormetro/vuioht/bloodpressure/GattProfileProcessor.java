/*
 * Base for processors that each handle one GATT profile over a BleDeviceConnection. setConnection
 * stores the connection and registers the processor as its listener; from then on each
 * GattListener callback is passed to the matching abstract hook, such as onGattIndication to
 * onIndication. Subclasses share the connection, deviceId, the connected flag and dataListener. On
 * disconnect, release unregisters the processor and then runs onDisconnected so the subclass can
 * reset its state.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.ble.BleDeviceConnection;

import java.util.List;

public abstract class GattProfileProcessor implements BleDeviceConnection.GattListener {

    protected BleDeviceConnection connection;
    protected String deviceId;
    protected boolean connected = false;
    protected VUBleManager.OnBleDataReceivedListener dataListener;

    public GattProfileProcessor(final String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Equal, with the same hash, whenever the concrete class matches; deviceId and state are ignored.
     */
    public boolean equals(final Object o) {
        if (o instanceof GattProfileProcessor) {
            return getClass().getCanonicalName().equals(o.getClass().getCanonicalName());
        }
        return false;
    }

    public int hashCode() {
        return getClass().getCanonicalName().hashCode();
    }

    /**
     * Must be called before any callback that uses connection, since subclass hooks call it
     * directly; connection must not be null because addListener is called on it.
     */
    public void setConnection(final BleDeviceConnection connection) {
        this.connection = connection;
        connection.addListener(this);
    }

    public void setDataListener(final VUBleManager.OnBleDataReceivedListener dataListener) {
        this.dataListener = dataListener;
    }

    public abstract void onConnected();

    public abstract void onBondResult(boolean isSuccess);

    /**
     * Unregisters first, so no more callbacks arrive while onDisconnected resets the subclass
     * state; it needs setConnection to have run, since it uses connection.
     */
    public final void release() {
        connection.removeListener(this);
        onDisconnected();
    }

    protected abstract void onDisconnected();

    public abstract void onServicesDiscovered(List<BluetoothGattService> services);

    public abstract void onReadComplete(BluetoothGattCharacteristic characteristic);

    public abstract void onWriteComplete(final BluetoothGattCharacteristic characteristic);

    public abstract void onIndication(final BluetoothGattCharacteristic characteristic);

    public abstract void onNotification(BluetoothGattCharacteristic characteristic);

    /**
     * Each onGatt method below only forwards to its abstract hook, so subclasses handle events
     * through those hooks.
     */
    @Override
    public void onGattConnected() {
        onConnected();
    }

    @Override
    public void onBondStateChanged(final boolean isSuccess) {
        onBondResult(isSuccess);
    }

    @Override
    public void onGattServicesDiscovered(List<BluetoothGattService> services) {
        onServicesDiscovered(services);
    }

    /**
     * A disconnect releases this processor, so it needs a new setConnection call before it receives
     * callbacks again.
     */
    @Override
    public void onGattDisconnected() {
        release();
    }

    @Override
    public void onGattCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        onReadComplete(characteristic);
    }

    @Override
    public void onGattCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        onWriteComplete(characteristic);
    }

    @Override
    public void onGattIndication(BluetoothGattCharacteristic characteristic) {
        onIndication(characteristic);
    }

    @Override
    public void onGattNotification(BluetoothGattCharacteristic characteristic) {
        onNotification(characteristic);
    }

}
