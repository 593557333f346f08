/*
 * Runs each device processor end to end. setUp resets VUBleManager and the core singletons, inits,
 * and registers listener, which routes live values to data, errors to errors, history lists to
 * histories, and every other callback as text to events. connect builds an observed VUBleDevice
 * with the given name and function types, connects it and lets a BlePeripheral accept, so
 * processor can fetch what the manager attached. Each test then sends frames as the device and
 * checks the decoded values; tearDown terminates the manager so the next test inits from scratch.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.calrovia.ble.Singletons;
import com.lormetro.vuioht.BLEFunctionType;
import com.lormetro.vuioht.VUBleDevice;
import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.VUError;
import com.lormetro.vuioht.VUTemperaturePart;
import com.lormetro.vuioht.VUUserInfo;
import com.lormetro.vuioht.ble.BlePeripheral;
import com.lormetro.vuioht.model.device_data.AbsDeviceData;
import com.lormetro.vuioht.model.device_data.VUBloodPressure;
import com.lormetro.vuioht.model.device_data.VUBloodPressureExt;
import com.lormetro.vuioht.model.device_data.VUGlucose;
import com.lormetro.vuioht.model.device_data.VUPulseOximetry;
import com.lormetro.vuioht.model.device_data.VUTemperature;
import com.lormetro.vuioht.model.device_data.VUWeight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each device's data reaching the app: init, the measurement listener, an observed device and
 * VUBleManager.connect, with the device played by a peripheral stand-in that sends its bytes.
 * Frames, as the processors parse them:
 * - X5 on 1212: A5, length, command, status; replies AA n (record count), A6 s (1: clock set).
 * - HS200: 55, payload, sum of bytes 1 to length-3, 90. A record is 16 bytes: byte 4 year - base,
 *   5 month and hour, 6 day, 7-8 glucose (10 bits) and minute, 9-10 index, 12-13 year base.
 * - HC700: A5, length - 1, 32 11, part, degrees x100 as hundreds and rest, time in 32 bits (year -
 *   2000, month, day, hour, minute, second: 6, 4, 5, 5, 6, 6 bits), 90 + sum of bytes 1 on.
 * - SB210: sequence, artery check and SpO2-low in byte 0, SpO2, pulse, 12 PPG samples, sum.
 * - Golden scale: weight in bytes 1-3 (little-endian) over 10^(256 - byte 4), body fat in 13-16.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorDecodingTest {

    /**
     * Every device here uses this address, and received asserts it on each callback.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /** 2019-11-30 08:15:00 local, the time the frames below carry. */
    private static final Date MEASURED = new GregorianCalendar(2019, 10, 30, 8, 15, 0).getTime();

    private VUBleManager manager;
    private final List<AbsDeviceData> data = new ArrayList<>();
    private final List<VUError> errors = new ArrayList<>();
    private final List<List<? extends AbsDeviceData>> histories = new ArrayList<>();
    /** Progress, cuff pressure, raw pressure, PPG waves and clock results, in order. */
    private final List<String> events = new ArrayList<>();

    private final VUBleManager.VUOnMeasurementReceiveListener listener = new VUBleManager.VUOnMeasurementReceiveListener() {
        @Override
        public void onGlucoseReceive(VUBleDevice device, VUGlucose glucose, VUError error) {
            received(device, glucose, error);
        }

        @Override
        public void onPulseOximetryReceive(VUBleDevice device, VUPulseOximetry pulseOximetry, VUError error) {
            received(device, pulseOximetry, error);
        }

        @Override
        public void onBloodPressureReceive(VUBleDevice device, VUBloodPressure bloodPressure, VUError error) {
            received(device, bloodPressure, error);
        }

        @Override
        public void onBloodPressureIntermediateCuffReceive(VUBleDevice device, int intermediateCuff) {
            events.add("cuff " + intermediateCuff);
        }

        @Override
        public void onTemperatureReceive(VUBleDevice device, VUTemperature temperature, VUError error) {
            received(device, temperature, error);
        }

        @Override
        public void onWeightReceive(VUBleDevice device, VUWeight weight, VUError error) {
            received(device, weight, error);
        }

        @Override
        public void onHistoryDataReceive(VUBleDevice device, List<? extends AbsDeviceData> recordList, Class recordClass) {
            histories.add(recordList);
        }

        @Override
        public void onProgressUpdate(VUBleDevice device, int steps, int totalSteps) {
            events.add("progress " + steps + "/" + totalSteps);
        }

        @Override
        public void onBloodPressureRawDataReceive(VUBleDevice device, int type, int data1, int data2) {
            events.add("raw " + type + " " + data1 + " " + data2);
        }

        @Override
        public void onPulseOximetryPPGDataReceive(VUBleDevice device, ArrayList<Double> PPGList, VUError error) {
            events.add("ppg " + PPGList);
        }

        @Override
        public void onSetDateTimeFinish(VUBleDevice device, boolean isResult) {
            events.add("clock " + isResult);
        }
    };

    /**
     * Checks the device on every callback, so a value for another device fails the test instead of
     * being filed.
     */
    private void received(VUBleDevice device, AbsDeviceData value, VUError error) {
        assertEquals(MAC, device.getId());
        if (error != null) {
            errors.add(error);
        } else {
            data.add(value);
        }
    }

    @Before
    public void setUp() {
        // Clears the manager singleton and the core's singletons so init runs as it would in a new
        // process.
        ReflectionHelpers.setStaticField(VUBleManager.class, "instance", null);
        Singletons.reset();
        List<Integer> codes = new ArrayList<>();
        manager = VUBleManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> codes.add(code));
        // Only the last code must be success; earlier ones, such as the expiry error, are allowed.
        assertEquals(VUBleManager.SDK_INIT_SUCCESS, (int) codes.get(codes.size() - 1));
        manager.setOnMeasurementReceiveListener(listener);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        manager.terminate();
    }

    /** An observed device with the given name and functions, connected and its services found. */
    private VUBleDevice connect(BlePeripheral peripheral, String name, BLEFunctionType... functions) {
        VUBleDevice device = new VUBleDevice();
        device.setId(MAC);
        device.setName(name);
        for (BLEFunctionType function : functions) {
            // The function types decide which processors the tests then find on the device.
            device.addConnectFunctionTypeList(function);
        }
        assertTrue(manager.addObserveDevice("device", device));
        // connect must open a GATT, or acceptConnection would have none to take.
        assertTrue(manager.connect(device, 0));
        peripheral.acceptConnection();
        return device;
    }

    private static <T extends GattProfileProcessor> T processor(VUBleDevice device, Class<T> type) {
        // The first instance of the class wins; with none, the test fails with the class in the
        // message.
        for (GattProfileProcessor processor : device.getProfileProcessors()) {
            if (type.isInstance(processor)) {
                return type.cast(processor);
            }
        }
        throw new AssertionError(type);
    }

    /** A Bluetooth SIG UUID from its 16-bit short form. */
    private static String id(String shortForm) {
        // The Bluetooth base UUID: 2a35 becomes 00002a35-0000-1000-8000-00805f9b34fb.
        return "0000" + shortForm + "-0000-1000-8000-00805f9b34fb";
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Each int is cut to its low byte.
            result[i] = (byte) values[i];
        }
        return result;
    }

    private static BluetoothGattService deviceInformation(String model) {
        BluetoothGattService service = BlePeripheral.service(id("180a"), id("2a24"), PROPERTY_READ);
        // The model text becomes the characteristic's value, so a read of it returns that text.
        service.getCharacteristic(UUID.fromString(id("2a24"))).setValue(model);
        return service;
    }

    private static BluetoothGattService bloodPressure() {
        // The measurement indicates and the intermediate cuff pressure notifies.
        return BlePeripheral.service(id("1810"), id("2a35"), PROPERTY_INDICATE, id("2a36"), PROPERTY_NOTIFY);
    }

    private static final String FUDAKANG_TEMPERATURE = "02005970-6d75-4753-5053-676e6f6c7553";

    private static BluetoothGattService fudakang() {
        return BlePeripheral.service("00005970-6d75-4753-5053-676e6f6c7553", FUDAKANG_TEMPERATURE, PROPERTY_NOTIFY);
    }

    @Test
    public void sa310ReadingReachesTheAppAndDisconnectReleasesEveryProcessor() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("f680"), id("f682"), PROPERTY_NOTIFY));
        VUBleDevice device = connect(peripheral, "SA310", BLEFunctionType.ROSSMAX_SA300_SA310_PULSE_OXIMETER,
                BLEFunctionType.FDK_TEMPERATURE);
        Sa310Processor sa310 = processor(device, Sa310Processor.class);
        FudakangTemperatureProcessor fudakang = processor(device, FudakangTemperatureProcessor.class);
        // One device listing two function types carries both processors, both connected.
        assertTrue(sa310.connected && fudakang.connected);

        // FC, 2019-11-30 08:15:00, SpO2 98, pulse 72, artery check 3, SpO2-low flag, checksum, FE.
        peripheral.send(id("f682"), 0xFC, 19, 11, 30, 8, 15, 0, 98, 72, 3, 0x01, 0, 0, 0, 0x01, 0xFE);
        // A broken checksum is dropped.
        peripheral.send(id("f682"), 0xFC, 19, 11, 30, 8, 15, 0, 98, 72, 3, 0x01, 0, 0, 0, 0x02, 0xFE);

        assertEquals(1, data.size());
        VUPulseOximetry oximetry = (VUPulseOximetry) data.get(0);
        assertEquals(98, oximetry.getSpO2());
        assertEquals(72, oximetry.getPulse());
        assertTrue(oximetry.isSpo2Low());
        assertEquals(MEASURED, oximetry.getDate());

        assertTrue(manager.disconnect(device));
        // Lets the posted disconnect run before both processors are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sa310.connected || fudakang.connected);
    }

    @Test
    public void fudakangFrameGivesForeheadTemperature() {
        BlePeripheral peripheral = new BlePeripheral(MAC, fudakang());
        connect(peripheral, "FDK", BLEFunctionType.FDK_TEMPERATURE);

        // Two frames and one value: the first is rejected, and the second decodes to 3690.
        peripheral.send(FUDAKANG_TEMPERATURE, 0x00, 0x6A, 0x72, 0x5A, 0x55, 0x00);
        peripheral.send(FUDAKANG_TEMPERATURE, 0x00, 0x6A, 0x72, 0x5A, 0x0E, 0x6B);

        assertEquals(1, data.size());
        VUTemperature temperature = (VUTemperature) data.get(0);
        assertEquals(3690, temperature.getDegree_x100());
        assertEquals(VUTemperaturePart.FOREHEAD, temperature.getTemperaturePart());
    }

    @Test
    public void bloodPressureProfileGivesMeasurementAndCuff() {
        BlePeripheral peripheral = new BlePeripheral(MAC, bloodPressure());
        connect(peripheral, "BPM", BLEFunctionType.BLOOD_PRESSURE);

        // Intermediate cuff: flags 0, then 0x0096 = 150 as a low-byte-first SFLOAT, then two
        // 0x07FF fields, the SFLOAT not-a-number, for the unused pressures.
        peripheral.send(id("2a36"), 0x00, 0x96, 0x00, 0xFF, 0x07, 0xFF, 0x07);
        // mmHg with time, pulse and status: 120/80 (MAP 93), pulse 72, irregular pulse.
        peripheral.send(id("2a35"), 0x16, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00,
                0xE3, 0x07, 11, 30, 8, 15, 0, 0x48, 0x00, 0x04, 0x00);

        // Flags 0x16 announce time, pulse and status, so 0x78, 0x50 and 0x5D are 120, 80 and 93,
        // 0x48 is pulse 72, and status 0x0004 is the irregular-pulse bit behind ARR TRUE.
        assertEquals(Arrays.asList("cuff 150"), events);
        VUBloodPressure bp = (VUBloodPressure) data.get(0);
        assertEquals(120, bp.getSystolic());
        assertEquals(80, bp.getDiastolic());
        assertEquals(72, bp.getPulse());
        assertEquals(VUBloodPressureExt.TRUE, bp.getARR());
        assertEquals(VUBloodPressureExt.NONE, bp.getTachycardia());
        assertEquals(MEASURED, bp.getDate());
    }

    @Test
    public void bloodPressureProfileWithoutCuffLetsAnotherProcessorsNotificationThrough() {
        // This profile has no 2a36 cuff characteristic, and the temperature service sits on the
        // same device.
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("1810"), id("2a35"), PROPERTY_INDICATE), fudakang());
        connect(peripheral, "BPM", BLEFunctionType.BLOOD_PRESSURE, BLEFunctionType.FDK_TEMPERATURE);

        peripheral.send(FUDAKANG_TEMPERATURE, 0x00, 0x6A, 0x72, 0x5A, 0x0E, 0x6B);

        assertEquals(3690, ((VUTemperature) data.get(0)).getDegree_x100());
    }

    @Test
    public void rossmaxMonitorReadsItsDeviceInformationThenGivesCuffAndReading() {
        BlePeripheral peripheral = new BlePeripheral(MAC, bloodPressure(), deviceInformation("BP A1 "));
        VUBleDevice device = connect(peripheral, "ROSSMAX", BLEFunctionType.ROSSMAX_BLOOD_PRESSURE);
        // The model comes back trimmed: the trailing space of the characteristic value is gone.
        assertEquals("BP A1", device.getDeviceInfo().getModel());
        // The device information also carries the device id, the same address.
        assertEquals(MAC, device.getDeviceInfo().getId());

        peripheral.send(id("2a36"), 0x00, 0x96, 0x00, 0xFF, 0x07, 0xFF, 0x07);
        // Irregular pulse set, atrial fibrillation not: a model other than X5 BT reports it as NONE.
        peripheral.send(id("2a35"), 0x16, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00,
                0xE3, 0x07, 11, 30, 8, 15, 0, 0x48, 0x00, 0x04, 0x00);

        assertEquals(Arrays.asList("cuff 150"), events);
        VUBloodPressure bp = (VUBloodPressure) data.get(0);
        assertEquals(120, bp.getSystolic());
        assertEquals(72, bp.getPulse());
        assertEquals(VUBloodPressureExt.TRUE, bp.getARR());
        assertEquals(VUBloodPressureExt.NONE, bp.getAFib());
        assertEquals(MEASURED, bp.getDate());
    }

    @Test
    public void rossmaxMonitorWithoutCuffReplyOrBatteryCharacteristicsGivesItsRawPressure() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("1810"), id("2a35"), PROPERTY_INDICATE),
                BlePeripheral.service(id("1210"), id("1211"), PROPERTY_NOTIFY));
        connect(peripheral, "ROSSMAX", BLEFunctionType.ROSSMAX_BLOOD_PRESSURE);

        // Start marker, one packet (count 1, pressure 150, wave 512), end marker.
        peripheral.send(id("1211"), 0xAA, 0xAA, 0xAA, 0xAA, 0x00, 0x0A, 0x5A, 0x00, 0xFF, 0xFF, 0xFF, 0xFF);

        // events holds the raw packet alone, with no cuff event.
        assertEquals(Arrays.asList("raw 1 150 512"), events);
    }

    @Test
    public void x5SetsItsClockReadsItsHistoryAndReportsErrorCodes() {
        BlePeripheral peripheral = new BlePeripheral(MAC, bloodPressure(),
                BlePeripheral.service(id("1210"), id("1211"), PROPERTY_NOTIFY, id("1212"), PROPERTY_NOTIFY | PROPERTY_WRITE),
                deviceInformation("X5 BT"));
        X5Processor x5 = processor(connect(peripheral, "RM_BPM", BLEFunctionType.ROSSMAX_BLOOD_PRESSURE), X5Processor.class);

        // A live result of 0/0 carries an error code where the mean pressure goes.
        peripheral.send(id("2a35"), 0x00, 0x00, 0x00, 0x00, 0x00, 0xEE, 0x00);
        // 0xEE in the mean-pressure slot becomes error code 238, and nothing reaches data.
        assertEquals(238, errors.get(0).getCode());

        // 2024-03-15 10:30:30: bytes 1 to 7 add up, unsigned, to 0x0112.
        x5.setDateTime(new GregorianCalendar(2024, 2, 15, 10, 30, 30).getTime());
        // A5, length 9, command 0x11, five clock bytes, then the two-byte checksum, high byte
        // first.
        assertArrayEquals(bytes(0xA5, 0x09, 0x11, 0x83, 0x2F, 0x0A, 0x1E, 0x1E, 0x01, 0x12), peripheral.lastWritten());
        // Status 1 in the A6 reply is the clock success that appears as clock true in events.
        peripheral.send(id("1212"), 0xA5, 0x05, 0xA6, 0x01, 0x00);

        x5.requestRecordCount();
        // Checksum: 0x04 + 0x12 + 0x00 = 0x16, the last byte.
        assertArrayEquals(bytes(0xA5, 0x04, 0x12, 0x00, 0x16), peripheral.lastWritten());
        // A count of 2 puts the processor in record mode for the next two measurements.
        peripheral.send(id("1212"), 0xA5, 0x05, 0xAA, 0x02, 0x00);
        // In record mode the mean pressure slot is the record's index.
        peripheral.send(id("2a35"), 0x02, 0x78, 0x00, 0x50, 0x00, 0x01, 0x00, 0xE3, 0x07, 11, 30, 8, 15, 0);
        // After the second of two records the history goes out as one list, and neither record
        // reaches data.
        peripheral.send(id("2a35"), 0x02, 0x82, 0x00, 0x55, 0x00, 0x02, 0x00, 0xE3, 0x07, 11, 30, 8, 15, 0);
        VUBloodPressure second = (VUBloodPressure) histories.get(0).get(1);
        assertEquals(2, histories.get(0).size());
        assertEquals(2, second.getIndex());
        assertEquals(130, second.getSystolic());
        assertEquals(MEASURED, second.getDate());

        // An empty history leaves the next reading to the app.
        x5.requestRecordCount();
        // Count 0 sends no history list; histories keeps only the earlier one.
        peripheral.send(id("1212"), 0xA5, 0x05, 0xAA, 0x00, 0x00);
        peripheral.send(id("2a35"), 0x02, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0xE3, 0x07, 11, 30, 8, 15, 0);

        // One progress event per record as it arrives, over the count the device gave.
        assertEquals(Arrays.asList("clock true", "progress 1/2", "progress 2/2"), events);
        assertEquals(1, histories.size());
        VUBloodPressure live = (VUBloodPressure) data.get(0);
        assertEquals(1, data.size());
        // The only live value is the reading after the empty count; the earlier error frame went
        // to errors.
        assertEquals(80, live.getDiastolic());
    }

    @Test
    public void x5HistoryOfMoreThan127RecordsIsDelivered() {
        BlePeripheral peripheral = new BlePeripheral(MAC, bloodPressure(),
                BlePeripheral.service(id("1210"), id("1211"), PROPERTY_NOTIFY, id("1212"), PROPERTY_NOTIFY | PROPERTY_WRITE));
        X5Processor x5 = processor(connect(peripheral, "RM_BPM", BLEFunctionType.ROSSMAX_BLOOD_PRESSURE), X5Processor.class);

        // The count byte 0x80 is 128 records.
        x5.requestRecordCount();
        // As a signed Java byte 0x80 is -128, so the count must be read unsigned to expect 128
        // records.
        peripheral.send(id("1212"), 0xA5, 0x05, 0xAA, 0x80, 0x00);
        for (int i = 1; i <= 128; i++) {
            // Each record carries i in the mean-pressure slot, so the indexes run from 1 to 128.
            peripheral.send(id("2a35"), 0x02, 0x78, 0x00, 0x50, 0x00, i, 0x00, 0xE3, 0x07, 11, 30, 8, 15, 0);
        }

        assertEquals(1, histories.size());
        assertEquals(128, histories.get(0).size());
        assertEquals("progress 128/128", events.get(events.size() - 1));
        // None of the records leaks out as a live reading.
        assertEquals(0, data.size());
    }

    @Test
    public void glucoseRecordsComeThroughTheRecordAccessControlPoint() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("1808"),
                id("2a18"), PROPERTY_NOTIFY, id("2a34"), PROPERTY_NOTIFY, id("2a52"), PROPERTY_INDICATE | PROPERTY_WRITE));
        // The meter is marked bonded before connect, and the test runs only in that state.
        shadowOf(peripheral.device).setBondState(BluetoothDevice.BOND_BONDED);
        GlucoseProfileProcessor glucose = processor(connect(peripheral, "Meter", BLEFunctionType.BLOOD_GLUCOSE),
                GlucoseProfileProcessor.class);
        // Sequence 1: 95e-5 kg/L (95 mg/dL); sequence 2: 72e-4 mol/L (7.2 mmol/L, 130 mg/dL).
        int[] first = {0x02, 0x01, 0x00, 0xE3, 0x07, 11, 30, 8, 15, 0, 0x5F, 0xB0, 0x11};
        int[] second = {0x06, 0x02, 0x00, 0xE3, 0x07, 11, 30, 8, 15, 0, 0x48, 0xC0, 0x11};

        // Report stored records: all (operator 1), then the last (operator 6); each ends with the
        // access point's success for op code 1.
        glucose.requestAllRecords();
        assertArrayEquals(bytes(1, 1), peripheral.lastWritten());
        peripheral.send(id("2a18"), first);
        peripheral.send(id("2a18"), second);
        // Response code 6 with operand op code 1 and value 1 (success) closes the request, and the
        // records gathered so far go out as one history.
        peripheral.send(id("2a52"), 0x06, 0x00, 0x01, 0x01);
        glucose.requestLastRecord();
        assertArrayEquals(bytes(1, 6), peripheral.lastWritten());
        peripheral.send(id("2a18"), second);
        peripheral.send(id("2a52"), 0x06, 0x00, 0x01, 0x01);
        // Abort (op code 3) is answered with success and leaves no records.
        glucose.abortRequest();
        assertArrayEquals(bytes(3, 0), peripheral.lastWritten());
        // The abort's success comes out as an empty history, the third list.
        peripheral.send(id("2a52"), 0x06, 0x00, 0x03, 0x01);
        // A count the meter reports asks for all records; a lone record goes out as a reading.
        peripheral.send(id("2a52"), 0x05, 0x00, 0x01, 0x00);
        assertArrayEquals(bytes(1, 1), peripheral.lastWritten());
        peripheral.send(id("2a18"), first);
        // A history of a single record becomes a reading in data, not a fourth list, so histories
        // stays at three.
        peripheral.send(id("2a52"), 0x06, 0x00, 0x01, 0x01);

        assertEquals(3, histories.size());
        assertEquals(95, ((VUGlucose) histories.get(0).get(0)).getGlucose());
        assertEquals(130, ((VUGlucose) histories.get(0).get(1)).getGlucose());
        assertEquals(1, histories.get(1).size());
        assertEquals(130, ((VUGlucose) histories.get(1).get(0)).getGlucose());
        assertEquals(0, histories.get(2).size());
        VUGlucose reading = (VUGlucose) data.get(0);
        assertEquals(95, reading.getGlucose());
        // The processor's calendar keeps the milliseconds of the moment it decodes.
        assertEquals(MEASURED.getTime() / 1000, reading.getDate().getTime() / 1000);
    }

    @Test
    public void hs200HistoryComesWithProgress() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("fc00"),
                id("fca1"), PROPERTY_NOTIFY, id("fca0"), PROPERTY_WRITE));
        Hs200Processor hs200 = processor(connect(peripheral, "HS200", BLEFunctionType.ROSSMAX_HS200_BLOOD_GLUCOSE),
                Hs200Processor.class);

        hs200.requestAllRecords();
        // The count reply: bytes 1 to 6 add up to 0x01 + 0xE8 + 0x03 + 0x02 = 0xEE, the checksum,
        // and 0x02 is two records.
        peripheral.send(id("fca1"), 0x55, 0x01, 0xE8, 0x03, 0x00, 0x00, 0x02, 0xEE, 0x90);
        // Index 1, 95 mg/dL and index 2, 300 mg/dL, both 2019-11-30 08:15 on year base 2000.
        peripheral.send(id("fca1"), 0x55, 0x00, 0x00, 0x00, 0x13, 0xB8, 0x1E, 0x5F, 0x3C, 0x00, 0x01, 0x00, 0x07, 0xD0, 0x5C, 0x90);
        // Glucose from bytes 7 and 8: (0x3D & 0x03) << 8 | 0x2C = 0x12C = 300, and 0x3D >> 2 = 15
        // is the minute; the first record gives 0x05F = 95. Bytes 1 to 13 add up to 0x22B, whose
        // low byte 0x2B is the checksum.
        peripheral.send(id("fca1"), 0x55, 0x00, 0x00, 0x00, 0x13, 0xB8, 0x1E, 0x2C, 0x3D, 0x00, 0x02, 0x00, 0x07, 0xD0, 0x2B, 0x90);
        // The closing frame: its one nonzero byte 0xE8 is also its checksum, and the history goes
        // out after it.
        peripheral.send(id("fca1"), 0x55, 0x00, 0xE8, 0x00, 0xE8, 0x90);

        assertEquals(Arrays.asList("progress 1/2", "progress 2/2"), events);
        VUGlucose second = (VUGlucose) histories.get(0).get(1);
        assertEquals(2, histories.get(0).size());
        assertEquals(2, second.getIndex());
        assertEquals(300, second.getGlucose());
        assertEquals(MEASURED, second.getDate());
    }

    @Test
    public void sb210GivesItsReadingOnceAndEveryPpgWave() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("6e40f680-b5a3-f393-e0a9-e50e24dcca9e",
                "6e40f682-b5a3-f393-e0a9-e50e24dcca9e", PROPERTY_NOTIFY));
        connect(peripheral, "RM_SPO2", BLEFunctionType.ROSSMAX_SB210_PULSE_OXIMETER);

        // Sequence 3, artery check 3, SpO2 low; SpO2 98, pulse 72; PPG 10 to 120; sum. Sent twice.
        for (int i = 0; i < 2; i++) {
            // Checksum 0xED is the low byte of everything before it: 0x37 + 0x62 + 0x48 + 780 =
            // 0x3ED.
            peripheral.send("6e40f682-b5a3-f393-e0a9-e50e24dcca9e", 0x37, 0x62, 0x48,
                    10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 0xED);
        }

        // The repeated frame gives no second reading, but each copy gives its PPG wave.
        assertEquals(1, data.size());
        VUPulseOximetry oximetry = (VUPulseOximetry) data.get(0);
        assertEquals(98, oximetry.getSpO2());
        assertEquals(72, oximetry.getPulse());
        assertEquals(3, oximetry.getArteryCheck());
        assertTrue(oximetry.isSpo2Low());
        String wave = "ppg [10.0, 20.0, 30.0, 40.0, 50.0, 60.0, 70.0, 80.0, 90.0, 100.0, 110.0, 120.0]";
        assertEquals(Arrays.asList(wave, wave), events);
    }

    @Test
    public void sn210OldFrameGivesPulseOximetry() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("6e40f680-b5a3-f393-e0a9-e50e24dcca9e",
                "6e40f682-b5a3-f393-e0a9-e50e24dcca9e", PROPERTY_NOTIFY));
        connect(peripheral, "RM_SP BT", BLEFunctionType.ROSSMAX_SB210_OLD_PULSE_OXIMETER);

        // FB, SpO2 98, pulse 72, 0, checksum, FE; then a broken checksum, dropped.
        peripheral.send("6e40f682-b5a3-f393-e0a9-e50e24dcca9e", 0xFB, 0x62, 0x48, 0x00, 0xAA, 0xFE);
        // The checksum is the sum of SpO2, pulse and the zero byte: 0x62 + 0x48 + 0x00 = 0xAA, so
        // 0xAB is rejected.
        peripheral.send("6e40f682-b5a3-f393-e0a9-e50e24dcca9e", 0xFB, 0x62, 0x48, 0x00, 0xAB, 0xFE);

        assertEquals(1, data.size());
        VUPulseOximetry oximetry = (VUPulseOximetry) data.get(0);
        assertEquals(98, oximetry.getSpO2());
        assertEquals(72, oximetry.getPulse());
    }

    @Test
    public void hc700AfterRecordingStopsOrFindsNoRecordsGivesLiveReadingsWithAnAck() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("fff0"),
                id("fff1"), PROPERTY_NOTIFY | PROPERTY_WRITE));
        HC700Processor hc700 = processor(connect(peripheral, "RM_FH", BLEFunctionType.ROSSMAX_HC700_THERMOMETER),
                HC700Processor.class);

        hc700.startRecording();
        // Stop follows start at once; the idle runs what both queued, so the stop command is the
        // last write.
        hc700.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(bytes(0xA5, 0x05, 0x32, 0xB5, 0x01, 0x46), peripheral.lastWritten());
        // Armpit, 36.90, 2019-11-30 08:15:00.
        peripheral.send(id("fff1"), 0xA5, 0x0C, 0x32, 0x11, 0x01, 0x24, 0x5A, 0x4E, 0xFC, 0x83, 0xC0, 0x03, 0xB5);

        // The live reading is acknowledged with the A0 frame; 0x24 and 0x5A are 36 hundreds and
        // 90, which gives 3690.
        assertArrayEquals(bytes(0xA5, 0x05, 0x32, 0xA0, 0x01, 0x31), peripheral.lastWritten());
        // Stopping left no history list.
        assertEquals(0, histories.size());
        VUTemperature temperature = (VUTemperature) data.get(0);
        assertEquals(3690, temperature.getDegree_x100());
        assertEquals(VUTemperaturePart.ARMPIT, temperature.getTemperaturePart());
        assertEquals(MEASURED, temperature.getDate());

        // A recording the thermometer answers with no records (32 18) ends it too: 08:16 is live.
        hc700.startRecording();
        peripheral.send(id("fff1"), 0xA5, 0x05, 0x32, 0x18, 0x00, 0xA9);
        peripheral.send(id("fff1"), 0xA5, 0x0C, 0x32, 0x11, 0x01, 0x24, 0x5A, 0x4E, 0xFC, 0x84, 0x00, 0x02, 0xF6);

        assertArrayEquals(bytes(0xA5, 0x05, 0x32, 0xA0, 0x01, 0x31), peripheral.lastWritten());
        // The empty record reply also yields an empty history list, the only one in this test.
        assertEquals(0, histories.get(0).size());
        assertEquals(1, histories.size());
        // Both live readings reached data, and each was acknowledged.
        assertEquals(2, data.size());
    }

    @Test
    public void goldenScaleWeightIsReadThenIndicatedWithBmiAndBmr() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(id("78a2"),
                id("8a21"), PROPERTY_READ | PROPERTY_INDICATE, id("8a81"), PROPERTY_WRITE));
        // 724 / 10^1 kg, body fat 200 / 10^1.
        peripheral.characteristic(id("8a21")).setValue(bytes(0, 0xD4, 0x02, 0x00, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0xC8, 0x00, 0x00, 0xFF));
        manager.setUserInfo(new VUUserInfo(VUUserInfo.Sex.Male, 30, 175, false));
        connect(peripheral, "Golden", BLEFunctionType.GOLDEN_WEIGHT);

        // The request (02) is answered by reading the weight, then the scale indicates 72.5 kg.
        manager.setUserInfo(new VUUserInfo(VUUserInfo.Sex.Male, 30, 0, false));
        // 0x0002D5 = 725, so 72.5 kg.
        peripheral.send(id("8a21"), 0, 0xD5, 0x02, 0x00, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0xC8, 0x00, 0x00, 0xFF);

        VUWeight read = (VUWeight) data.get(0);
        assertEquals(72.4, read.getWeight(), 1e-9);
        assertEquals(23.6, read.getBMI(), 1e-9);
        assertEquals(1728.9, read.getBasalMetabolism(), 1e-9);
        VUWeight indicated = (VUWeight) data.get(1);
        assertEquals(72.5, indicated.getWeight(), 1e-9);
        assertEquals(0, indicated.getBMI(), 0);
        assertEquals(2, data.size());
    }

    @Test
    public void goldenScaleWithoutItsWeightServiceKeepsTheLinkAndReadsItsDeviceInformation() {
        BlePeripheral peripheral = new BlePeripheral(MAC, deviceInformation("GW"));
        VUBleDevice device = connect(peripheral, "Golden", BLEFunctionType.GOLDEN_WEIGHT);

        // Without its weight service the device still gets its device information read, the link
        // stays up, and no request is written.
        assertEquals("GW", device.getDeviceInfo().getModel());
        assertTrue(peripheral.isConnected());
        assertTrue(peripheral.written.isEmpty());
    }
}
