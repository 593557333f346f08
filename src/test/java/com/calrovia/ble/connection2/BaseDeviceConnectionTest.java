package com.calrovia.ble.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Message;

import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.UpgradeQueueFactory;
import com.calrovia.ble.worker.packet.GattStatus;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BaseDeviceConnectionTest {
	static final String MAC = "AA:BB:CC:DD:EE:10";
	static final UUID NOTIFY = UUID.fromString("0000a601-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("0000a602-0000-1000-8000-00805f9b34fb");
	static final UUID MODEL = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");

	static class Events extends ConnectCallback {
		final List<String> list = new ArrayList<String>();
		@Override public void onConnectStateChanged(String m, DeviceConnectState s) { list.add("state " + s); }
		@Override public void onCharacteristicStatus(CharacteristicStatus s, boolean b, UUID a, UUID c) { list.add(s.toString()); }
		@Override public void onCharacteristicWrite(UUID a, UUID c, byte[] d, GattStatus s) { list.add("write"); }
		@Override public void onConnectTimeout(String m) { list.add("timeout"); }
	}

	static class Worker extends BaseDeviceConnection {
		final List<String> hooks = new ArrayList<String>();
		Worker() { super(MAC); LsDeviceInfo info = new LsDeviceInfo(); info.setMacAddress(MAC); init(MAC, info, RuntimeEnvironment.getApplication()); }
		@Override public void connect(BluetoothDevice d, Queue<OperationState> q, boolean a, OperatingStatus s) { }
		@Override public void connectByAddress(String m, Queue<OperationState> q, OperatingStatus s) { connectDevice(m, q, new Events(), s); }
		@Override public void handlePushMessage(BasePushMessage m) { }
		@Override protected void reconnect() { }
		@Override protected void handleMessage(Message msg) { }
		@Override protected void onReadCharacterTimeout(GattMessage m) { hooks.add("read"); }
		@Override protected void onEnableCharacteristicTimeout(GattMessage m) { hooks.add("enable"); }
		@Override protected void onWriteTimeout(GattMessage m) { hooks.add("write"); }
		@Override public DeviceUpgradeStatus getUpgradeStatus() { return null; }
	}

	@Before
	public void setUp() {
		Singletons.reset();
	}

	@Test
	public void connectRunsTheStepsAndOneGattOperationAtATime() {
		BluetoothAdapter.getDefaultAdapter().enable();
		Worker worker = new Worker();
		Events events = new Events();
		LsDeviceInfo a5 = new LsDeviceInfo();
		a5.setProtocolType("A5");
		assertTrue(worker.connectDevice(MAC, UpgradeQueueFactory.createQueue(a5), events, OperatingStatus.SYNCING));
		assertFalse("refused unless FREE", worker.connectDevice(MAC, UpgradeQueueFactory.createQueue(a5), events, OperatingStatus.SYNCING));
		BluetoothGatt gatt = worker.bluetoothGatt;
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		BluetoothGattService service = BlePeripheral.service(BleUuids.DEVICEINFO_SERVICE_UUID.toString(),
				NOTIFY.toString(), BluetoothGattCharacteristic.PROPERTY_INDICATE, WRITE.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE,
				MODEL.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
		service.getCharacteristic(MODEL).setValue("M1".getBytes());
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(service.getCharacteristic(NOTIFY));
		BluetoothGattCallback callback = shadow.getGattCallback();
		callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

		assertEquals(OperationState.READ_DEVICE_INFO, worker.nextStep());
		assertTrue(worker.needsDeviceInfo());
		assertTrue(worker.readCharacteristics(null));
		assertTrue(worker.enableCharacteristics(null, worker.gattProfile.getCharacteristics()));
		assertEquals(CharacteristicStatus.ENABLE_DONE, worker.getCharacteristicStatus());
		worker.writeCharacteristic(new byte[] { 1, 2 }, null, WRITE, 2, PacketProfile.UNKNOWN, GattStatus.UNKNOWN);
		assertFalse("a write waits for executeNextCommand", events.list.contains("write"));
		worker.executeNextCommand();
		assertEquals("[1, 2]", java.util.Arrays.toString(shadow.getLatestWrittenBytes()));
		assertTrue(events.list.containsAll(java.util.Arrays.asList("state CONNECTED_GATT", "READ_DONE", "ENABLE_CHARACTERISTIC", "ENABLE_DONE", "write")));

		callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(DeviceConnectState.DISCONNECTED, worker.getConnectState());
	}

	@Test
	public void aConnectThatNeverCompletesTimesOut() {
		BluetoothAdapter.getDefaultAdapter().enable();
		Worker worker = new Worker();
		Events events = new Events();
		assertTrue(worker.connectDevice(MAC, null, events, OperatingStatus.PAIRING));
		ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
		assertEquals("[timeout, state DISCONNECTED]", events.list.toString());
	}
}
