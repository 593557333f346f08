package com.calrovia.ble.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.history.UpgradeTaskManager;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** C9: a call-service pedometer gets an incoming call through the call-push worker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallPushWorkerTest.NotifyingGatt.class)
public class CallPushWorkerTest {

	/** The platform's notification switch, which Robolectric leaves unanswered, succeeds. */
	@Implements(BluetoothGatt.class)
	public static class NotifyingGatt extends ShadowBluetoothGatt {
		@Implementation
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
			return true;
		}
	}

	private static final String MAC = "C0:00:00:00:00:09";
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@Test
	public void ringingCallIsWrittenToTheCallService() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setDeviceType("04");
		device.setProtocolType("WECHAT_CALL_PEDOMETER");
		UpgradeTaskManager.getInstance().addMeasureDevice(device);

		UpgradeTaskManager.getInstance().setGattServiceType(RuntimeEnvironment.getApplication(), GattServiceType.CALL_SERVICE, Arrays.asList(MAC));
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothGatt gatt = acceptConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));

		// the device answers the read of its model number
		BluetoothGattCharacteristic model = gatt.getService(BleUuids.DEVICEINFO_SERVICE_UUID).getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"));
		model.setValue("LS405".getBytes());
		shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, model, BluetoothGatt.GATT_SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();

		final List<String> results = new ArrayList<String>();
		BasePushMessage message = new BasePushMessage();
		PhoneStateMessage call = new PhoneStateMessage();
		call.setCallNumber("10086");
		call.setPhoneState(PhoneState.RINGING);
		message.setPhoneStateMessage(call);
		message.setPushType(PacketProfile.PUSH_CALL_MESSAGE);
		DeviceUserInfoManager.getInstance().sendPushMessage(MAC, message, new OnSettingListener() {
			@Override
			public void onSuccess(String macAddress) {
				results.add("success " + macAddress);
			}

			@Override
			public void onFailure(int errorCode) {
				results.add("failure " + errorCode);
			}
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("0108010105" + HexUtils.toHexString("10086".getBytes()), HexUtils.toHexString(shadowOf(gatt).getLatestWrittenBytes()));
		assertEquals(Arrays.asList("success " + MAC), results);
	}

	private static BluetoothGatt acceptConnection(BluetoothDevice remote) {
		BluetoothGattService info = new BluetoothGattService(BleUuids.DEVICEINFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		info.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		BluetoothGattService calls = new BluetoothGattService(BleUuids.PEDOMETER_ANCS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		calls.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(BleUuids.PEDOMETER_ANCS_INDICATE_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
		indicate.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		calls.addCharacteristic(indicate);
		List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		shadowOf(gatt).addDiscoverableService(info);
		shadowOf(gatt).addDiscoverableService(calls);
		shadowOf(gatt).notifyConnection(remote.getAddress());
		shadowOf(Looper.getMainLooper()).idle();
		return gatt;
	}
}
