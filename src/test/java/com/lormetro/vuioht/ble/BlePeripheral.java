package com.lormetro.vuioht.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a plain BLE peripheral stand-in. It offers its services through Robolectric's
 * Bluetooth shadows, which answer reads, writes and descriptor writes at once, and it sends the
 * notifications and indications a test gives.
 */
public class BlePeripheral {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final BluetoothGattService[] services;
    private BluetoothGatt gatt;

    public BlePeripheral(String address, BluetoothGattService... services) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.services = services;
    }

    /** A primary service; characteristics come as pairs of UUID text and properties. */
    public static BluetoothGattService service(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                    UUID.fromString((String) characteristics[i]), (Integer) characteristics[i + 1], 0);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Takes the connection the code under test opened: link up, then its services discovered. */
    public void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The peripheral drops the link. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public BluetoothGattCharacteristic characteristic(String uuid) {
        UUID id = UUID.fromString(uuid);
        for (BluetoothGattService service : services) {
            if (service.getCharacteristic(id) != null) {
                return service.getCharacteristic(id);
            }
        }
        throw new IllegalArgumentException(uuid);
    }

    /** The peripheral changes a value; it reaches the client as the CCCD asked (notify or indicate). */
    public void send(String uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public byte[] lastWritten() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }
}
