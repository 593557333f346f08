/*
 * Tests VUBleManager as an app uses it under Robolectric. It covers the adapter and location
 * permission helpers, observed devices kept across new manager objects, and connect and disconnect
 * against a scripted BlePeripheral, including failed GATT answers, a failed pairing, a connect
 * timeout, a status-133 failure and a drop. The last test drives BleDeviceConnection alone. setUp
 * gives every test a new manager with a listener that logs init codes, then clears that log.
 * Listener calls go through recorder(), which appends each method name to events in call order and
 * keeps its arguments in calls, so tests can assert both the sequence and the values. The static
 * helpers are package-visible so other tests can reuse them.
 */
package com.lormetro.vuioht;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.calrovia.ble.Singletons;
import com.lormetro.vuioht.ble.BleDeviceConnection;
import com.lormetro.vuioht.ble.BlePeripheral;
import com.lormetro.vuioht.bloodpressure.DeviceInfoProcessor;
import com.lormetro.vuioht.bloodpressure.X5Processor;
import com.lormetro.vuioht.model.device_data.VUBloodPressure;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The adapter and permission helpers, the observed devices and connect as an app uses them: from
 * init with its listener, the device played by the peripheral stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VUBleManagerTest {

    /**
     * Shared address: device() and monitor() both use it, so the VUBleDevice and the peripheral
     * denote the same remote device.
     */
    static final String MAC = "00:11:22:33:44:55";
    static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";
    static final String SERIAL = "00002a25-0000-1000-8000-00805f9b34fb";
    static final String MEASUREMENT = "00002a35-0000-1000-8000-00805f9b34fb";
    static final String CUFF = "00002a36-0000-1000-8000-00805f9b34fb";
    static final String COMMAND = "00001212-0000-1000-8000-00805f9b34fb";
    /**
     * The Client Characteristic Configuration descriptor that BLE uses to turn notifications and
     * indications on; the glucose test reads its value.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener method names in call order; setUp's init listener also adds "init <code>" entries.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Arguments of the latest call for each method name; a repeated call overwrites the earlier
     * entry.
     */
    private final Map<String, Object[]> calls = new HashMap<>();
    private VUBleManager manager;

    /**
     * Drops the process singletons: the managers, and the broadcast manager that still holds the
     * receivers of an earlier test's managers.
     */
    static void freshProcess() {
        ReflectionHelpers.setStaticField(VUBleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Singletons.reset();
    }

    @Before
    public void setUp() {
        freshProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = VUBleManager.getInstance();
        manager.init(app, (code, message) -> events.add("init " + code));
        // init may report through its listener at once, so clearing makes each test's events start
        // empty.
        events.clear();
    }

    /** The app's listeners: each call is recorded by its method name, with its arguments. */
    <T> T recorder(Class<T> type) {
        // Returns null for every method, so it only suits listener interfaces whose methods return
        // void.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            events.add(method.getName());
            // Only the last call's arguments are kept per name.
            calls.put(method.getName(), args);
            return null;
        }));
    }

    /**
     * A blood pressure monitor with device information: model and serial read, cuff and measurement
     * sent, records asked for by commands.
     */
    static BlePeripheral monitor() {
        BlePeripheral peripheral = new BlePeripheral(MAC,
                BlePeripheral.service("0000180a-0000-1000-8000-00805f9b34fb",
                        MODEL, BluetoothGattCharacteristic.PROPERTY_READ, SERIAL, BluetoothGattCharacteristic.PROPERTY_READ),
                BlePeripheral.service("00001810-0000-1000-8000-00805f9b34fb",
                        CUFF, BluetoothGattCharacteristic.PROPERTY_NOTIFY, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_INDICATE),
                BlePeripheral.service("00001210-0000-1000-8000-00805f9b34fb", COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE));
        // The trailing space is stored as read. The connect test expects the model as "BP-1", so
        // it is trimmed on the way into the device information.
        peripheral.characteristic(MODEL).setValue("BP-1 ");
        peripheral.characteristic(SERIAL).setValue("SN42");
        return peripheral;
    }

    static VUBleDevice device(String name, BLEFunctionType... functions) {
        VUBleDevice device = new VUBleDevice();
        device.setId(MAC);
        device.setName(name);
        device.setFunctionTypes(Arrays.asList(functions));
        // The connect list is a separate resizable copy, because Arrays.asList is fixed-size; the
        // connect list can then change without touching the function types.
        device.setConnectFunctionTypeList(new ArrayList<>(Arrays.asList(functions)));
        return device;
    }

    /**
     * Counts receivers still registered for bond state changes. Tests expect 0 after a disconnect
     * or a timeout, showing that no bond receiver was left behind.
     */
    static int bondReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                count++;
            }
        }
        return count;
    }

    static void idle() {
        // Runs the tasks already posted to the main looper, where callbacks such as onDisconnected
        // are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adapterAndLocationHelpersAnswerForAnActivityAndASupportFragment() {
        // setUp left the adapter enabled, so disable and then enable each report a change.
        assertTrue(manager.disable());
        assertFalse(manager.isEnabled());
        assertTrue(manager.enable());
        assertTrue(manager.isEnabled());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        assertTrue(manager.isLocationServiceEnable());
        // setUp grants no permission, so fine location starts missing.
        assertFalse(manager.isGetLocationPermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(manager.isGetLocationPermission());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so it has a host activity when it requests the
        // permission below.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "scan").commitNow();
        manager.requestLocationService(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        manager.requestLocationPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        manager.requestLocationPermission(fragment);
        // the host sends a fragment's request on with the fragment's index in the upper bits
        assertEquals(request.requestCode, shadowOf(activity).getLastRequestedPermission().requestCode & 0xffff);

        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The fragment's result uses the same code as the activity's, because the host strips the
        // fragment index shown above.
        int code = request.requestCode;
        assertEquals(VUBleManager.PERMISSION_GRANTED, manager.onRequestPermissionsResult(activity, code, asked, granted));
        assertEquals(VUBleManager.PERMISSION_GRANTED, manager.onRequestPermissionsResult(fragment, code, asked, granted));
        // A denial while the rationale is not to be shown means the user chose not to be asked
        // again, so it counts as ALWAYS_DENIED. With the rationale flag set below, the same denial
        // is a plain DENIED.
        assertEquals(VUBleManager.PERMISSION_ALWAYS_DENIED, manager.onRequestPermissionsResult(activity, code, asked, denied));
        assertEquals(VUBleManager.PERMISSION_ALWAYS_DENIED, manager.onRequestPermissionsResult(fragment, code, asked, denied));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals(VUBleManager.PERMISSION_DENIED, manager.onRequestPermissionsResult(activity, code, asked, denied));
        assertEquals(VUBleManager.PERMISSION_DENIED, manager.onRequestPermissionsResult(fragment, code, asked, denied));
    }

    @Test
    public void observedDevicesAddedEditedDeletedAndClearedAreReadBackByANewManager() {
        VUBleDevice first = device("BP-1", BLEFunctionType.BLOOD_PRESSURE);
        VUBleDevice second = device("BP-2", BLEFunctionType.BLOOD_PRESSURE);
        second.setId("00:11:22:33:44:66");
        assertTrue(manager.addObserveDevice("bedroom", first));
        assertTrue(manager.addObserveDevice("kitchen", second));
        // The same device under a second key is refused, while edit moves it from bedroom to hall.
        assertFalse(manager.addObserveDevice("hall", first));
        assertTrue(manager.editObserveDevice("hall", first));

        // restart() replaces only the manager object and keeps Singletons and the broadcast
        // manager, so the keys read back must outlive that object.
        manager = restart();
        assertEquals(Arrays.asList("hall", "kitchen"), keys());
        assertEquals("BP-1", manager.getObserveDevice("hall").getName());
        assertTrue(manager.delObserveDevice(second));

        manager = restart();
        assertEquals(Collections.singletonList("hall"), keys());
        manager.clearObserveDevice();

        manager = restart();
        // Clearing is read back too: a third manager sees no entries.
        assertTrue(manager.getAllObserveDevice().isEmpty());
    }

    private VUBleManager restart() {
        // Unlike freshProcess, only the manager's static instance is dropped.
        ReflectionHelpers.setStaticField(VUBleManager.class, "instance", null);
        VUBleManager next = VUBleManager.getInstance();
        next.init(app, (code, message) -> {
        });
        return next;
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>(manager.getAllObserveDevice().keySet());
        // Sorted, because the order of the returned map's keys is not relied on.
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void connectReportsReadyWithTheDeviceInformationThenAMeasurementAndDisconnectReports() {
        VUBleDevice device = device("RM_BPM", BLEFunctionType.ROSSMAX_BLOOD_PRESSURE);
        manager.addObserveDevice("bedroom", device);
        manager.setOnConnectionStateChangeListener(recorder(VUBleManager.VUOnConnectionStateChangeListener.class));
        manager.setOnMeasurementReceiveListener(recorder(VUBleManager.VUOnMeasurementReceiveListener.class));
        BlePeripheral peripheral = monitor();

        assertTrue(manager.connect(device, 10));
        peripheral.acceptConnection();

        // Only the ready callback so far, yet the device information reads and the processor setup
        // are already done, as the next assertions show.
        assertEquals(Collections.singletonList("onConnectionReady"), events);
        // The device information processor comes first, then the processor for this function type.
        assertTrue(device.getProfileProcessors().get(0) instanceof DeviceInfoProcessor);
        assertTrue(device.getProfileProcessors().get(1) instanceof X5Processor);
        assertEquals("BP-1", device.getDeviceInfo().getModel());
        assertEquals("SN42", device.getDeviceInfo().getSerial());
        // 120/80 mmHg, mean 93, as SFLOATs; a monitor of this name needs its model first
        peripheral.send(MEASUREMENT, 0x00, 120, 0x00, 80, 0x00, 93, 0x00);
        // Argument 1 is the reading; argument 0 is not checked.
        assertEquals(120, ((VUBloodPressure) calls.get("onBloodPressureReceive")[1]).getSystolic());

        assertTrue(manager.disconnect(device));
        // The disconnect callback is posted, so the main looper must run before the events are
        // compared.
        idle();

        assertEquals(Arrays.asList("onConnectionReady", "onBloodPressureReceive", "onDisconnected"), events);
        assertEquals(VUBleDevice.STATE_DISCONNECTED, device.getConnectionState());
        assertEquals(0, bondReceivers());
    }

    /** Connect of a device that has no connect list still reads the device information first. */
    @Test
    public void connectWithoutAConnectListReadsTheDeviceInformation() {
        VUBleDevice device = device("BP-1");
        device.setConnectFunctionTypeList(null);
        manager.addObserveDevice("bedroom", device);

        manager.connect(device, 10);
        monitor().acceptConnection();

        // A null connect list is replaced by one holding only DEVICE_INFO; the serial read shows
        // it was run.
        assertEquals(Collections.singletonList(BLEFunctionType.DEVICE_INFO), device.getConnectFunctionTypeList());
        assertEquals("SN42", device.getDeviceInfo().getSerial());
    }

    /**
     * Failed answers to a read, a descriptor write and a write leave the queue going: the next
     * command is still sent; a reading without the model read is still reported.
     */
    @Test
    public void connectSurvivesFailedAnswers() {
        VUBleDevice device = device("RM_BPM", BLEFunctionType.ROSSMAX_BLOOD_PRESSURE);
        manager.addObserveDevice("bedroom", device);
        manager.setOnMeasurementReceiveListener(recorder(VUBleManager.VUOnMeasurementReceiveListener.class));
        BlePeripheral peripheral = monitor();
        // Each fail() makes the peripheral answer that operation with an error: the model read,
        // the cuff subscription and the command write.
        peripheral.fail(MODEL);
        peripheral.fail(CUFF);
        peripheral.fail(COMMAND);

        manager.connect(device, 10);
        peripheral.acceptConnection();
        X5Processor monitor = (X5Processor) device.getProfileProcessors().get(1);
        // Two commands in a row: the first write fails, and the second is expected to be sent
        // anyway.
        monitor.fetchRecordsPage0();
        monitor.fetchRecordsPage1();
        idle();

        // The model read failed, so no device information is kept even though the serial could be
        // read.
        assertNull(device.getDeviceInfo());
        // The last bytes written match the command characteristic's value, so a write still
        // followed the failed one.
        assertArrayEquals(peripheral.characteristic(COMMAND).getValue(), peripheral.lastWritten());
        peripheral.send(MEASUREMENT, 0x00, 120, 0x00, 80, 0x00, 93, 0x00);
        assertEquals(120, ((VUBloodPressure) calls.get("onBloodPressureReceive")[1]).getSystolic());
    }

    /** A pairing that fails ends the bond command: the glucose meter's notifications are still enabled. */
    @Test
    public void aFailedPairingLeavesTheQueueGoing() {
        VUBleDevice device = device("Meter", BLEFunctionType.BLOOD_GLUCOSE);
        manager.addObserveDevice("bedroom", device);
        String measurement = "00002a18-0000-1000-8000-00805f9b34fb";
        BlePeripheral meter = new BlePeripheral(MAC, BlePeripheral.service("00001808-0000-1000-8000-00805f9b34fb",
                measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                "00002a52-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE));
        // Makes createBond succeed so a pairing starts; the broadcast below then reports
        // BOND_BONDING ending in BOND_NONE, which is a failed pairing.
        shadowOf(meter.device).setCreatedBond(true);

        manager.connect(device, 10);
        meter.acceptConnection();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, meter.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        idle();

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                meter.characteristic(measurement).getDescriptor(CCCD).getValue());
    }

    /**
     * After a timeout and after a drop the connection is gone and released: connect opens a new
     * one. A failed attempt (133) retried on a new client closes the failed one.
     */
    @Test
    public void connectAgainAfterATimeoutAndAfterADrop() {
        VUBleDevice device = device("BP-1", BLEFunctionType.BLOOD_PRESSURE);
        manager.addObserveDevice("bedroom", device);
        manager.setOnConnectionStateChangeListener(recorder(VUBleManager.VUOnConnectionStateChangeListener.class));
        BlePeripheral peripheral = monitor();

        // The timeout is in seconds: 5 here, and running the looper for 5 seconds fires it.
        assertTrue(manager.connect(device, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Collections.singletonList("onTimeoutExpired"), events);
        // The timeout releases the bond receiver just as a disconnect does.
        assertEquals(0, bondReceivers());

        assertTrue(manager.connect(device, 5));
        List<BluetoothGatt> gatts = shadowOf(peripheral.device).getBluetoothGatts();
        // The newest client is the one this connect opened.
        BluetoothGatt failed = gatts.get(gatts.size() - 1);
        // Status 133 with STATE_DISCONNECTED reports a failed attempt. The failed client must be
        // closed at once, and the next client takes the acceptConnection below.
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(failed).isClosed());
        peripheral.acceptConnection();
        // A drop from the peripheral side, not a disconnect call.
        peripheral.disconnect();

        assertEquals(Arrays.asList("onTimeoutExpired", "onConnectionReady", "onDisconnected"), events);
        assertEquals(0, bondReceivers());
        // The device is still observed after the timeout, the retry and the drop.
        assertTrue(manager.delObserveDevice(device));
    }

    /**
     * The connection itself: a connect for another device while one is under way is refused and
     * keeps the first device; after its timeout it connects again; released, it still takes a drop.
     */
    @Test
    public void aConnectionKeepsItsDeviceConnectsAgainAfterItsTimeoutAndTakesADropAfterRelease() {
        // Used without the manager, so only the connection's own rules apply.
        BleDeviceConnection connection = new BleDeviceConnection();
        VUBleDevice device = device("BP-1");
        VUBleDevice other = device("BP-2");
        other.setId("00:11:22:33:44:66");
        BlePeripheral peripheral = monitor();

        assertTrue(connection.connect(device, 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After its timeout the same device may connect again.
        assertTrue(connection.connect(device, 5));
        // Refused while the first device's connect is under way.
        assertFalse(connection.connect(other, 5));
        peripheral.acceptConnection();
        assertEquals(VUBleDevice.STATE_CONNECT_READY, device.getConnectionState());

        connection.release();
        peripheral.disconnect();
        // Even after release(), the drop still moves the device to DISCONNECTED.
        assertEquals(VUBleDevice.STATE_DISCONNECTED, device.getConnectionState());
    }
}
