/*
 * Drives VUBleManager under Robolectric with a scripted BLE peripheral to show the hand-over of a
 * scanned scale. The scale found by the front's scan is passed to the core LsBleManager, which
 * searches for it and connects it. The scale's frames then yield a ready callback and a weight
 * with BMI and BMR. advertise() delivers one fixed advertisement to every active scan callback, so
 * it serves both the front's scan and the core's search. setUp clears the process singletons so
 * each test starts from a new manager and core.
 */
package com.lormetro.vuioht;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.lormetro.vuioht.ble.BlePeripheral;
import com.lormetro.vuioht.model.device_data.VUWeight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The front's fat scale: an A6 scale the core connects, whose weight reaches the app with BMI and BMR. */
@RunWith(RobolectricTestRunner.class)
public class FatScaleTest {

    /**
     * One address shared by the advertisement, the remote device and the peripheral, so scan
     * results and the GATT connection refer to the same device.
     */
    private static final String MAC = "00:11:22:33:44:A6";
    /**
     * Every frame the scale sends in these tests arrives as a notification on this characteristic.
     */
    private static final String DATA = "0000a621-0000-1000-8000-00805f9b34fb";
    private static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String FEATURE = "0000a641-0000-1000-8000-00805f9b34fb";
    /** The scale's ack frame: no frame number, 5 bytes, the state (1: success) in the last. */
    private static final int[] ACK = {0x00, 0x05, 0, 0, 0, 0, 0x01};

    @Before
    public void setUp() {
        // Nulling the static instance makes getInstance() create a manager for this test instead
        // of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(VUBleManager.class, "instance", null);
        Singletons.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The registered scale advertises its name, the A6 service and its manufacturer data (company
     * id, broadcast id, status with bit 1 "registered", users, unit), to every scan running.
     */
    private static void advertise() {
        byte[] record = {8, 0x09, 'L', 'S', '2', '1', '2', '-', 'B', 3, 0x03, 0x02, (byte) 0xA6,
                10, (byte) 0xFF, 0x00, 0x00, 0x11, 0x22, 0x33, 0x44, 0x02, 0x01, 0x00};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // parseFromBytes is a hidden static method, so it is called by reflection to build a real
        // ScanRecord from the raw advertisement bytes.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, record));
        ScanResult result = new ScanResult(adapter.getRemoteDevice(MAC), scanRecord, -50, 0);
        // Delivers to a copy of the registered callbacks, so a callback that starts or stops a
        // scan while handling the result does not alter the collection being walked.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs the tasks posted to the main looper, so results reach the listeners before
        // advertise() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScaleFoundByTheWeightFilterGivesItsWeightWithBmiAndBmr() {
        VUBleManager manager = VUBleManager.getInstance();
        List<Integer> codes = new ArrayList<>();
        // Collects every init code; the last one must be SDK_INIT_SUCCESS once the scale has been
        // set up.
        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> codes.add(code));
        // These values feed the BMI and BMR checked at the end: male, age 30, height 175 cm.
        manager.setUserInfo(new VUUserInfo(VUUserInfo.Sex.Male, 30, 175, false));
        List<Object> devices = new ArrayList<>();
        manager.setScanCallback(new VUScanCallback() {
            @Override
            public void onScanResult(VUBleDevice device) {
                devices.add(device);
            }
        });
        // Ready reports land in the same list as scan results, so devices.get(1) is the device
        // reported ready and can be compared by identity with the scanned one.
        manager.setOnConnectionStateChangeListener(listener(VUBleManager.VUOnConnectionStateChangeListener.class, "onConnectionReady", 0, devices));
        List<Object> weights = new ArrayList<>();
        // Records the first two arguments, so weights.get(0) is the device and weights.get(1) the
        // VUWeight.
        manager.setOnMeasurementReceiveListener(listener(VUBleManager.VUOnMeasurementReceiveListener.class, "onWeightReceive", 1, weights));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).setName("LS212-B");

