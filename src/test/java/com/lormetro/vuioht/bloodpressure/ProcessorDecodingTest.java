package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.lormetro.vuioht.VUBleDevice;
import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.VUError;
import com.lormetro.vuioht.VUTemperaturePart;
import com.lormetro.vuioht.ble.BleDeviceConnection;
import com.lormetro.vuioht.ble.BlePeripheral;
import com.lormetro.vuioht.model.device_data.AbsDeviceData;
import com.lormetro.vuioht.model.device_data.VUBloodPressure;
import com.lormetro.vuioht.model.device_data.VUBloodPressureExt;
import com.lormetro.vuioht.model.device_data.VUBloodPressureIntermediateCuff;
import com.lormetro.vuioht.model.device_data.VUDeviceInfo;
import com.lormetro.vuioht.model.device_data.VUGlucose;
import com.lormetro.vuioht.model.device_data.VUPulseOximetry;
import com.lormetro.vuioht.model.device_data.VUTemperature;
import com.lormetro.vuioht.utility.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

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
 * Each processor joined to a BleDeviceConnection as VUBleManager.connect joins them, against a
 * peripheral stand-in that sends the device's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorDecodingTest {

    private static final String MAC = "00:11:22:AA:BB:CC";
    /** 2019-11-30 08:15:00 local, the time the frames below carry. */
    private static final Date MEASURED = new GregorianCalendar(2019, 10, 30, 8, 15, 0).getTime();

    private final List<AbsDeviceData> data = new ArrayList<>();
    private final List<VUError> errors = new ArrayList<>();
    private final List<List<? extends AbsDeviceData>> records = new ArrayList<>();

    private final VUBleManager.OnBleDataReceivedListener listener = new VUBleManager.OnBleDataReceivedListener() {
        @Override
        public void onDataReceived(String id, AbsDeviceData received) {
            assertEquals(MAC, id);
            data.add(received);
        }

        @Override
        public void onErrorReceived(String id, Class<? extends AbsDeviceData> dataClass, VUError error) {
            errors.add(error);
        }

        @Override
        public void onRecordDataReceived(String id, List<? extends AbsDeviceData> recordList, Class recordClass) {
            records.add(recordList);
        }

        @Override
        public void onProgressUpdate(String id, int steps, int totalSteps) {
        }

        @Override
        public void onBloodPressureRawDataReceive(String id, int type, int data1, int data2) {
        }

        @Override
        public void onPulseOximetryPPGDataReceive(String id, ArrayList<Double> PPGList) {
        }

        @Override
        public void onSetDateTimeFinish(String id, boolean isResult) {
        }
    };

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppContext.clearContext();
    }

    private BleDeviceConnection connect(BlePeripheral peripheral, GattProfileProcessor... processors) {
        VUBleDevice device = new VUBleDevice();
        device.setId(MAC);
        BleDeviceConnection connection = new BleDeviceConnection();
        for (GattProfileProcessor processor : processors) {
            processor.setDataListener(listener);
            processor.setCallback(connection);
        }
        assertTrue(connection.connect(device, 0));
        peripheral.acceptConnection();
        return connection;
    }

    @Test
    public void disconnectReleasesEveryProcessor() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("0000f680-0000-1000-8000-00805f9b34fb",
                "0000f682-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY));
        Sa310Processor sa310 = new Sa310Processor(MAC);
        FudakangTemperatureProcessor fudakang = new FudakangTemperatureProcessor(MAC);
        BleDeviceConnection connection = connect(peripheral, sa310, fudakang);
        assertTrue(sa310.connected && fudakang.connected);

        connection.disconnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(sa310.connected || fudakang.connected);
    }

    @Test
    public void bloodPressureProfileGivesMeasurementAndCuff() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("00001810-0000-1000-8000-00805f9b34fb",
                "00002a35-0000-1000-8000-00805f9b34fb", PROPERTY_INDICATE,
                "00002a36-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY));
        connect(peripheral, new BloodPressureProfileProcessor(MAC));

        peripheral.send("00002a36-0000-1000-8000-00805f9b34fb", 0x00, 0x96, 0x00, 0xFF, 0x07, 0xFF, 0x07);
        // mmHg with time, pulse and status: 120/80 (MAP 93), pulse 72, irregular pulse.
        peripheral.send("00002a35-0000-1000-8000-00805f9b34fb", 0x16, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00,
                0xE3, 0x07, 11, 30, 8, 15, 0, 0x48, 0x00, 0x04, 0x00);

        assertEquals(150, ((VUBloodPressureIntermediateCuff) data.get(0)).getIntermediateCuff());
        VUBloodPressure bp = (VUBloodPressure) data.get(1);
        assertEquals(120, bp.getSystolic());
        assertEquals(80, bp.getDiastolic());
        assertEquals(72, bp.getPulse());
        assertEquals(VUBloodPressureExt.TRUE, bp.getARR());
        assertEquals(VUBloodPressureExt.NONE, bp.getTachycardia());
        assertEquals(MEASURED, bp.getDate());
    }

    @Test
    public void x5ReadsItsRecordsAndReportsErrorCodes() {
        BlePeripheral peripheral = new BlePeripheral(MAC,
                BlePeripheral.service("00001810-0000-1000-8000-00805f9b34fb",
                        "00002a35-0000-1000-8000-00805f9b34fb", PROPERTY_INDICATE,
                        "00002a36-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY),
                BlePeripheral.service("00001210-0000-1000-8000-00805f9b34fb",
                        "00001211-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY,
                        "00001212-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY | PROPERTY_WRITE));
        X5Processor x5 = new X5Processor(MAC);
        connect(peripheral, x5);

        // A live result of 0/0 carries an error code where the mean pressure goes.
        peripheral.send("00002a35-0000-1000-8000-00805f9b34fb", 0x00, 0x00, 0x00, 0x00, 0x00, 0xEE, 0x00);
        assertEquals(238, errors.get(0).getCode());

        x5.requestRecordCount();
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x04, 0x12, 0x00, 0x16}, peripheral.lastWritten());
        peripheral.send("00001212-0000-1000-8000-00805f9b34fb", 0xA5, 0x05, 0xAA, 0x01, 0x00);
        // In record mode the mean pressure slot is the record's index.
        peripheral.send("00002a35-0000-1000-8000-00805f9b34fb", 0x02, 0x78, 0x00, 0x50, 0x00, 0x03, 0x00,
                0xE3, 0x07, 11, 30, 8, 15, 0);

        assertEquals(0, data.size());
        VUBloodPressure record = (VUBloodPressure) records.get(0).get(0);
        assertEquals(1, records.get(0).size());
        assertEquals(3, record.getIndex());
        assertEquals(120, record.getSystolic());
        assertEquals(MEASURED, record.getDate());
    }

    @Test
    public void glucoseRecordIsDeliveredOnTheAccessPointsSuccess() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("00001808-0000-1000-8000-00805f9b34fb",
                "00002a18-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY,
                "00002a34-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY,
                "00002a52-0000-1000-8000-00805f9b34fb", PROPERTY_INDICATE | PROPERTY_WRITE));
        shadowOf(peripheral.device).setBondState(BluetoothDevice.BOND_BONDED);
        connect(peripheral, new GlucoseProfileProcessor(MAC));

        // Sequence 1, 95e-5 kg/L (95 mg/dL), then the record access control point's success for
        // "report records".
        peripheral.send("00002a18-0000-1000-8000-00805f9b34fb", 0x02, 0x01, 0x00,
                0xE3, 0x07, 11, 30, 8, 15, 0, 0x5F, 0xB0, 0x11);
        assertEquals(0, data.size());
        peripheral.send("00002a52-0000-1000-8000-00805f9b34fb", 0x06, 0x00, 0x01, 0x01);

        VUGlucose glucose = (VUGlucose) data.get(0);
        assertEquals(95, glucose.getGlucose());
        // The processor's calendar keeps the milliseconds of the moment it decodes.
        assertEquals(MEASURED.getTime() / 1000, glucose.getDate().getTime() / 1000);
    }

    @Test
    public void sa310PacketGivesPulseOximetry() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("0000f680-0000-1000-8000-00805f9b34fb",
                "0000f682-0000-1000-8000-00805f9b34fb", PROPERTY_NOTIFY));
        connect(peripheral, new Sa310Processor(MAC));

        // FC, 2019-11-30 08:15:00, SpO2 98, pulse 72, artery check 3, SpO2-low flag, checksum, FE.
        peripheral.send("0000f682-0000-1000-8000-00805f9b34fb",
                0xFC, 19, 11, 30, 8, 15, 0, 98, 72, 3, 0x01, 0, 0, 0, 0x01, 0xFE);
        // A broken checksum is dropped.
        peripheral.send("0000f682-0000-1000-8000-00805f9b34fb",
                0xFC, 19, 11, 30, 8, 15, 0, 98, 72, 3, 0x01, 0, 0, 0, 0x02, 0xFE);

        assertEquals(1, data.size());
        VUPulseOximetry oximetry = (VUPulseOximetry) data.get(0);
        assertEquals(98, oximetry.getSpO2());
        assertEquals(72, oximetry.getPulse());
        assertTrue(oximetry.isSpo2Low());
        assertEquals(MEASURED, oximetry.getDate());
    }

    @Test
    public void fudakangFrameGivesForeheadTemperature() {
        BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service("00005970-6d75-4753-5053-676e6f6c7553",
                "02005970-6d75-4753-5053-676e6f6c7553", PROPERTY_NOTIFY));
        connect(peripheral, new FudakangTemperatureProcessor(MAC));

        peripheral.send("02005970-6d75-4753-5053-676e6f6c7553", 0x00, 0x6A, 0x72, 0x5A, 0x55, 0x00);
        peripheral.send("02005970-6d75-4753-5053-676e6f6c7553", 0x00, 0x6A, 0x72, 0x5A, 0x0E, 0x6B);

        assertEquals(1, data.size());
        VUTemperature temperature = (VUTemperature) data.get(0);
        assertEquals(3690, temperature.getDegree_x100());
        assertEquals(VUTemperaturePart.FOREHEAD, temperature.getTemperaturePart());
    }

    @Test
    public void deviceInfoIsReadOnConnect() {
        BluetoothGattService service = BlePeripheral.service("0000180a-0000-1000-8000-00805f9b34fb",
                "00002a29-0000-1000-8000-00805f9b34fb", PROPERTY_READ,
                "00002a24-0000-1000-8000-00805f9b34fb", PROPERTY_READ,
                "00002a25-0000-1000-8000-00805f9b34fb", PROPERTY_READ);
        BlePeripheral peripheral = new BlePeripheral(MAC, service);
        setValue(service, "00002a29-0000-1000-8000-00805f9b34fb", "ROSSMAX ");
        setValue(service, "00002a24-0000-1000-8000-00805f9b34fb", "X5 BT");
        setValue(service, "00002a25-0000-1000-8000-00805f9b34fb", "SN0042");

        connect(peripheral, new DeviceInfoProcessor(MAC));

        VUDeviceInfo info = (VUDeviceInfo) data.get(0);
        assertEquals("ROSSMAX", info.getManufacturer());
        assertEquals("X5 BT", info.getModel());
        assertEquals("SN0042", info.getSerial());
        assertEquals(MAC, info.getMacAddress());
    }

    private static void setValue(BluetoothGattService service, String uuid, String value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(java.util.UUID.fromString(uuid));
        c.setValue(value);
    }
}
