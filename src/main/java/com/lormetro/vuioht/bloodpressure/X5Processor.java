/*
 * Drives a blood pressure monitor over Bluetooth LE as a GattProfileProcessor. On service
 * discovery it caches characteristics of the standard blood pressure and battery services plus a
 * separate record service, then subscribes to them. Public methods build command frames and write
 * them to the record write characteristic. Replies come back as notifications, which
 * onNotification routes by characteristic UUID to handleResponse, handleRawData,
 * handleIntermediateCuff or handleBpmMeasurement. The fields readingRecords, recordCount and
 * records are shared by the command methods, handleResponse and handleBpmMeasurement: while
 * readingRecords is set, decoded measurements are collected until the expected count is reached
 * and then delivered as one list, otherwise each goes to dataListener at once.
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Field state belongs to the current connection; onDisconnected resets only the two blood pressure
 * characteristics and the connected flag, so the other cached fields keep their values.
 */
public class X5Processor extends GattProfileProcessor {

    /**
     * Possible values of bit 0 of the flags byte: 0 means pressures are in mmHg, 1 means kPa;
     * handleIntermediateCuff compares against kpaUnitFlag.
     */
    private int mmHgUnitFlag = 0;
    private int kpaUnitFlag = 1;


    //for X5
    private static final UUID BLOOD_PRESSURE_SERVICE_UUID = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    private static final UUID BLOOD_PRESSURE_MEASUREMENT_UUID = UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");
    private static final UUID INTERMEDIATE_CUFF_UUID = UUID.fromString("00002A36-0000-1000-8000-00805f9b34fb");
    /**
     * Record service: command frames are written to its write characteristic and replies come back
     * as notifications on it, while the read characteristic streams raw pressure samples to
     * handleRawData.
     */
    private static final UUID RECORD_SERVICE_UUID = UUID.fromString("00001210-0000-1000-8000-00805f9b34fb");
    private static final UUID RECORD_READ_UUID = UUID.fromString("00001211-0000-1000-8000-00805f9b34fb");
    private static final UUID RECORD_WRITE_UUID = UUID.fromString("00001212-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");


    /**
     * Cached by onServicesDiscovered; null means the characteristic was not found, and each use in
     * this class checks for null before touching it.
     */
    private BluetoothGattCharacteristic bpmMeasurementCharacteristic;
    private BluetoothGattCharacteristic intermediateCuffCharacteristic;
    /**
     * Hex text of each raw data packet, one line per packet, replaced with a new builder whenever
     * handleRawData sees a start marker.
     */
    private StringBuilder rawLog = new StringBuilder();

    private StringBuilder rawDataBuffer = new StringBuilder();

    /**
     * Number of measurements expected while readingRecords is true; handleBpmMeasurement ends
     * collection when records.size() equals it. requestRecordCount sets it to 1 until the device's
     * 0xAA count reply replaces it.
     */
    private int recordCount = 0;
    /**
     * When true, incoming measurements are queued in records instead of being delivered one by
     * one, and their mean arterial pressure field is stored as a record index rather than read as
     * an error code.
     */
    private boolean readingRecords = false;
    private ArrayList<VUBloodPressure> records = new ArrayList<>();

    /**
     * Fixed command frames written unchanged by sendCommand; each start...Measurement and
     * fetchRecords method sends one of them.
     */
    private static final byte[] measureCommandMode0 = new byte[]{
            (byte) 0xa5, (byte) 0x05, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x15
    };

    private static final byte[] measureCommandMode1 = new byte[]{
            (byte) 0xa5, (byte) 0x05, (byte) 0x10, (byte) 0x01, (byte) 0x00, (byte) 0x16
    };

    private static final byte[] measureCommandMode2 = new byte[]{
            (byte) 0xa5, (byte) 0x05, (byte) 0x10, (byte) 0x02, (byte) 0x00, (byte) 0x17
    };

