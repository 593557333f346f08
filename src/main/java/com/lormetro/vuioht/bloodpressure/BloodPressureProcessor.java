/*
 * Decodes the traffic of a Bluetooth LE blood-pressure cuff and hands the results to the inherited
 * dataListener. onServicesDiscovered stores the characteristics it finds and subscribes to them.
 * onIndication and onNotification then route each update by UUID: standard measurements become
 * VUBloodPressure, cuff-pressure updates become VUBloodPressureIntermediateCuff, frames starting
 * with 0xA5 go to handleReturnValue, and streamed waveform chunks go to handleRawData. State is
 * shared across calls: totalRecords comes from a reply frame and ends record collection,
 * dateTimePending is cleared by a reply, and hexLog is reset at each stream start. Routing in
 * onNotification compares against the stored references, so it only works after discovery.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.VUError;
import com.lormetro.vuioht.model.device_data.VUBloodPressure;
import com.lormetro.vuioht.model.device_data.VUBloodPressureExt;
import com.lormetro.vuioht.model.device_data.VUBloodPressureIntermediateCuff;
import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SFLOAT;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT16;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;

/**
 * Blood pressure processor for X5 Market
 */
public class BloodPressureProcessor extends GattProfileProcessor {
    private final static String TAG = "X5MarketProcessor";

    private int mmHgUnit = 0;
    private int kpaUnit = 1;
    /**
     * Standard Bluetooth SIG 16-bit UUIDs in the base-UUID form, matched against discovered
     * services and characteristics.
     */
    private final static UUID bloodPressureService = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    private final static UUID bpMeasurementUuid = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    private final static UUID intermediateCuffUuid = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    private final static UUID service1210 = UUID.fromString("00001210-0000-1000-8000-00805f9b34fb");
    private final static UUID char1211 = UUID.fromString("00001211-0000-1000-8000-00805f9b34fb");
    private final static UUID char1212 = UUID.fromString("00001212-0000-1000-8000-00805f9b34fb");
    private final static UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private final static UUID batteryLevelCharacteristic = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private BluetoothGattCharacteristic bpmCharacteristic;
    private BluetoothGattCharacteristic intermediateCuffCharacteristic;
    /**
     * Holds the hex of every chunk received since the last begin marker; it is replaced at each
     * begin marker.
     */
    private StringBuilder hexLog = new StringBuilder();
    private StringBuilder rawBuffer = new StringBuilder();
    /**
     * Record count from the latest reply with command byte 0xAA; record mode finishes when
     * recordList reaches this size.
     */
    private int totalRecords = 0;
    /**
     * When true, measurements are collected into recordList instead of being delivered one by one,
     * and the mean-arterial-pressure field is read as a record index.
     */
    private boolean recordMode = false;
    private ArrayList<VUBloodPressure> recordList = new ArrayList<>();
    private final static byte[] cmdQueryRecordCount = new byte[]{(byte) 0xA5, 0x05, 0x10, 0x00, 0x00, 0x15};
    private final static byte[] cmdQueryLatestRecord = new byte[]{(byte) 0xA5, 0x05, 0x10, 0x01, 0x00, 0x16};
    private final static byte[] cmdQueryOldestRecord = new byte[]{(byte) 0xA5, 0x05, 0x10, 0x02, 0x00, 0x17};
    private final static byte[] cmdReadStatus = new byte[]{(byte) 0xA5, 0x04, 0x12, 0x00, 0x16};
    private final static byte[] cmdSetDateTime = new byte[]{(byte) 0xA5, 0x05, 0x13, 0x00, 0x00, 0x18};
    private final static byte[] cmdGetDateTime = new byte[]{(byte) 0xA5, 0x05, 0x13, 0x01, 0x00, 0x19};
    /**
     * Set only by onServicesDiscovered; notifications whose UUID matches readCharacteristic are
     * parsed as raw waveform chunks.
     */
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Holds the standard battery level characteristic; its notifications are parsed as A5-framed
     * replies, the same as writeCharacteristic.
     */
    private BluetoothGattCharacteristic commandCharacteristic;

    /**
     * When true, the next 0xA6 reply with a non-zero status is reported through
     * onSetDateTimeFinish and then this flag is cleared.
     */
    private boolean dateTimePending = false;

    public BloodPressureProcessor(String deviceId) {
        super(deviceId);
    }

    /**
     * Sets only the inherited connected flag; subscriptions wait for onServicesDiscovered.
     */
    @Override
    public void onConnected() {
        Log.v(TAG, "On Connected");
        connected = true;
    }

