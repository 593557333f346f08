/*
 * Checks VUBleManager's life cycle under Robolectric. init reports the expiry error and then
 * success, starts the core singleton LsBleManager and registers a local receiver for
 * GATT-connected broadcasts. terminate clears AppContext and that receiver. Each test starts from
 * freshProcess because both managers are process singletons. connected is shared setup: it inits
 * with a code-recording listener and connects one observed blood-pressure device through the test
 * monitor, so later tests can check what a second init, or close then terminate, leaves behind.
 */
package com.lormetro.vuioht;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnSettingListener;
import com.lormetro.vuioht.utility.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start and init: the host starts the manifest's application, whose init reports the evaluation
 * expiry; an app calling init with its own listener goes on past that report. Close and terminate
 * leave nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
public class VUMeasurementApplicationTest {

    /**
     * The exact text init reports with its first error code; the crash test expects it after the
     * prefix the application adds.
     */
    private static final String EXPIRY = "Evaluation Time's up. Please contact to Example Vendor https://www.vendor.example";

    @Before
    public void setUp() {
        // both managers are process singletons: each test starts them afresh
        VUBleManagerTest.freshProcess();
    }

    /**
     * The host's start: the application the manifest names, created and attached as Android does;
     * its onCreate turns init's expiry report into a crash, as coded. (The other tests run in a
     * plain Application, robolectric.properties.)
     */
    @Test
    public void theManifestsApplicationCrashesOnTheExpiryReport() throws Exception {
        // The class name is read from the real manifest, so the test follows whichever application
        // class the manifest names.
        String name = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null).getApplicationName();
        // newApplication creates the class and attaches the base context without calling onCreate,
        // which leaves the crash for the assert below.
        Application application = Instrumentation.newApplication(Class.forName(name), RuntimeEnvironment.getApplication());

        // onCreate runs inside assertThrows, so the crash is caught and its message can be
        // checked.
        RuntimeException crash = assertThrows(RuntimeException.class, application::onCreate);
        assertEquals("Init SDK error:" + EXPIRY, crash.getMessage());
    }

    @Test
    public void initReportsTheExpiryStartsTheCoreAndTerminateReleasesIt() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> codes = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        VUBleManager manager = VUBleManager.getInstance();
        manager.init(context, (code, message) -> {
            codes.add(code);
            messages.add(message);
        });

        // Init does not stop at the expiry error: success follows it, in that order.
        assertEquals(Arrays.asList(VUBleManager.SDK_INIT_ERROR, VUBleManager.SDK_INIT_SUCCESS), codes);
        assertEquals(EXPIRY, messages.get(0));
        // After init the core's static Bluetooth state matches the adapter's current state.
        assertEquals(BluetoothAdapter.getDefaultAdapter().getState(), LsBleManager.currentBluetoothState);
        // an initialised core refuses a setting for its missing device (1), not for itself (-2)
        final List<Integer> failures = new ArrayList<>();
        LsBleManager.getInstance().updateWeightScaleSetting(null, null, null, new OnSettingListener() {
            @Override
            public void onSuccess(String macAddress) {
            }

            @Override
            public void onFailure(int errorCode) {
                failures.add(errorCode);
            }
        });
        assertEquals(Arrays.asList(1), failures);
        // sendBroadcast returns true only when a registered receiver matched the action, so this
        // shows that init registered one for GATT-connected.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        Intent event = new Intent("com.lormetro.managermentsdk.ACTION_GATT_CONNECTED")
                .putExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE", new VUBleDevice());
        assertTrue(broadcasts.sendBroadcast(event));

        manager.terminate();

        assertNull(AppContext.getContext());
        // False now: terminate unregistered that receiver, and nothing else listens for this
        // action.
        assertFalse(broadcasts.sendBroadcast(event));
    }

    /** On a phone without Bluetooth init reports the error and no success. */
    @Test
    public void initWithoutBluetoothReportsItsErrorOnly() {
        // Makes the default adapter look absent, so init's Bluetooth check fails.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final List<Integer> codes = new ArrayList<>();

        VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> codes.add(code));

        // The expiry error still comes first, then the Bluetooth error, and no success code.
        assertEquals(Arrays.asList(VUBleManager.SDK_INIT_ERROR, VUBleManager.SDK_INIT_ERROR_BLE_ERROR), codes);
    }

    /** An app's connected device, after init with a listener that records the codes. */
    private VUBleDevice connected(VUBleManager manager, List<Integer> codes) {
        // Bluetooth is turned on before init and connect, so the link below starts with the
        // adapter enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> codes.add(code));
        VUBleDevice device = VUBleManagerTest.device("BP-1", BLEFunctionType.BLOOD_PRESSURE);
        manager.addObserveDevice("bedroom", device);
        // Connect must open a GATT here; the monitor then completes the link, which takes the
        // device to STATE_CONNECT_READY.
        assertTrue(manager.connect(device, 10));
        VUBleManagerTest.monitor().acceptConnection();
        assertEquals(VUBleDevice.STATE_CONNECT_READY, device.getConnectionState());
        return device;
    }

    @Test
    public void aSecondInitReportsOnceAndKeepsTheConnection() {
        VUBleManager manager = VUBleManager.getInstance();
        VUBleDevice device = connected(manager, new ArrayList<>());
        final List<Integer> codes = new ArrayList<>();

        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> codes.add(code));

        assertEquals(Arrays.asList(VUBleManager.SDK_INIT_ERROR, VUBleManager.SDK_INIT_SUCCESS), codes);
        // The connected device is refused, and only the helper's one GATT exists, so the second
        // init kept the old link instead of opening another.
        assertFalse(manager.connect(device, 10));
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(VUBleManagerTest.MAC)).getBluetoothGatts().size());
    }

    @Test
    public void closeLeavesNoConnectionReceiverOrScanAndAfterTerminateInitStartsAgain() {
        VUBleManager manager = VUBleManager.getInstance();
        final List<Integer> codes = new ArrayList<>();
        VUBleDevice device = connected(manager, codes);
        // Granted so the scan below can start, which gives close a scan to stop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        manager.startScan(null, 0);

        manager.close();
        // Lets anything close posted run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, VUBleManagerTest.bondReceivers());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The device is still observed after close, and connect succeeds again even after it is
        // removed from the observe list.
        assertTrue(manager.delObserveDevice(device));
        assertTrue(manager.connect(device, 10));

        manager.terminate();
        codes.clear();
        // A new init after terminate reports the same codes as the first and registers no second
        // bond receiver.
        manager.init(RuntimeEnvironment.getApplication(), (code, message) -> codes.add(code));

        assertEquals(Arrays.asList(VUBleManager.SDK_INIT_ERROR, VUBleManager.SDK_INIT_SUCCESS), codes);
        assertEquals(0, VUBleManagerTest.bondReceivers());
        // True again: this init registered a new GATT-connected receiver.
        assertTrue(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.lormetro.managermentsdk.ACTION_GATT_CONNECTED")
                        .putExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE", device)));
    }
}