    private static final byte[] requestRecordCountCommand = new byte[]{
            (byte) 0xa5, (byte) 0x04, (byte) 0x12, (byte) 0x00, (byte) 0x16
    };

    private static final byte[] fetchRecordsPage0Command = new byte[]{
            (byte) 0xa5, (byte) 0x05, (byte) 0x13, (byte) 0x00, (byte) 0x00, (byte) 0x18
    };

    private static final byte[] fetchRecordsPage1Command = new byte[]{
            (byte) 0xa5, (byte) 0x05, (byte) 0x13, (byte) 0x01, (byte) 0x00, (byte) 0x19
    };



    /**
     * Record service and battery characteristics, found by onServicesDiscovered and null-checked
     * before each use.
     */
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;

    /**
     * Set by setDateTime so the next 0xA6 reply with a nonzero status is reported through
     * onSetDateTimeFinish; cleared once reported.
     */
    private boolean setDateTimePending = false;

    public X5Processor(String deviceId) {
        super(deviceId);
    }

    @Override
    public void onConnected() {
        // Only the connected flag changes here; characteristics are unknown until
        // onServicesDiscovered runs.
        Log.v("X5Processor", "On Connected");
        this.connected = true;
    }

    @Override
    public void onBondResult(boolean bondResult) {

    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        Log.v("X5Processor", "On Service Discovered");
        // Services are matched by UUID; a characteristic absent from its service leaves the field
        // null, which the checks below log.
        for (BluetoothGattService service : services) {
            if (service != null && service.getUuid() != null) {

                if (BLOOD_PRESSURE_SERVICE_UUID.equals(service.getUuid())) {
                    this.bpmMeasurementCharacteristic = service.getCharacteristic(BLOOD_PRESSURE_MEASUREMENT_UUID);
                    this.intermediateCuffCharacteristic = service.getCharacteristic(INTERMEDIATE_CUFF_UUID);
                }
                if (RECORD_SERVICE_UUID.equals(service.getUuid())) {
                    this.readCharacteristic = service.getCharacteristic(RECORD_READ_UUID);
                    this.writeCharacteristic = service.getCharacteristic(RECORD_WRITE_UUID);
                }
                if (BATTERY_SERVICE_UUID.equals(service.getUuid())) {
                    this.batteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL_UUID);
                }
            }
        }

        // The cuff characteristic is subscribed only when the measurement characteristic exists;
        // the measurement uses indications, every other characteristic uses notifications.
        if (bpmMeasurementCharacteristic != null) {
            if (intermediateCuffCharacteristic != null) {
                connection.enableNotification(intermediateCuffCharacteristic);
            }
            connection.enableIndication(bpmMeasurementCharacteristic);
        } else {
            Log.e("X5Processor", "BPMCharacteristic is null");
        }

        if (readCharacteristic != null) {
            connection.enableNotification(readCharacteristic);
        } else {
            Log.e("X5Processor", "READCharacteristic is null");
        }

        if (writeCharacteristic != null) {
            // The write characteristic is subscribed because command replies arrive on it and are
            // routed to handleResponse.
            connection.enableNotification(writeCharacteristic);
        } else {
            Log.e("X5Processor", "WRITECharacteristic is null");
        }