        manager.startScan(VUBleScanFilter.generateRossmaxWeightScaleScanFilterList(), 0);
        advertise();
        manager.stopScan();
        assertTrue(manager.connect((VUBleDevice) devices.get(0), 10));
        // the core's search finds the scale registered and connects it
        advertise();
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        BlePeripheral scale = new BlePeripheral(MAC,
                BlePeripheral.service("0000a602-0000-1000-8000-00805f9b34fb", DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        "0000a624-0000-1000-8000-00805f9b34fb", write, "0000a622-0000-1000-8000-00805f9b34fb", write, FEATURE, read),
                BlePeripheral.service("0000180a-0000-1000-8000-00805f9b34fb", MODEL, read, FIRMWARE, read));
        scale.characteristic(MODEL).setValue("LS212-B".getBytes());
        scale.characteristic(FIRMWARE).setValue("A1".getBytes());
        scale.characteristic(FEATURE).setValue(new byte[]{0x03});
        // Completes the pending GATT connection so the frames below reach a connected client.
        scale.acceptConnection();
        // login: command 8001 and the user key, the device id XOR the MAC (0: the id the front registered)
        scale.send(DATA, 0x10, 0x08, 0x80, 0x01, 0, 0, 0, 0, 0, 0);
        scale.send(DATA, ACK);
        // Login and its ack end with the ready callback, which is given the same object the scan
        // produced.
        assertSame(devices.get(0), devices.get(1));
        // init request with nothing to set; the init response and the start-measure command acked
        scale.send(DATA, 0x10, 0x03, 0x80, 0x02, 0x00);
        scale.send(DATA, ACK);
        scale.send(DATA, ACK);
        // weight frame 8007: flags, 72.5 kg, utc 1700000000, 500 ohm, user 1, status
        scale.send(DATA, 0x10, 0x11, 0x80, 0x07, 0x00, 0xFF, 0x00, 0x02, 0xD5, 0x65, 0x53, 0xF1, 0x00, 0x00, 0x00, 0x01, 0xF4, 0x01, 0x00);

        assertEquals(VUBleManager.SDK_INIT_SUCCESS, (int) codes.get(codes.size() - 1));
        assertSame(devices.get(0), weights.get(0));
        VUWeight weight = (VUWeight) weights.get(1);
        assertEquals(72.5, weight.getWeight(), 1e-9);
        // 72.5 / 1.75²; 66 + 13.7 * 72.5 + 5 * 175 - 6.8 * 30
        assertEquals(23.7, weight.getBMI(), 1e-9);
        assertEquals(1730.2, weight.getBasalMetabolism(), 1e-9);
    }

    /**
     * A connect while the core receives data from another scale fails; once the disconnect has
     * stopped that service, a connect searches for the scale.
     */
    @Test
    public void aConnectWhileTheCoreIsBusyFailsAndALaterOneSearches() {
        VUBleManager manager = VUBleManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> {
        });
        // The helper's address is replaced with this file's MAC, so this scale differs from the
        // other device given to the core.
        VUBleDevice scale = VUBleManagerTest.device("LS212-B", BLEFunctionType.ROSSMAX_FAT_SCALE);
        scale.setId(MAC);
        LsDeviceInfo other = new LsDeviceInfo();
        other.setMacAddress("00:11:22:33:44:A7");
        other.setProtocolType("A6");
        // A second scale with a different address is registered with the core and its data receive
        // service started, leaving the core busy.
        LsBleManager.getInstance().addMeasureDevice(other);
        assertTrue(LsBleManager.getInstance().startDataReceiveService(new ReceiveDataCallback() {
        }));

        assertFalse(manager.connect(scale, 10));
        manager.disconnect(scale);
        assertTrue(manager.connect(scale, 10));
        // Exactly one scan callback is registered after both connects, so the refused connect left
        // no scan running.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    /** A listener whose one method records its first arguments (up to the given index). */
    private static <T> T listener(Class<T> type, String method, int lastArgument, List<Object> calls) {
        // The handler returns null for every method, so it only fits interfaces whose methods
        // return void. For any other method name it records nothing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, called, args) -> {
            if (called.getName().equals(method)) {
                // lastArgument is inclusive: 0 records one argument, 1 records two.
                for (int i = 0; i <= lastArgument; i++) {
                    calls.add(args[i]);
                }
            }
            return null;
        }));
    }
}
