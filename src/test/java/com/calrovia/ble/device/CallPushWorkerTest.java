package com.calrovia.ble.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.history.UpgradeTaskManager;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Call push: a call-service pedometer gets an incoming call through the call-push worker. */
@RunWith(RobolectricTestRunner.class)
public class CallPushWorkerTest {

	private static final String MAC = "C0:00:00:00:00:09";
	private static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";

	private final List<String> results = new ArrayList<String>();
	private final OnSettingListener listener = new OnSettingListener() {
		@Override
		public void onSuccess(String macAddress) {
			results.add("success " + macAddress);
		}

		@Override
		public void onFailure(int errorCode) {
			results.add("failure " + errorCode);
		}
	};
	private LsDeviceInfo device;

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setDeviceType("04");
		device.setProtocolType("WECHAT_CALL_PEDOMETER");
	}

	@After
	public void tearDown() {
		UpgradeTaskManager.getInstance().stopDataReceiveService();
	}

	private static BasePushMessage ringing() {
		BasePushMessage message = new BasePushMessage();
		PhoneStateMessage call = new PhoneStateMessage();
		call.setCallNumber("10086");
		call.setPhoneState(PhoneState.RINGING);
		message.setPhoneStateMessage(call);
		message.setPushType(PacketProfile.PUSH_CALL_MESSAGE);
		return message;
	}

	@Test
	public void ringingCallIsWrittenToTheCallService() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		UpgradeTaskManager.getInstance().addMeasureDevice(device);
		UpgradeTaskManager.getInstance().setGattServiceType(RuntimeEnvironment.getApplication(), GattServiceType.CALL_SERVICE, Arrays.asList(MAC));
		shadowOf(Looper.getMainLooper()).idle();
		// the device answers the read of its model number
		BluetoothGattService info = BlePeripheral.service(BleUuids.DEVICEINFO_SERVICE_UUID.toString(), MODEL, BluetoothGattCharacteristic.PROPERTY_READ);
		info.getCharacteristic(UUID.fromString(MODEL)).setValue("LS405".getBytes());
		BlePeripheral peripheral = new BlePeripheral(MAC, info, BlePeripheral.service(BleUuids.PEDOMETER_ANCS_SERVICE_UUID.toString(),
				BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE,
				BleUuids.PEDOMETER_ANCS_INDICATE_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_INDICATE));
		peripheral.acceptConnection();

		DeviceUserInfoManager.getInstance().sendPushMessage(MAC, ringing(), listener);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("0108010105" + HexUtils.toHexString("10086".getBytes()), HexUtils.toHexString(peripheral.lastWritten()));
		assertEquals(Arrays.asList("success " + MAC), results);
	}

	@Test
	public void aCallForAWorkerNotConnectedFailsWith7() {
		Map<String, ProtocolHandler> workers = ReflectionHelpers.getField(UpgradeTaskManager.getInstance(), "workers");
		workers.put(MAC, new CallPushWorker(MAC, device, RuntimeEnvironment.getApplication()));

		DeviceUserInfoManager.getInstance().sendPushMessage(MAC, ringing(), listener);

		assertEquals(Arrays.asList("failure 7"), results);
	}
}
