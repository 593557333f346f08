package com.calrovia.ble.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.history.UpgradeTaskManager;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Data receive from an A3 scale: measure device, data-receive service, the scale's handshake, then a weight record. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

	private static final String MAC = "00:11:22:33:44:20";
	private static final String UPLOAD = BleUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID.toString();
	private static final String MEASUREMENT = BleUuids.WEIGHT_SCALE_MEASUREMENT_UUID.toString();

	private final List<Object> results = new ArrayList<Object>();

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		LsBleManager.getInstance().stopDataReceiveService();
	}

	@Test
	public void anA3ScaleHandsItsWeightRecordToTheCallback() {
		LsBleManager manager = LsBleManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		LsDeviceInfo scale = new LsDeviceInfo();
		scale.setMacAddress(MAC);
		scale.setBroadcastID("A1B2C3D4");
		scale.setDeviceType("02");
		scale.setProtocolType("A3_1");
		scale.setPassword("01020304");
		manager.addMeasureDevice(scale);
		assertTrue(manager.startDataReceiveService(new ReceiveDataCallback() {
			@Override
			public void onDeviceConnectStateChange(DeviceConnectState state, String deviceId) {
				results.add(state);
			}

			@Override
			public void onReceiveWeightData_A3(WeightData_A3 data) {
				results.add(data);
			}
		}));

		int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
		BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(BleUuids.FAT_SCALE_A3_PHILIPS_SERVICE_UUID.toString(),
				MEASUREMENT, indicate, UPLOAD, indicate,
				BleUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE));
		peripheral.acceptConnection();
		// the random number: XOR result, broadcast id and clock are written in turn (no user info stored: that step goes on)
		peripheral.send(UPLOAD, 0xA1, 0x11, 0x22, 0x33, 0x44);
		assertEquals(0x52, peripheral.lastWritten()[0]);
		assertEquals(OperationState.WAITING_TO_RECEIVE_DATA, ((DeviceConnection) UpgradeTaskManager.getInstance().getProtocolHandler(MAC)).operationState);
		// 72.5 kg, utc 1700000000, no impedance, user 1, no append record
		peripheral.send(MEASUREMENT, 0x00, 0xFF, 0x00, 0x02, 0xD5, 0x65, 0x53, 0xF1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00);

		assertEquals(DeviceConnectState.CONNECTED_SUCCESS, results.get(0));
		WeightData_A3 weight = (WeightData_A3) results.get(1);
		assertEquals(72.5, weight.getWeight(), 1e-6);
		assertEquals(1700000000L, weight.getUtc());
	}
}
