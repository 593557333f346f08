/*
 * Reads pulse oximetry in the older SN210 format. Notifications on one characteristic are parsed
 * as 6-byte frames holding SpO2 and pulse, and each frame with valid framing and checksum goes to
 * dataListener as a VUPulseOximetry stamped with the phone's current time. onServicesDiscovered
 * caches the characteristic and enables notifications; onDisconnected drops it.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUPulseOximetry;
import com.lormetro.vuioht.utility.Utility;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * SN210 old Firmware device gatt data processor
 */
public class Sn210OldProcessor extends GattProfileProcessor {

    private final static UUID SERVICE_UUID = UUID.fromString("6e40f680-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID CHARACTERISTIC_UUID = UUID.fromString("6e40f682-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Set during service discovery and cleared on disconnect; if it is missing, notifications are
     * not enabled.
     */
    private BluetoothGattCharacteristic characteristic;

    public Sn210OldProcessor(String deviceId) {
        super(deviceId);
    }

    @Override
    public void onConnected() {
        Log.v("SN210OldProcessor", "On Connected");
        connected = true;
    }

    @Override
    public void onBondResult(boolean result) {

    }

    @Override
    protected void onDisconnected() {
        Log.v("SN210OldProcessor", "is Disconnected");
        connected = false;
        characteristic = null;
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {

        for (BluetoothGattService service : services) {
            if (service != null && service.getUuid() != null) {
                if (SERVICE_UUID.equals(service.getUuid())) {
                    // target service
                    characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                }
            }
        }
        if (characteristic == null) {
            Log.e("SN210OldProcessor", "Required Service Not Supported");
            return;
        }
        connection.enableNotification(characteristic);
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
        if (characteristic.getUuid().equals(CHARACTERISTIC_UUID)) {
            parseOximetryPacket(characteristic.getValue());
        }
    }

    /**
     * Parse Send the Pulse Oximetry data to the DataReceived Listener
     */
    private void parseOximetryPacket(byte[] packet) {
        Log.v("VMManager", Utility.byte2Hex(packet));
        // Packets of any other length are ignored silently, as are 6-byte packets that lack 0xFB
        // at byte 0 and 0xFE at byte 5.
        if (packet.length != 6) {
            return;
        }
        if (packet[0] == (byte) 0xFB && packet[5] == (byte) 0xfe) {
            //calculate checksum
            byte checksum = 0;
            // The sum is held in a byte, so it wraps modulo 256 and can be compared with byte 4
            // directly. Bytes 98, 72 and 100 sum to 270, which wraps to 14.
            for (int i = 1; i < 4; i++) {
                checksum += packet[i];
            }
            if (checksum != packet[4]) {
                Log.e("SN210OldProcessor", "checksum error");
                return;
            }

            // Zero SpO2 or pulse values are not filtered here and no duplicate check is made, so
            // each valid frame is delivered.
            VUPulseOximetry oximetry = new VUPulseOximetry();
            oximetry.setSpO2(packet[1] & 0xff);
            oximetry.setPulse(packet[2] & 0xff);
            // The frame has no timestamp, so the reading is dated when it is parsed.
            oximetry.setDate(new Date());
            if (dataListener != null) {
                dataListener.onDataReceived(deviceId, oximetry);
            }
        }
    }
}
