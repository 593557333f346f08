package com.calrovia.ble.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.worker.BleUuids;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectExceptionManagerTest {

	private static final String MAC = "00:11:22:33:44:A5";
	private static final String INDICATE = BleUuids.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.toString();

	@After
	public void tearDown() {
		LsBleManager.getInstance().stopDataReceiveService();
		ConnectExceptionManager.getInstance().setConnectExceptionListener(null);
	}

	/** C11: a synced pedometer drops the link after its login; the app hears of an abnormal disconnect. */
	@Test
	public void aDropAfterTheLoginReachesTheListenerAsAbnormal() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final List<ExcepetionRecord> records = new ArrayList<ExcepetionRecord>();
		ConnectExceptionManager.getInstance().setConnectExceptionListener(new OnConnectExceptionListener() {
			@Override
			public void onConnectException(ExcepetionRecord record) {
				records.add(record);
			}
		});
		LsBleManager manager = LsBleManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		manager.setMeasureDevice(null);
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setProtocolType("A5");
		device.setDeviceType("04");
		device.setFirmwareVersion("F1");
		manager.addMeasureDevice(device);
		// the manager's thread runs late, when the app hears of the drop, as it may on a phone
		Looper looper = null;
		for (Looper each : ShadowLooper.getAllLoopers()) {
			if ("BluetoothExceptionHandler".equals(each.getThread().getName())) {
				looper = each;
			}
		}
		final ShadowLooper exceptions = shadowOf(looper);
		manager.startDataReceiveService(new ReceiveDataCallback() {
			@Override
			public void onDeviceConnectStateChange(DeviceConnectState state, String deviceId) {
				if (DeviceConnectState.DISCONNECTED == state) {
					exceptions.idle();
				}
			}
		});
		BlePeripheral peripheral = new BlePeripheral(MAC, BlePeripheral.service(BleUuids.PEDOMETER_SERVICE_UUID_A5.toString(),
				INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE,
				BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE));
		peripheral.acceptConnection();
		// the A5 login request (sequence 5, key 112233445566); the worker's reply makes it connected
		peripheral.send(INDICATE, 0x01, 0x05, 0xA1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0xD2);
		exceptions.pause();
		peripheral.disconnect();
		exceptions.unPause();

		assertEquals("[ExcepetionRecord [code=1, sw=F1, hw=null]]", records.toString());
	}
}
