/*
 * Checks the connection-exception report by letting a simulated pedometer accept and then
 * immediately drop the link four times while data receiving runs. Both the main looper and the
 * exception handler's looper are driven by hand. The listener collects every record, and exactly
 * one is expected.
 */
package com.calrovia.ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.worker.BleUuids;
import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectExceptionManagerTest {

	private static final String MAC = "00:11:22:33:44:A5";

	@After
	public void tearDown() {
		// Stops the service and drops the listener before terminate, so no record or reconnect
		// from this test reaches the next one.
		LsBleManager.getInstance().stopDataReceiveService();
		ConnectExceptionManager.getInstance().setConnectExceptionListener(null);
		VUBleManager.getInstance().terminate();
	}

	/** Connection-exception reports: a pedometer whose link falls right after each connect is reported as frequently dropping. */
	@Test
	public void fourDropsRightAfterTheConnectsAreAFrequentDisconnect() {
		// The adapter is enabled before reset and init, since a fresh manager reads its state.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Singletons.reset();
		VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> {
		});
		final List<ExcepetionRecord> records = new ArrayList<ExcepetionRecord>();
		ConnectExceptionManager.getInstance().setConnectExceptionListener(new OnConnectExceptionListener() {
			@Override
			public void onConnectException(ExcepetionRecord record) {
				records.add(record);
			}
		});
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setProtocolType("A5");
		device.setDeviceType("04");
		// F1 comes back as sw in the record; no hardware version is set, hence hw=null.
		device.setFirmwareVersion("F1");
		LsBleManager.getInstance().addMeasureDevice(device);
		LsBleManager.getInstance().startDataReceiveService(new ReceiveDataCallback() {
		});
		ShadowLooper exceptions = null;
		// Finds the looper of the handler thread Singletons keeps alive; exception events queued
		// there run only when it is idled. If no thread has that name, exceptions stays null and
		// the loop below fails.
		for (Looper each : ShadowLooper.getAllLoopers()) {
			if ("BluetoothExceptionHandler".equals(each.getThread().getName())) {
				exceptions = shadowOf(each);
			}
		}
		BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(BleUuids.PEDOMETER_SERVICE_UUID_A5.toString(),
				BleUuids.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_INDICATE));
		for (int drop = 0; drop < 4; drop++) {
			peripheral.acceptConnection();
			// Lets the exception handler see the connect before the drop, and the drop before the
			// reconnect.
			exceptions.idle();
			peripheral.disconnect();
			exceptions.idle();
			// the worker connects again
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		}

		// Four drops give one record, not four: code 4, carrying the firmware version as sw.
		assertEquals("[ExcepetionRecord [code=4, sw=F1, hw=null]]", records.toString());
	}
}