        if (batteryCharacteristic != null) {
            connection.enableNotification(batteryCharacteristic);
        } else {
            Log.e("X5Processor", "COMMANDCharacteristic is null");
        }

    }

    @Override
    protected void onDisconnected() {
        Log.v("X5Processor", "On Disconnected");
        // With these set to null, onNotification no longer routes cuff or measurement values.
        bpmMeasurementCharacteristic = null;
        intermediateCuffCharacteristic = null;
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
        // The UUID constant is compared as a string, so this works whether or not the measurement
        // characteristic was cached; other indications are ignored.
        if (characteristic.getUuid().toString().equals(BLOOD_PRESSURE_MEASUREMENT_UUID.toString())) {
            handleBpmMeasurement(characteristic);
        }
    }

    @Override
    public void onNotification(BluetoothGattCharacteristic characteristic) {
        // Routing order: cuff, measurement, then write and battery both to handleResponse, then
        // read to handleRawData; values from any other characteristic are dropped.
        UUID characteristicUuid = characteristic.getUuid();
        if (intermediateCuffCharacteristic != null && characteristicUuid.equals(intermediateCuffCharacteristic.getUuid())) {
            this.handleIntermediateCuff(characteristic);
        } else if (bpmMeasurementCharacteristic != null && characteristicUuid.equals(bpmMeasurementCharacteristic.getUuid())) {
            this.handleBpmMeasurement(characteristic);
        } else if (
                (writeCharacteristic != null && characteristicUuid.equals(writeCharacteristic.getUuid())) ||
                        (batteryCharacteristic != null && characteristicUuid.equals(batteryCharacteristic.getUuid()))
                ) {
            byte[] value = characteristic.getValue();
            this.handleResponse(value);
        } else if( readCharacteristic != null && characteristicUuid.equals(readCharacteristic.getUuid())){
            this.handleRawData(characteristic.getValue());
        }
    }

    private void sendCommand(byte[] command) {
        // Without a discovered write characteristic the command is dropped with no error or
        // callback.
        if(this.writeCharacteristic == null) return;

        Log.v("VMManager", "send command:" + Utility.byte2Hex(command));
        // The frame is stored on the characteristic first so that connection.writeCharacteristic
        // sends these bytes.
        writeCharacteristic.setValue(command);
        connection.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Builds a 10-byte frame: a three-byte header, two packed date bytes, hour, minute and second,
     * then a two-byte sum. The device's answer arrives as a 0xA6 reply handled by handleResponse.
     */
    public void setDateTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to give 1 to 12.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        byte[] command = new byte[10];
        command[0] = (byte) 0xA5;
        command[1] = (byte) 0x09;
        command[2] = (byte) 0x11;
        // Each part becomes an 8-character bit string, most significant bit first, so the
        // substrings below select bit ranges.
        String yearStr = toBinaryString8(year - 2000);
        String monthStr = toBinaryString8(month);
        String dayStr = toBinaryString8(day);

        // Byte 3 is the low four bits of the year offset followed by the month's low four bits.
        // Byte 4 is bits 6 to 4 of the year offset followed by the day's low five bits. Example:
        // year offset 25 (00011001), month 7 (00000111) and day 9 (00001001) give byte 3 =
        // 10010111 = 0x97 and byte 4 = 00101001 = 0x29.
        command[3] = (byte) Integer.parseInt(yearStr.substring(4, 8) + monthStr.substring(4, 8), 2);
        command[4] = (byte) Integer.parseInt(yearStr.substring(1, 4) + dayStr.substring(3, 8), 2);
        // Hour, minute and second are sent as plain binary values.
        command[5] = (byte) hour;
        command[6] = (byte) minute;
        command[7] = (byte) second;

        // The last two bytes carry the sum of bytes 1 through 7 (unsigned byte values), high
        // byte first.
        int crc = 0;
        for (int i = 1; i <= 7; i++) {
            crc += command[i] & 0xFF;
        }
        // Example: a sum of 300 gives 0x01 then 0x2C; seven bytes add to at most 1785, so two
        // bytes always hold the sum.
        command[8] = (byte) (crc / 256);
        command[9] = (byte) (crc % 256);

        // Set before the write so handleResponse can recognise the reply even if it arrives
        // quickly.
        this.setDateTimePending = true;
        this.sendCommand(command);
    }

    /**
     * Starts record collection. It clears earlier results and sets recordCount to 1 as a
     * placeholder until the 0xAA reply arrives. If a measurement arrives before that reply,
     * collection ends after that single record.
     */
    public void requestRecordCount() {
        this.records.clear();
        this.readingRecords = true;
        this.recordCount = 1;
        this.sendCommand(requestRecordCountCommand);
    }

    /**
     * Each start...Measurement method clears records and enters collection mode without resetting
     * recordCount, so completion compares against whatever value recordCount last held.
     */
    public void startNormalMeasurement() {
        this.records.clear();
        this.readingRecords = true;
        this.sendCommand(measureCommandMode0);
    }

    public void startAverageMeasurement() {
        this.records.clear();
        this.readingRecords = true;
        this.sendCommand(measureCommandMode1);
    }

    public void startMorningMeasurement() {
        this.records.clear();
        this.readingRecords = true;
        this.sendCommand(measureCommandMode2);
    }

    /**
     * Only the request is sent here; whatever the device returns is handled by the notification
     * and indication routing.
     */
    public void fetchRecordsPage0() {
        this.sendCommand(fetchRecordsPage0Command);
    }

    public void fetchRecordsPage1() {
        this.sendCommand(fetchRecordsPage1Command);
    }


    /**
     * Returns the low eight bits of i as '0'/'1' characters, highest first. Higher bits are
     * ignored, so a negative byte widened to int gives its unsigned pattern: (byte) 0xE1 gives
     * 11100001.
     */
    private String toBinaryString8(int i) {
        StringBuilder sb = new StringBuilder();
        for (int j = 7; j >= 0; j--) {
            sb.append(getBit(i, j));
        }
        return sb.toString();
    }

    /**
     * Bit at position index, where 0 is the least significant bit.
     */
    private int getBit(int value, int index) {
        return (value >> index) & 0x00000001;
    }

    /**
     * Accepts only frames of at least 5 bytes that start with 0xA5. Byte 2 selects the reply type
     * and byte 3 carries its status or value.
     */
    private void handleResponse(byte[] value) {
        if (value == null || value.length < 5) return;

        if (value[0] != (byte) 0xA5) return;

        String msg = Utility.byte2Hex(value);

        Log.v("X5Processor", "rtn value:" + msg);

        //unknown
        byte sub1 = value[1];
        byte command = value[2];
        byte status = value[3];

        switch (command) {
            case (byte) 0xaa: {
                // The count is a single byte. Record collection ends when this many measurements
                // have arrived; a count of 0 ends it at once.
                this.recordCount = status & 0xFF;
                this.readingRecords = status != 0;
                Log.v("X5Processor", msg + " total record:" + status);
            }
            break;

            case (byte) 0xA6: {
                // Status 0 delivers an empty record list and returns before the date-time flag is
                // checked, so a pending setDateTime stays pending.
                if (status == 0) {
                    Log.v("X5Processor", msg + " status 0, no data");
                    if (dataListener != null) {
                        dataListener.onRecordDataReceived(deviceId, new ArrayList<>(), VUBloodPressure.class);
                    }
                    //reading completed
                    return;
                }
                // Any nonzero status clears the pending flag; 1 is reported as success, any other
                // value as failure.
                if (setDateTimePending) {
                    setDateTimePending = false;
                    if (status == 1)
                        dataListener.onSetDateTimeFinish(deviceId, true);
                    else
                        dataListener.onSetDateTimeFinish(deviceId, false);
                }

                Log.v("X5Processor", msg + " status:" + status);

            }
            break;

            default:
                Log.e("X5Processor", "unknown return:" + msg);
                break;

        }
    }


    /**
     * Result of parseRawPacket; hex is always set, and the numeric fields stay 0 when the input is
     * not exactly four bytes.
     */
    private class RawBloodPressurePacket {
        String hex;
        int count;
        int pressure;
        int waveform;
    }


    /**
     * Splits a raw data notification into 4-byte samples and passes each to dataListener. A packet
     * starting with four 0xAA bytes resets the logs and skips those bytes, and one ending with
     * four 0xFF bytes excludes them. synchronized serialises calls so the builders are not
     * replaced during an append.
     */
    private synchronized void handleRawData(byte[] value) {
        if(dataListener==null || value == null) return;

        String msg = Utility.byte2Hex(value);

        int begin = 0;
        int end = value.length;

        if (value.length >= 4 && value[0] == (byte) 0xAA && value[1] == (byte) 0xAA && value[2] == (byte) 0xAA && value[3] == (byte) 0xAA) {
            Log.v("X5Processor", "!!!BEGIN!!!");
            rawLog = new StringBuilder();
            rawDataBuffer = new StringBuilder();
            begin = 4;
        }
        rawLog.append(msg).append("\n");
        boolean finish = false;
        if (value.length >= 4
                && value[value.length - 4] == (byte) 0xFF
                && value[value.length - 3] == (byte) 0xFF
                && value[value.length - 2] == (byte) 0xFF
                && value[value.length - 1] == (byte) 0xFF) {
            Log.v("X5Processor", "!!!END!!!");
            end = value.length - 4;
            finish = true;
        }

        // Only whole 4-byte groups are decoded, and leftover bytes are skipped. Example: a 14-byte
        // start packet has begin 4, giving samples at offsets 4 and 8 and dropping bytes 12 and
        // 13.
        for (int i = begin; i + 4 <= end; i += 4) {
            byte[] fourByte = new byte[4];
            System.arraycopy(value, i, fourByte, 0, 4);
            RawBloodPressurePacket packet = parseRawPacket(fourByte);
            dataListener.onBloodPressureRawDataReceive(deviceId, packet.count, packet.pressure, packet.waveform);
        }

    }

    /**
     * The 32 bits, most significant first, split into a 13-bit count, a 9-bit pressure and a
     * 10-bit waveform value.
     */
    private RawBloodPressurePacket parseRawPacket(byte[] value) {
        String msg = Utility.byte2Hex(value);

        RawBloodPressurePacket packet = new RawBloodPressurePacket();
        packet.hex = msg;

        if (value.length != 4) return packet;

        String str0 = toBinaryString8(value[0]);
        String str1 = toBinaryString8(value[1]);
        String str2 = toBinaryString8(value[2]);
        String str3 = toBinaryString8(value[3]);


        // Example: bytes 00 09 E1 2C give count 0000000000001 = 1, pressure 001111000 = 120 and
        // waveform 0100101100 = 300.
        String count = str0 + str1.substring(0, 5);
        String pressure = str1.substring(5, 8) + str2.substring(0, 6);
        String wave = str2.substring(6, 8) + str3;

        int countInt = Integer.parseInt(count, 2);
        int pressureInt = Integer.parseInt(pressure, 2);
        int waveInt = Integer.parseInt(wave, 2);
        Log.v("X5Processor", "\t" + msg + " count:" + countInt + " pressure:" + pressureInt + " wave:" + waveInt);

        packet.count = countInt;
        packet.pressure = pressureInt;
        packet.waveform = waveInt;
        return packet;
    }

    /**
     * Handle blood pressure measurement (0x2A35) characteristic value change.
     * <p/>
     * Character Units (Flags) <br/>
     * Time Stamp present（Bit 1） <br/>
     * Pulse Rate present (Bit 2) <br/>
     * User present (Bit 3) <br/>
     * Measurement Status present (Bit 4) <br/>
     *
     * @param characteristic
     */
    private void handleBpmMeasurement(BluetoothGattCharacteristic characteristic) {
        Log.v("X5Processor", "receive BPM Value");
        if (dataListener == null) {
            Log.e("X5Processor", "callback is null");
            return;
        }

        VUBloodPressure bloodPressure = new VUBloodPressure();

        int flag;
        int offset = 0;

        // Fields are read in sequence with offset advancing past each one, so the presence bits
        // decide where each later field starts.
        if (!hasLength(characteristic, 1)) return;
        flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);


        int unit = 0x00000001 & flag;
        boolean isTimeStampPresent = (flag & 0x00000002) > 0;
        boolean isPulseRatePresent = (flag & 0x00000004) > 0;
        boolean isMeasurementStatusPresent = (flag & 0x00000010) > 0;
        boolean isUserPresent = (flag & 0x00000008) > 0;

        // The length is checked before any read: 1 flag byte plus three 2-byte SFLOAT pressures
        // make 7, then 7 for the time stamp, 2 for pulse, 1 for user id and 2 for status. Example:
        // flag 0x06 (time stamp and pulse) needs 16 bytes.
        int requiredLength = 7 + (isTimeStampPresent ? 7 : 0) + (isPulseRatePresent ? 2 : 0)
                + (isUserPresent ? 1 : 0) + (isMeasurementStatusPresent ? 2 : 0);
        if (!hasLength(characteristic, requiredLength)) {
            Log.e("X5Processor", "BPM value too short");
            return;
        }

        float systolic = 0;
        float diastolic = 0;
        float meanArterialPressure = 0;

        systolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        offset += 2;
        diastolic = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        offset += 2;
        meanArterialPressure = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        offset += 2;

        // if data unit is kPa, convert the data to mmhg
        if (unit == 1) {
            // 7.5006 mmHg per kPa; the mean arterial value is left unconverted because it is used
            // here only as an index or error code.
            systolic = (systolic * 7.5006f);
            diastolic = (diastolic * 7.5006f);
        }

        // While collecting records, the third value is stored as the record index. In live mode,
        // systolic and diastolic both 0 mean the third value holds an error code, which is
        // reported through toError and nothing else.
        if (readingRecords) {
            bloodPressure.setIndex((int) meanArterialPressure);
        } else {
            if (systolic == 0 && diastolic == 0) {
                VUError error = toError(meanArterialPressure);
                dataListener.onErrorReceived(deviceId,VUBloodPressure.class, error);
                return;
            }
        }


        // The cast truncates toward zero: 16.0 kPa becomes 120.0096 and then 120.
        bloodPressure.setSystolic((int) systolic);
        bloodPressure.setDiastolic((int) diastolic);

        // Without a time stamp the measurement is dated at reception time.
        if (isTimeStampPresent) {
            int y = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            int m = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int d = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int h = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int min = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int sec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            bloodPressure.setDate(Utility.getDate(y, m, d, h, min, sec));
        } else {
            bloodPressure.setDate(new Date());
        }

        float pulse = 0;
        if (isPulseRatePresent) {
            pulse = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            offset += 2;
            bloodPressure.setPulse((int) pulse);
        }
        int uid = 0;
        if (isUserPresent) {
            uid = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            bloodPressure.setUserId(uid);
        }
        // Status is the last field, so offset is not advanced after it. Bits 0, 1, 2, 8, 9 and 10
        // are read and the rest are ignored.
        if (isMeasurementStatusPresent) {
            int measurementStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            if ((measurementStatus & 0x00000001) > 0) {
                bloodPressure.setBodyMovement(true);
            } else {
                bloodPressure.setBodyMovement(false);
            }
            if ((measurementStatus & 0x00000002) > 0) {
                bloodPressure.setCuffFit(true);
            } else {
                bloodPressure.setCuffFit(false);
            }
            if ((measurementStatus & 0x00000004) > 0) {
                bloodPressure.setARR(VUBloodPressureExt.TRUE);
                bloodPressure.setIHB(VUBloodPressureExt.TRUE);
            } else {
                bloodPressure.setARR(VUBloodPressureExt.FALSE);
                bloodPressure.setIHB(VUBloodPressureExt.FALSE);
            }
            if ((measurementStatus & 0x00000100) > 0) {
                bloodPressure.setPC(VUBloodPressureExt.TRUE);
            } else {
                bloodPressure.setPC(VUBloodPressureExt.FALSE);
            }
            if ((measurementStatus & 0x00000200) > 0) {
                bloodPressure.setAFib(VUBloodPressureExt.TRUE);
            } else {
                bloodPressure.setAFib(VUBloodPressureExt.FALSE);
            }
            // With bit 10 set, the pulse decides the flag: above 100 sets tachycardia and 55 or
            // below sets bradycardia, so 110 gives tachycardia and 50 bradycardia. Between those
            // values, or with bit 10 clear, both flags are false.
            if ((measurementStatus & 0x00000400) > 0) {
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
                bloodPressure.setTachycardia(VUBloodPressureExt.FALSE);
                bloodPressure.setBradycardia(VUBloodPressureExt.FALSE);
            }

        }

        Log.v("X5Processor", "receive BPM Value " + systolic + " " + diastolic + " " + pulse);

        // In live mode each measurement goes straight to dataListener. In collection mode,
        // progress is reported per record, and the list is delivered once its size equals
        // recordCount, which also leaves collection mode. The records list itself is passed, and
        // the next method that starts collection clears it.
        if(!readingRecords) {
            dataListener.onDataReceived(deviceId, bloodPressure);
        }else{
            records.add(bloodPressure);
            dataListener.onProgressUpdate(deviceId,recordCount,records.size());
            if(records.size()==recordCount){
                this.readingRecords = false;
                dataListener.onRecordDataReceived(deviceId,this.records, VUBloodPressure.class);
            }
        }

    }

    /**
     * Handle intermediate cuff  (0x2A36) characteristic value change.
     *
     * @param characteristic
     */
    private void handleIntermediateCuff(BluetoothGattCharacteristic characteristic) {

        VUBloodPressureIntermediateCuff cuff = new VUBloodPressureIntermediateCuff();

        int flag;
        int offset = 0;

        //get flag
        if (!hasLength(characteristic, 1)) return;
        flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset++);

        int unit = 0x00000001 & flag;
        boolean hasTimestamp = (flag & 0x00000002) > 0;
        // Three bytes cover the flag and one SFLOAT. With a time stamp the value must reach 14
        // bytes, because the stamp starts after two more SFLOAT fields that are skipped.
        if (!hasLength(characteristic, hasTimestamp ? 14 : 3)) return;

        //get intermediate pressure
        float cuffPressure = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        // Skips the cuff pressure and the two SFLOAT fields after it, so the time stamp starts at
        // offset 7.
        offset += 6;
        // Converted with the same factor as the measurement handler, then truncated to int.
        if (unit == this.kpaUnitFlag) {
            cuffPressure = (cuffPressure * 7.5006f);
        }

        cuff.setIntermediateCuff((int) cuffPressure);

        // Check if time stamp exist
        if (hasTimestamp) {
            int y = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            int m = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int d = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int h = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int min = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
            int sec = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;

            cuff.setDate(Utility.getDate(y, m, d, h, min, sec));
        } else {
            cuff.setDate(new Date());
        }

        if (dataListener != null) {
            dataListener.onDataReceived(deviceId, cuff);
        }
    }

    /**
     * Guards getIntValue and getFloatValue so no field is read past the received bytes.
     */
    private static boolean hasLength(BluetoothGattCharacteristic characteristic, int length) {
        byte[] value = characteristic.getValue();
        return value != null && value.length >= length;
    }

    /**
     * The code arrives as the float mean arterial value and is compared numerically, so 238.0
     * equals 0xEE and gives "Measurement error". Unlisted codes keep their number with the text
     * "Unknown error".
     */
    private VUError toError(float code) {
        VUError err = new VUError();
        err.setCode((int) code);

        if (code == 0xEE) {
            err.setMsg("Measurement error");
        } else if (code == 0xE1) {
            err.setMsg("Air circuit abnormality");
        } else if (code == 0xE2) {
            err.setMsg("Pressure exceeding 300mmHg");
        } else if (code == 0xE3) {
            err.setMsg("Data error");
        } else if (code == 0xE4) {
            err.setMsg("Exceeding measurement range");
        } else {
            err.setMsg("Unknown error");
        }
        return err;
    }
}
