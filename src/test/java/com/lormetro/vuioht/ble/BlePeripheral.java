/*
 * Stands in for a peripheral on top of Robolectric's GATT shadow. After the code under test opens
 * a GATT, acceptConnection wraps the shadow's callback in Answers, registers the services and
 * connects. From then on, every callback the shadow raises and every value send pushes is
 * re-posted to the main looper, so the client sees it only after its own call returns. written and
 * failing are shared with Answers, and each public call idles the looper so answers have run when
 * it returns. acceptConnection must come before disconnect, send, isConnected or lastWritten,
 * which all use the gatt it picks.
 */
package com.lormetro.vuioht.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a plain BLE peripheral stand-in. It offers its services through Robolectric's
 * Bluetooth shadows and sends the notifications and indications a test gives. As a device does,
 * it answers after the call that asked has returned: each answer of the shadows is posted to the
 * main looper, which the helper's calls let run. As on a phone, a client that closed its GATT gets
 * no more answers.
 */
public class BlePeripheral {

    /**
     * The Client Characteristic Configuration descriptor, which a client writes to turn
     * notifications or indications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every value the client wrote to a characteristic, in order. */
    public final List<byte[]> written = new ArrayList<byte[]>();
    private final BluetoothGattService[] services;
    /**
     * UUIDs of characteristics whose read, write and descriptor-write answers Answers turns into
     * GATT_FAILURE.
     */
    private final Set<UUID> failing = new HashSet<>();
    /**
     * The client's GATT, chosen by acceptConnection and null until then.
     */
    private BluetoothGatt gatt;

    public BlePeripheral(String address, BluetoothGattService... services) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.services = services;
    }

    /** A primary service; characteristics come as pairs of UUID text and properties. */
    public static BluetoothGattService service(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // characteristics must hold pairs: UUID text, then an Integer of properties.
        for (int i = 0; i < characteristics.length; i += 2) {
            // Permissions are 0; each characteristic gets a writable CCCD so the client can enable
            // notifications on any of them.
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
        // The most recent GATT is taken, so after a reconnect the new link is answered, not the
        // old one.
        gatt = gatts.get(gatts.size() - 1);
        // The callback is replaced before notifyConnection, so even the connection event goes
        // through the deferred posting.
        shadowOf(gatt).setGattCallback(new Answers(shadowOf(gatt).getGattCallback(), written, failing));
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                // Lets the shadow accept the client's notification setup for every characteristic.
                shadowOf(gatt).allowCharacteristicNotification(c);
            }
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Runs the posted connection event and whatever the client queues after it, such as
        // service discovery, so the link is ready on return.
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
                // The first service holding the UUID wins.
                return service.getCharacteristic(id);
            }
        }
        // An unknown UUID is a mistake in the test, so it fails loudly.
        throw new IllegalArgumentException(uuid);
    }

    /** The peripheral changes a value; it reaches the client as the CCCD asked (notify or indicate). */
    public void send(String uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is cut to its low byte, so 0xFE and -2 give the same byte.
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic c = characteristic(uuid);
        c.setValue(value);
        // Goes through the shadow's callback, which is the Answers wrapper once acceptConnection
        // has run, so the value is posted instead of delivered at once.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the client holds the link up. */
    public boolean isConnected() {
        return shadowOf(gatt).isConnected();
    }

    /** From now on, reads and writes of this characteristic and its CCCD are answered with a failure. */
    public void fail(String uuid) {
        // Checked when each answer runs, so it also covers answers that are already posted but
        // have not run yet.
        failing.add(UUID.fromString(uuid));
    }

    public byte[] lastWritten() {
        // Read from the shadow's record, not from written.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Hands each answer on to the client's callback later, on the main looper, with the value it had. */
    private static class Answers extends BluetoothGattCallback {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final BluetoothGattCallback client;
        private final List<byte[]> written;
        private final Set<UUID> failing;

        Answers(BluetoothGattCallback client, List<byte[]> written, Set<UUID> failing) {
            this.client = client;
            this.written = written;
            this.failing = failing;
        }

        /**
         * The closed check happens when the answer runs, not when it is posted, so a close in
         * between drops the answer.
         */
        private void post(BluetoothGatt gatt, Runnable answer) {
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    answer.run();
                }
            });
        }

        private int status(BluetoothGattCharacteristic c, int status) {
            // Only the status changes; the call and its value still reach the client.
            return failing.contains(c.getUuid()) ? BluetoothGatt.GATT_FAILURE : status;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(gatt, () -> client.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(gatt, () -> client.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            post(gatt, () -> {
                // The value is set again when the answer runs, because the shared characteristic
                // may hold another value by then.
                c.setValue(value);
                client.onCharacteristicRead(gatt, c, value, status(c, status));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Recorded at once rather than when the answer runs, so written has the value even if
            // the client closes first.
            written.add(c.getValue());
            post(gatt, () -> client.onCharacteristicWrite(gatt, c, status(c, status)));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Taken now, because a later send sets a new value on the same characteristic object
            // before this answer may run.
            byte[] value = c.getValue();
            post(gatt, () -> {
                c.setValue(value);
                client.onCharacteristicChanged(gatt, c, value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            // Fails when the descriptor's characteristic is in failing, so fail also covers
            // turning notifications on.
            post(gatt, () -> client.onDescriptorWrite(gatt, d, status(d.getCharacteristic(), status)));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            post(gatt, () -> client.onMtuChanged(gatt, mtu, status));
        }
    }
}