    @Override
    public void onBondResult(boolean success) {

    }

    /**
     * Scans every service and keeps the characteristics of the three known services, then
     * subscribes to each one it found. The measurement characteristic uses indications and the
     * others use notifications. A missing characteristic is only logged, so a device without the
     * vendor service still delivers standard measurements.
     */
    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        Log.v(TAG, "On Service Discovered");
        for (BluetoothGattService s : services) {
            if (s != null && s.getUuid() != null) {
                if (bloodPressureService.equals(s.getUuid())) {
                    bpmCharacteristic = s.getCharacteristic(bpMeasurementUuid);
                    intermediateCuffCharacteristic = s.getCharacteristic(intermediateCuffUuid);

                }
                if (service1210.equals(s.getUuid())) {
                    readCharacteristic = s.getCharacteristic(char1211);
                    writeCharacteristic = s.getCharacteristic(char1212);
                }
                if (batteryService.equals(s.getUuid())) {
                    commandCharacteristic = s.getCharacteristic(batteryLevelCharacteristic);
                }
            }
        }
        if (bpmCharacteristic != null) {
            // The cuff subscription is requested only when the measurement characteristic also
            // exists.
            if (intermediateCuffCharacteristic != null) {
                connection.enableNotification(intermediateCuffCharacteristic);
            }
            connection.enableIndication(bpmCharacteristic);
        } else {
            Log.e(TAG, "BPMCharacteristic is null");
        }

