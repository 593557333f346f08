/*
 * Drives VUBleManager's scan through Robolectric's Bluetooth shadows. setUp gives a fresh process
 * with Bluetooth on and fine location granted, and records every scan callback as text in seen.
 * advertise builds a raw advertisement and hands it straight to every scan callback the shadow
 * scanner holds, then runs the main looper so the manager's reports are in seen before the
 * asserts. The scan tests need startScan to have registered its callback before advertise runs.
 * The last two tests check the preset filter lists and the builder without scanning.
 */
package com.lormetro.vuioht;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan with filters: the preset lists and the builder, then startScan and stopScan as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class VUBleScanFilterTest {

    /**
     * Scan events in arrival order: each found device as its id and function list, and the string
     * finish when a scan ends.
     */
    private final List<Object> seen = new ArrayList<>();
    private VUBleManager manager;

    @Before
    public void setUp() {
        VUBleManagerTest.freshProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Granted up front so every scan below runs with the location permission in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager = VUBleManager.getInstance();
        // The init listener ignores its reports; only the scan callback matters here.
        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> {
        });
        manager.setScanCallback(new VUScanCallback() {
            @Override
            public void onScanFinish() {
                seen.add("finish");
            }

            @Override
            public void onScanResult(VUBleDevice device) {
                seen.add(device.getId() + " " + device.getFunctionTypeList());
            }
        });
    }

    /** A device advertises its name and 16-bit service UUIDs; the scanner hands the advertisement on. */
    private static void advertise(String mac, String name, int... uuids) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Two AD structures of two header bytes each, plus two bytes per UUID and one per name
        // character; for RM_BPM with two UUIDs that is 4 + 6 + 4 = 14 bytes.
        byte[] bytes = new byte[4 + name.length() + 2 * uuids.length];
        // An AD length counts its type byte plus its data, so with two UUIDs it is 1 + 4 = 5; type
        // 0x03 marks a complete list of 16-bit service UUIDs.
        bytes[0] = (byte) (1 + 2 * uuids.length);
        bytes[1] = 0x03;
        for (int i = 0; i < uuids.length; i++) {
            // Each UUID goes in low byte first, as the advertising format wants: 0x1810 is written
            // as 0x10, 0x18.
            bytes[2 + 2 * i] = (byte) uuids[i];
            bytes[3 + 2 * i] = (byte) (uuids[i] >> 8);
        }
        // The name structure starts right after the UUID list, at index 6 with two UUIDs; its type
        // 0x09 is the complete local name.
        int at = 2 + 2 * uuids.length;
        bytes[at] = (byte) (1 + name.length());
        bytes[at + 1] = 0x09;
        // Copies name.length() bytes, so the name must be single-byte characters for the count to
        // match the array.
        System.arraycopy(name.getBytes(), 0, bytes, at + 2, name.length());
        // RSSI and timestamp are fixed; only the device and its record change between calls.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Runs what the manager posted to the main looper, so its report is already in seen when
        // advertise returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanWithPresetAndBuiltFiltersFindsOnlyMatchingDevicesAndEndsOnItsTimeout() {
        // Copied so that adding the address filter leaves the preset list itself unchanged.
        List<VUBleScanFilter> filters = new ArrayList<>(VUBleScanFilter.generateRossmaxBloodPressureScanFilterList());
        filters.add(new VUBleScanFilter.Builder().setMacAddress("00:11:22:33:44:77").build());

        // A 2-second timeout; idleFor below moves the main looper clock by exactly that, which
        // ends the scan.
        manager.startScan(filters, 2);
        advertise("00:11:22:33:44:55", "RM_BPM", 0x1810, 0x180A);
        // This device advertises the same 0x1810 service but under another name, and it must not
        // be reported.
        advertise("00:11:22:33:44:66", "BPM", 0x1810);
        // Found only through the address filter the builder made.
        advertise("00:11:22:33:44:77", "Scale", 0x78A2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Order matters: devices appear as advertised, and finish comes only after the timeout.
        assertEquals(Arrays.asList("00:11:22:33:44:55 [ROSSMAX_BLOOD_PRESSURE, DEVICE_INFO]",
                "00:11:22:33:44:77 [GOLDEN_WEIGHT]", "finish"), seen);
    }

    /** A stop while Bluetooth is off still ends the scan: once Bluetooth is back a new scan runs to its timeout. */
    @Test
    public void aScanStoppedWhileBluetoothIsOffStartsAgainAndEnds() {
        // Started with timeout 0, then Bluetooth goes off before stopScan is called.
        manager.startScan(null, 0);
        manager.disable();
        manager.stopScan();
        manager.enable();

        // The new scan must start even though the earlier one was stopped while the adapter was
        // off.
        manager.startScan(null, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Arrays.asList("finish"), seen);
    }

    /**
     * True only when a single filter carries both the name and the full 128-bit UUID and has no
     * address, so a preset that also pinned an address would not count.
     */
    private static boolean hasFilter(List<VUBleScanFilter> list, String name, String uuid) {
        for (VUBleScanFilter filter : list) {
            if (name.equals(filter.getDeviceName())
                    && ParcelUuid.fromString(uuid).equals(filter.getServiceUuid())
                    && filter.getMacAddress() == null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void allDeviceListJoinsTheDevicePresets() {
        List<VUBleScanFilter> all = VUBleScanFilter.generateAllDeviceScanFilterList();

        assertTrue(hasFilter(all, "RM_BPM", "00001810-0000-1000-8000-00805f9b34fb"));
        assertTrue(hasFilter(all, "Tysonbio_BGM", "0000fc00-0000-1000-8000-00805f9b34fb"));
        assertTrue(hasFilter(all, "LS212-B", "0000a602-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void builderTakesOnlyAValidMacAddress() {
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder().setMacAddress("00:11:22:AA:BB:CC");
        // A five-octet address is rejected and keeps the earlier valid one in place rather than
        // clearing it.
        builder.setMacAddress("00:11:22:AA:BB");

        assertEquals("00:11:22:AA:BB:CC", builder.build().getMacAddress());
        // Dashes as separators are refused, so a filter given only such an address builds with
        // none.
        assertNull(new VUBleScanFilter.Builder().setMacAddress("00-11-22-AA-BB-CC").build().getMacAddress());
    }
}
