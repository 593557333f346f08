/*
 * Collects blood pressure readings from a GATT connection. onServicesDiscovered finds the
 * measurement and intermediate cuff characteristics in the service matching
 * bloodPressureServiceUuid, then enables notifications on the cuff characteristic and indications
 * on the measurement one, using the connection that setConnection must already have stored.
 * Indications of the measurement are decoded by handleBpMeasurement into a VUBloodPressure, and
 * notifications of the cuff by handleIntermediateCuff into a VUBloodPressureIntermediateCuff; both
 * go to dataListener together with deviceId. Both decoders walk the value with a running byte
 * offset whose optional fields are chosen by a leading flags byte. onConnected and onDisconnected
 * only keep the inherited connected flag up to date.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUBloodPressure;
import com.lormetro.vuioht.model.device_data.VUBloodPressureExt;
import com.lormetro.vuioht.model.device_data.VUBloodPressureIntermediateCuff;
import com.lormetro.vuioht.utility.Utility;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BloodPressureProfileProcessor extends GattProfileProcessor {

    private static final UUID bloodPressureServiceUuid = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    private static final UUID bpMeasurementUuid = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    private static final UUID intermediateCuffUuid = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic bpMeasurementCharacteristic;
    private BluetoothGattCharacteristic intermediateCuffCharacteristic;
    /**
     * The unit bit of the flags byte is compared with kpaUnitFlag; a value of 1 means the
     * pressures arrive in kPa.
     */
    private int mmHgUnitFlag = 0, kpaUnitFlag = 1;


    public BloodPressureProfileProcessor(final String deviceId) {
        super(deviceId);
    }

    @Override
    public void onConnected() {
        Log.v("BloodPressureProcessor", "On Connected");
        connected = true;
    }

    @Override
    public void onBondResult(boolean bondSuccess) {

    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        Log.v("BloodPressureProcessor", "On Service Discovered");
        for (final BluetoothGattService service : services) {
            if (service == null) continue;
            if (service.getUuid() == null) continue;
            // If more than one service matches, the characteristics of the last one are kept.
            if (bloodPressureServiceUuid.equals(service.getUuid())) {
                bpMeasurementCharacteristic = service.getCharacteristic(bpMeasurementUuid);
                intermediateCuffCharacteristic = service.getCharacteristic(intermediateCuffUuid);
            }
        }
        // The measurement characteristic is required and the cuff one optional; without the former
        // nothing is enabled and only an error is logged.
        if (bpMeasurementCharacteristic != null) {
            if (intermediateCuffCharacteristic != null)
                connection.enableNotification(intermediateCuffCharacteristic);
            connection.enableIndication(bpMeasurementCharacteristic);
        } else {
            Log.e("BloodPressureProcessor", "BPMCharacteristic is null");
        }
    }

    @Override
    public void onDisconnected() {
        Log.v("BloodPressureProcessor", "On Disconnected");
        connected = false;
    }

    @Override
    public void onReadComplete(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onWriteComplete(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onIndication(BluetoothGattCharacteristic characteristic) {
        // Expects onServicesDiscovered to have found the measurement characteristic before the
        // first indication arrives.
        if (characteristic.getUuid().equals(bpMeasurementCharacteristic.getUuid()))
            handleBpMeasurement(characteristic);
    }

    @Override
    public void onNotification(BluetoothGattCharacteristic characteristic) {
        // A device without the intermediate cuff characteristic can still notify for another
        // processor of the same connection.
        if (intermediateCuffCharacteristic != null
                && characteristic.getUuid().equals(intermediateCuffCharacteristic.getUuid()))
            handleIntermediateCuff(characteristic);
    }

    private void handleBpMeasurement(final BluetoothGattCharacteristic characteristic) {
        VUBloodPressure bpData = new VUBloodPressure();
        int offset = 0;
        // The post-increment reads the flags at offset 0 and leaves offset at 1. Bits used: 0x1
        // unit, 0x2 timestamp, 0x4 pulse, 0x8 user id, 0x10 status; flags 0x06, for example, mean
        // mmHg with timestamp and pulse.
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        final int unit = flags & 0x1; // 0 - mmHg, 1 - kPa
        final boolean timeStampPresent = (flags & 0x2) > 0;
        final boolean pulseRatePresent = (flags & 0x4) > 0;
        final boolean userIdPresent = (flags & 0x8) > 0;
        final boolean statusPresent = (flags & 0x10) > 0;

        float systolic = 0;
        float diastolic = 0;
        float meanArterialPressure = 0;
        float pulseRate = 0;
        final int userId;

        // Systolic, diastolic and mean arterial pressure are three 2-byte SFLOATs at offsets 1, 3
        // and 5, after which offset is 7. With every optional field present, the timestamp takes
        // bytes 7 to 13, pulse 14 to 15, user id 16 and status 17 to 18.
        systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset + 2);
        meanArterialPressure = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset + 4);
        offset += 6;
        // Converts kPa to mmHg: 16.0 kPa times 7.5006 is about 120.01, later stored as 120.
        final float kPaUnitSize = 7.5006F;
        if (unit == kpaUnitFlag) {
            systolic *= kPaUnitSize;
            diastolic *= kPaUnitSize;
            meanArterialPressure *= kPaUnitSize;
        }
        // The timestamp is a 16-bit year followed by one byte each for month, day, hours, minutes
        // and seconds, 7 bytes in all; without it the reading is dated when it is received.
        if (timeStampPresent) {

            final int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            final int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
            final int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3);
            final int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4);
            final int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5);
            final int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6);
            offset += 7;
            bpData.setDate(Utility.getDate(year, month, day, hours, minutes, seconds));
        } else {
            bpData.setDate(new Date());
        }
        // Pulse stays 0 when absent, so a stored pulse of 0 means none was sent.
        if (pulseRatePresent) {
            pulseRate = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            offset += 2;
        }
        // userId is final, so both branches must assign it; 0 stands for no user id.
        if (userIdPresent) {
            userId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
        } else {
            userId = 0;
        }
        // Only bit 0x4 of the 16-bit status is read, and it sets ARR and IHB to the same value;
        // when status is absent only ARR is set to NONE and IHB keeps whatever VUBloodPressure
        // starts with.
        if (statusPresent) {
            final int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            final boolean arrPresent = (status & 0x4) > 0;
            if (arrPresent) {
                bpData.setARR(VUBloodPressureExt.TRUE);
                bpData.setIHB(VUBloodPressureExt.TRUE);
            } else {
                bpData.setARR(VUBloodPressureExt.FALSE);
                bpData.setIHB(VUBloodPressureExt.FALSE);
            }
            offset += 2;
        } else
            bpData.setARR(VUBloodPressureExt.NONE);



        // The casts truncate, so 119.9 is stored as 119.
        bpData.setSystolic((int) systolic);
        bpData.setDiastolic((int) diastolic);
        bpData.setPulse((int) pulseRate);
        bpData.setUserId(userId);

        // AFib and PC are never read from this characteristic, so they are always NONE.
        bpData.setAFib(VUBloodPressureExt.NONE);
        bpData.setPC(VUBloodPressureExt.NONE);

        if (dataListener != null)
            dataListener.onDataReceived(deviceId, bpData);
    }

    /**
     * Builds a VUBloodPressureIntermediateCuff from the flags, the first pressure value and the
     * optional timestamp; pulse, user id and status are not read.
     */
    private void handleIntermediateCuff(final BluetoothGattCharacteristic characteristic) {
        VUBloodPressureIntermediateCuff data = new VUBloodPressureIntermediateCuff();
        int offset = 0;
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);
        final int unit = flags & 0x1; // 0 - mmHg, 1 - kPa
        final boolean timeStampPresent = (flags & 0x2) > 0;
        float intermediateCuff;

        // Only the SFLOAT at offset 1 is read; adding 6 skips it and the two 2-byte fields after
        // it, so the timestamp starts at offset 7 as in handleBpMeasurement.
        intermediateCuff = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        offset += 6;
        final float kPaUnitSize = 7.5006F;
        if (unit == kpaUnitFlag) {
            intermediateCuff *= kPaUnitSize;
        }
        if (timeStampPresent) {

            final int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            final int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
            final int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3);
            final int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4);
            final int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5);
            final int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6);
            offset += 7;
            data.setDate(Utility.getDate(year, month, day, hours, minutes, seconds));
        } else {
            data.setDate(new Date());
        }
        data.setIntermediateCuff((int) intermediateCuff);

        if (dataListener != null)
            dataListener.onDataReceived(deviceId, data);
    }

}
