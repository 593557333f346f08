/*
 * Reads SA310 finger oximeter measurements from notifications on one characteristic of one service
 * and turns each valid 16-byte packet into a VUPulseOximetry for dataListener.
 * onServicesDiscovered caches the characteristic and enables notifications, and onNotification
 * forwards matching values to parsePulseOximetryPacket. onDisconnected drops the cached
 * characteristic. Each packet's length, start and end bytes, and one of two checksums are checked
 * before any field is read.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUPulseOximetry;
import com.lormetro.vuioht.utility.Utility;

import java.util.List;
import java.util.UUID;

/**
 *
 * SA310 Finger Oximetry device gatt data processor
 *
 */
public class Sa310Processor extends GattProfileProcessor {

    private final static UUID SERVICE_UUID = UUID.fromString("0000f680-0000-1000-8000-00805f9b34fb");
    private final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000f682-0000-1000-8000-00805f9b34fb");
    /**
     * Set only by onServicesDiscovered and cleared on disconnect; if discovery does not find it,
     * notifications are not enabled.
     */
    private BluetoothGattCharacteristic characteristic;

    public Sa310Processor(String deviceId) {
        super(deviceId);
    }

    @Override
    public void onConnected() {
        Log.v("SA310Processor", "On Connected");
        connected = true;
    }

    @Override
    public void onBondResult(boolean result) {

    }

    @Override
    protected void onDisconnected() {
        Log.v("SA310Processor", "is Disconnected");
        connected = false;
        characteristic = null;
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {

        for (BluetoothGattService service : services) {
            if (service != null && service.getUuid() != null) {
                if (SERVICE_UUID.equals(service.getUuid())) {
                    //target service
                    characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                }
            }
        }

        if (characteristic == null) {
            Log.e("SA310Processor", "Required Service Not Supported");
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
        if (CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            parsePulseOximetryPacket(characteristic.getValue());
        }
    }

    /**
     * Parse Pulse Oximetry Packet of SA310
     */
    private void parsePulseOximetryPacket(byte[] packet) {
        //use two type of checksum method to verify packet
        if (packet.length != 0x10 || packet[0] != (byte) 0xFC || packet[0x0f] != (byte) 0xfe) {
            // A packet must be exactly 16 bytes, with 0xFC at byte 0 and 0xFE at byte 15.
            Log.w("SA310Processor", "packet check error");
            return;
        }
        // Byte 14 is accepted if it matches either the sum of bytes 1 to 13 or the sum of bytes 1
        // to 9, each modulo 256. The packet is dropped only when both fail.
        if (!verifyOldChecksum(packet) && !verifyNewChecksum(packet)) {
            return;
        }

        // Each date field is one unsigned byte, and the year is an offset from 2000, so byte 1 =
        // 24 gives 2024.
        int year = 2000 + (packet[1] & 0xff);
        int month = packet[2] & 0xff;
        int day = packet[3] & 0xff;
        int hour = packet[4] & 0xff;
        int minute = packet[5] & 0xff;
        int second = packet[6] & 0xff;
        int spo2 = packet[7] & 0xff;
        int pulse = packet[8] & 0xff;
        int arteryCheck = packet[9] & 0xff;
        int flag = packet[0x0a] & 0xff;

        // A reading with zero SpO2 or zero pulse is dropped before it reaches the listener.
        if (spo2 == 0 || pulse == 0) {
            return;
        }
        VUPulseOximetry oximetry = new VUPulseOximetry();
        oximetry.setSpO2(spo2);
        oximetry.setPulse(pulse);
        oximetry.setArteryCheck(arteryCheck);
        oximetry.setDate(Utility.getDate(year, month, day, hour, minute, second));

        // Byte 10 holds flag bits: bit 0 sets SpO2 low, bit 1 heart rate high and bit 2 heart rate
        // low. For example, 0x05 sets SpO2 low and heart rate low.
        if ((flag & 0x01) > 0) {
            oximetry.setSpo2Low(true);
        } else {
            oximetry.setSpo2Low(false);
        }
        if ((flag & 0x02) > 0) {
            oximetry.setHeartRateHigh(true);
        } else {
            oximetry.setHeartRateHigh(false);
        }

        if ((flag & 0x04) > 0) {
            oximetry.setHeartRateLow(true);
        } else {
            oximetry.setHeartRateLow(false);
        }

        if (dataListener != null) {
            dataListener.onDataReceived(deviceId, oximetry);
        }
    }

    /**
     * Sums bytes 1 to 13 as unsigned values and compares the low 8 bits with byte 14. A mismatch
     * is logged and returns false.
     */
    private boolean verifyOldChecksum(byte[] packet) {
        boolean correct = true;
        int sum = 0;
        for (int i = 1; i < 14; i++) {
            sum += packet[i] & 0xff;
        }
        int check = packet[14] & 0xff;
        if (sum % 256 != check) {
            correct = false;
            Log.w("SA310Processor", "old checksum error");
        }
        return correct;
    }

    /**
     * Works like verifyOldChecksum but sums only bytes 1 to 9, up to the artery check, against the
     * same byte 14.
     */
    private boolean verifyNewChecksum(byte[] packet) {
        boolean correct = true;
        int sum = 0;
        for (int i = 1; i <= 9; i++) {
            sum += packet[i] & 0xff;
        }
        int check = packet[14] & 0xff;
        if (sum % 256 != check) {
            correct = false;
            Log.w("SA310Processor", "new checksum error");
        }
        return correct;
    }

}