        if (readCharacteristic != null) {
            connection.enableNotification(readCharacteristic);
        } else {
            Log.e(TAG, "READCharacteristic is null");
        }
        if (writeCharacteristic != null) {
            connection.enableNotification(writeCharacteristic);
        } else {
            Log.e(TAG, "WRITECharacteristic is null");
        }
        if (commandCharacteristic != null) {
            connection.enableNotification(commandCharacteristic);
        } else {
            Log.e(TAG, "COMMANDCharacteristic is null");
        }
    }

    /**
     * Clears the two blood-pressure references so onNotification no longer routes those UUIDs
     * until the next discovery.
     */
    @Override
    protected void onDisconnected() {
        Log.v(TAG, "On Disconnected");
        bpmCharacteristic = null;
        intermediateCuffCharacteristic = null;
        connected = false;
    }

    @Override
    public void onReadComplete(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onWriteComplete(BluetoothGattCharacteristic characteristic) {

    }

    /**
     * Matches by UUID string, so this works even when the stored characteristic references are
     * null.
     */
    @Override
    public void onIndication(BluetoothGattCharacteristic c) {
        if (c.getUuid().toString().equals(bpMeasurementUuid.toString())) {
            handleBpmValue(c);
        }

    }

    /**
     * Checks run in this order and the first match wins; an update that matches none of the stored
     * characteristics is dropped.
     */
    @Override
    public void onNotification(BluetoothGattCharacteristic c) {
        UUID uuid = c.getUuid();

        if (intermediateCuffCharacteristic != null && uuid.equals(intermediateCuffCharacteristic.getUuid())) {
            handleIntermediateCuffValue(c);
        } else if (bpmCharacteristic != null && uuid.equals(bpmCharacteristic.getUuid())) {
            handleBpmValue(c);
        } else if ((writeCharacteristic != null && uuid.equals(writeCharacteristic.getUuid()))
                || (commandCharacteristic != null && uuid.equals(commandCharacteristic.getUuid()))) {
            handleReturnValue(c.getValue());
        } else if (readCharacteristic != null && uuid.equals(readCharacteristic.getUuid())) {
            handleRawData(c.getValue());
        }
    }

    // utility
    private String byteToBits(int b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; i--) {
            sb.append(bitAt(b, i));
        }
        return sb.toString();
    }

    private int bitAt(int b, int digit) {
        int d = b >> digit;
        return d & 1;
    }

    /**
     * A reply frame is 0xA5, then an order byte, a command byte and a status byte; frames shorter
     * than 5 bytes or with another first byte are ignored.
     */
    private void handleReturnValue(byte[] data) {
        if (data == null || data.length < 5) {
            return;
        }

        if (data[0] != (byte) 0xA5) {
            return;
        }

        String hex = Utility.byte2Hex(data);
        Log.v(TAG, "rtn value:" + hex);

        byte order = data[1];
        byte cmd = data[2];
        byte status = data[3];

        switch (cmd) {
            case (byte) 0xAA:
                // Masking makes the count unsigned, so a status byte of 0xC8 stores 200 rather
                // than -56.
                totalRecords = status & 0xFF;
                Log.v(TAG, hex + " total record:" + status);
                break;
            case (byte) 0xA6:
                // A zero status is delivered as an empty record list to signal that there is no
                // stored data.
                if (status == 0) {
                    Log.v(TAG, hex + " status 0, no data");
                    if (dataListener != null) {
                        dataListener.onRecordDataReceived(deviceId, new ArrayList<>(), VUBloodPressure.class);
                    }
                } else {
                    if (dateTimePending) {
                        dateTimePending = false;
                        if (status == 1) {
                            dataListener.onSetDateTimeFinish(deviceId, true);
                        } else {
                            dataListener.onSetDateTimeFinish(deviceId, false);
                        }
                    }
                    Log.v(TAG, hex + " status:" + status);
                }
                break;
            default:
                Log.e(TAG, "unknown return:" + hex);
                break;
        }
    }

    private class RawPacket {
        String hexString;
        int count;
        int pressure;
        int wave;
    }

    /**
     * Synchronized so that two concurrent chunks cannot interleave resetting hexLog with appending
     * to it. A chunk may start with the four-byte begin marker AA AA AA AA and may end with the
     * end marker FF FF FF FF; both markers are skipped and the bytes between them are decoded.
     */
    private synchronized void handleRawData(byte[] data) {
        if (dataListener == null || data == null) {
            return;
        }
        String hex = Utility.byte2Hex(data);
        boolean start = false;
        boolean end = false;
        int st = 0;
        int ed = data.length;

        if (data.length >= 4
                && data[0] == (byte) 0xAA && data[1] == (byte) 0xAA && data[2] == (byte) 0xAA && data[3] == (byte) 0xAA) {
            // begin
            start = true;
            Log.v(TAG, "!!!BEGIN!!!");
            hexLog = new StringBuilder();
            rawBuffer = new StringBuilder();
            st = 4;
        }

        hexLog.append(hex).append("\n");

        // The ed - st >= 4 guard keeps a chunk that holds only the begin marker from also being
        // read as an end marker.
        if (ed - st >= 4 && data[ed - 4] == (byte) 0xFF && data[ed - 3] == (byte) 0xFF
                && data[ed - 2] == (byte) 0xFF && data[ed - 1] == (byte) 0xFF) {
            // end
            end = true;
            Log.v(TAG, "!!!END!!!");
            ed = ed - 4;
        }

        // each 4-byte packet carries count, pressure and wave values
        for (int offset = st; offset + 4 <= ed; offset += 4) {
            byte[] dat = new byte[4];
            System.arraycopy(data, offset, dat, 0, 4);
            RawPacket pkt = parseRawPacket(dat);
            dataListener.onBloodPressureRawDataReceive(deviceId, pkt.count, pkt.pressure, pkt.wave);
        }
    }

    /**
     * Splits the 32 bits into fields by building binary strings. Example: bytes 00 08 28 32 give
     * the bits 00000000 00001000 00101000 00110010. The count is 0000000000001, which is 1. The
     * pressure is 000 plus 001010, which is 10. The wave is 00 plus 00110010, which is 50. Input
     * that is not 4 bytes long returns only the hex, with zero fields.
     */
    private RawPacket parseRawPacket(byte[] data) {
        String hex = Utility.byte2Hex(data);
        RawPacket rv = new RawPacket();
        rv.hexString = hex;
        if (data.length != 4) {
            return rv;
        }
        String hb1 = byteToBits(data[0]);
        String hb2 = byteToBits(data[1]);
        String hb3 = byteToBits(data[2]);
        String hb4 = byteToBits(data[3]);
        // 13 bits count, 9 bits pressure, 10 bits wave
        String count = hb1 + hb2.substring(0, 5);
        String pressure = hb2.substring(5, 8) + hb3.substring(0, 6);
        String wave = hb3.substring(6, 8) + hb4;
        int countValue = Integer.parseInt(count, 2);
        int pressureValue = Integer.parseInt(pressure, 2);
        int waveValue = Integer.parseInt(wave, 2);

        Log.v(TAG, "\t" + hex + " count:" + countValue + " pressure:" + pressureValue + " wave:" + waveValue);

        rv.count = countValue;
        rv.pressure = pressureValue;
        rv.wave = waveValue;
        return rv;
    }

    /**
     * Reads the standard Blood Pressure Measurement layout. A flags byte comes first, then
     * systolic, diastolic and mean arterial pressure as SFLOATs at bytes 1, 3 and 5. Optional
     * fields follow in flag order: a 7-byte timestamp, a pulse SFLOAT, a user id byte and a 16-bit
     * status. With flags 0x06, the timestamp takes bytes 7 to 13 and the pulse takes bytes 14 and
     * 15.
     */
    private void handleBpmValue(BluetoothGattCharacteristic c) {
        Log.v(TAG, "receive BPM Value");

        if (dataListener == null) {
            Log.e(TAG, "callback is null");
            return;
        }

        VUBloodPressure bloodPressure = new VUBloodPressure();

        int offset = 0;
        int flag = c.getIntValue(FORMAT_UINT8, offset++);
        int unit = flag & (0x01);
        boolean timestampPresent = (flag & 0x02) > 0;
        boolean pulseRatePresent = (flag & 0x04) > 0;
        boolean userIdPresent = (flag & 0x08) > 0;
        boolean measurementStatusPresent = (flag & 0x10) > 0;

        float dia = 0, sys = 0, meanArterialPressure = 0, pulse = 0;
        sys = c.getFloatValue(FORMAT_SFLOAT, offset);
        dia = c.getFloatValue(FORMAT_SFLOAT, offset + 2);
        meanArterialPressure = c.getFloatValue(FORMAT_SFLOAT, offset + 4);

        offset += 6;

        // Flag bit 0 set means kPa; the values are converted to mmHg (1 kPa is about 7.5006 mmHg),
        // so 16.0 kPa becomes about 120 mmHg. The mean arterial pressure is not converted.
        if (unit == kpaUnit) {
            sys *= 7.5006f;
            dia *= 7.5006f;
        }

        if (recordMode) {
            bloodPressure.setIndex((int) meanArterialPressure);
        } else {
            // Outside record mode, a result with zero systolic and zero diastolic carries an error
            // code in the mean-arterial-pressure field. It is reported as an error and no
            // measurement is delivered.
            if (sys == 0 && dia == 0) {
                // error!
                VUError error = buildError(meanArterialPressure);
                dataListener.onErrorReceived(deviceId, VUBloodPressure.class, error);
                return;
            }
        }

        // Casting truncates, so 119.9 becomes 119.
        bloodPressure.setSystolic((int) sys);
        bloodPressure.setDiastolic((int) dia);

        if (timestampPresent) {
            int year = c.getIntValue(FORMAT_UINT16, offset);
            int month = c.getIntValue(FORMAT_UINT8, offset + 2);
            int day = c.getIntValue(FORMAT_UINT8, offset + 3);
            int hour = c.getIntValue(FORMAT_UINT8, offset + 4);
            int minute = c.getIntValue(FORMAT_UINT8, offset + 5);
            int second = c.getIntValue(FORMAT_UINT8, offset + 6);
            offset += 7;
            bloodPressure.setDate(Utility.getDate(year, month, day, hour, minute, second));
        } else {
            // Without a device timestamp, the time of receipt is used.
            bloodPressure.setDate(new Date());
        }

        if (pulseRatePresent) {
            pulse = c.getFloatValue(FORMAT_SFLOAT, offset);
            offset += 2;

            bloodPressure.setPulse((int) (pulse));
        }

        if (userIdPresent) {
            int userId = c.getIntValue(FORMAT_UINT8, offset);
            offset++;

            bloodPressure.setUserId(userId);
        }

        if (measurementStatusPresent) {
            int measurementStatus = c.getIntValue(FORMAT_UINT16, offset);
            Log.v("X5MarketProcessor", "status:" + measurementStatus);

            boolean bodyMovement = (measurementStatus & 0x01) > 0;
            boolean cuffFit = (measurementStatus & 0x02) > 0;
            boolean irregularPulse = (measurementStatus & 0x04) > 0;
            boolean isImproperMeasurementPos = (measurementStatus & 0x80) > 0;
            boolean afDetected = (measurementStatus & 0x100) > 0;

            if (bodyMovement) {
                bloodPressure.setBodyMovement(true);
            } else {
                bloodPressure.setBodyMovement(false);
            }

            if (cuffFit) {
                bloodPressure.setCuffFit(true);
            } else {
                bloodPressure.setCuffFit(false);
            }

            if (irregularPulse) {
                // irregular pulse sets both ARR and IHB
                bloodPressure.setARR(VUBloodPressureExt.TRUE);
                bloodPressure.setIHB(VUBloodPressureExt.TRUE);
            } else {
                bloodPressure.setARR(VUBloodPressureExt.FALSE);
                bloodPressure.setIHB(VUBloodPressureExt.FALSE);
            }

            if (isImproperMeasurementPos) {
                bloodPressure.setPC(VUBloodPressureExt.TRUE);
            } else {
                bloodPressure.setPC(VUBloodPressureExt.FALSE);
            }

            if (afDetected) {
                bloodPressure.setAFib(VUBloodPressureExt.TRUE);
            } else {
                bloodPressure.setAFib(VUBloodPressureExt.FALSE);
            }

            // Status bit 0x200 only marks a rate problem; the pulse value picks which one. For
            // example, 110 sets tachycardia, 50 sets bradycardia and 70 sets neither.
            if ((measurementStatus & 0x200) > 0) {
                if (bloodPressure.getPulse() > 100) {
                    bloodPressure.setTachycardia(VUBloodPressureExt.TRUE);
                    bloodPressure.setBradycardia(VUBloodPressureExt.FALSE);
                } else if (bloodPressure.getPulse() <= 55) {
                    bloodPressure.setTachycardia(VUBloodPressureExt.FALSE);
                    bloodPressure.setBradycardia(VUBloodPressureExt.TRUE);
                } else {
                    bloodPressure.setTachycardia(VUBloodPressureExt.FALSE);
                    bloodPressure.setBradycardia(VUBloodPressureExt.FALSE);
                }
            } else {
                // no tachycardia & bradycardia
                bloodPressure.setTachycardia(VUBloodPressureExt.FALSE);
                bloodPressure.setBradycardia(VUBloodPressureExt.FALSE);
            }
        }
        Log.v(TAG, "receive BPM Value " + sys + " " + dia + " " + pulse);

        // In record mode, progress is reported after each record, and the whole list is delivered
        // once its size equals totalRecords, which also ends record mode.
        if (!recordMode) {
            dataListener.onDataReceived(deviceId, bloodPressure);
        } else {
            recordList.add(bloodPressure);
            dataListener.onProgressUpdate(deviceId, totalRecords, recordList.size());
            if (recordList.size() == totalRecords) {
                recordMode = false;
                dataListener.onRecordDataReceived(deviceId, recordList, VUBloodPressure.class);
            }
        }
    }

    /**
     * Uses the same layout as a measurement. The cuff pressure is the first SFLOAT, and skipping 6
     * bytes passes the two SFLOAT slots after it, so any timestamp starts at byte 7. Unlike a
     * measurement, it is not dropped when dataListener is null until the last step.
     */
    private void handleIntermediateCuffValue(BluetoothGattCharacteristic c) {
        VUBloodPressureIntermediateCuff intermediateCuff = new VUBloodPressureIntermediateCuff();

        int offset = 0;
        int flag = c.getIntValue(FORMAT_UINT8, offset++);
        int unit = flag & (0x01);
        boolean timestampPresent = (flag & 0x02) > 0;

        float cuff = 0;
        cuff = c.getFloatValue(FORMAT_SFLOAT, offset);
        offset += 6;

        if (unit == kpaUnit) {
            cuff *= 7.5006f;
        }

        intermediateCuff.setIntermediateCuff((int) cuff);

        if (timestampPresent) {
            int year = c.getIntValue(FORMAT_UINT16, offset);
            int month = c.getIntValue(FORMAT_UINT8, offset + 2);
            int day = c.getIntValue(FORMAT_UINT8, offset + 3);
            int hour = c.getIntValue(FORMAT_UINT8, offset + 4);
            int minute = c.getIntValue(FORMAT_UINT8, offset + 5);
            int second = c.getIntValue(FORMAT_UINT8, offset + 6);
            offset += 7;
            intermediateCuff.setDate(Utility.getDate(year, month, day, hour, minute, second));
        } else {
            intermediateCuff.setDate(new Date());
        }

        if (dataListener != null) {
            dataListener.onDataReceived(deviceId, intermediateCuff);
        }
    }

    /**
     * Maps the device error code carried in the mean-arterial-pressure field to a message. The
     * float is compared exactly, so a code such as 225.0 matches, and any other value gives
     * "Unknown error".
     */
    private VUError buildError(float code) {
        VUError error = new VUError();
        error.setCode((int) code);
        if (code == 238) {
            error.setMsg("Measurement error");
        } else if (code == 225) {
            error.setMsg("Air circuit abnormality");
        } else if (code == 226) {
            error.setMsg("Pressure exceeding 300mmHg");
        } else if (code == 227) {
            error.setMsg("Data error");
        } else if (code == 228) {
            error.setMsg("Exceeding measurement range");
        } else {
            error.setMsg("Unknown error");
        }
        return error;
    }


}
