/*
 * Drives a CallPushWorker over Robolectric's Bluetooth shadows against a BlePeripheral fake. The
 * device is added as a call pedometer, the call service is set for its MAC, and the peripheral
 * exposes a device-info service and the ANCS service. Pushes are triggered by a phone-state
 * broadcast, by LsBleManager.pushDeviceMessage and by device indications, and the raw frames the
 * peripheral recorded are checked. Queued Bluetooth callbacks and broadcasts run only when the
 * main looper is idled, so every step is followed by idle or idleFor. The SDK is started in setUp
 * and terminated in tearDown.
 */
package com.calrovia.ble.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.lormetro.vuioht.VUBleManager;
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

/** Call and message push: a call-service pedometer gets the phone's ringing call and a message. */
@RunWith(RobolectricTestRunner.class)
public class CallPushWorkerTest {

	private static final String MAC = "C0:00:00:00:00:09";
	/**
	 * The standard Bluetooth Model Number String characteristic, which the worker reads after
	 * connecting.
	 */
	private static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";
	/**
	 * The characteristic the device uses to send its requests and its hang-up to the phone.
	 */
	private static final String INDICATE = BleUuids.PEDOMETER_ANCS_INDICATE_CHARACTERISTIC_UUID.toString();

	/**
	 * Filled by the listener with strings such as "success MAC" or "failure 7", in call order.
	 */
	private final List<String> results = new ArrayList<String>();
	private final OnSettingListener listener = new RecordingSettingListener(results);
	private LsDeviceInfo device;

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the app starts the SDK; tearDown ends it
		VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> {
		});
		// The type and protocol strings mark this device as a call pedometer, the kind the call
		// service serves.
		device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setDeviceType("04");
		device.setProtocolType("WECHAT_CALL_PEDOMETER");
	}

	@After
	public void tearDown() {
		VUBleManager.getInstance().terminate();
	}

	/**
	 * Builds a ringing-call push directly, skipping the broadcast. Only the unconnected-worker
	 * test uses it.
	 */
	private static BasePushMessage ringing() {
		BasePushMessage message = new BasePushMessage();
		PhoneStateMessage call = new PhoneStateMessage();
		call.setCallNumber("10086");
		call.setPhoneState(PhoneState.RINGING);
		message.setPhoneStateMessage(call);
		message.setPushType(PacketProfile.PUSH_CALL_MESSAGE);
		return message;
	}

	/** The call service set for the pedometer, which connects and reads its model number. */
	private BlePeripheral connectCallService() {
		// Grants BLUETOOTH_CONNECT before the service starts, since newer Android versions require
		// it for GATT connections.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		// The device is added to the measure list before setGattServiceType names its MAC. The
		// idle lets the service's start-up run on the main looper.
		DataReceiveManager.getInstance().addMeasureDevice(device);
		DataReceiveManager.getInstance().setGattServiceType(RuntimeEnvironment.getApplication(), GattServiceType.CALL_SERVICE, Arrays.asList(MAC));
		shadowOf(Looper.getMainLooper()).idle();
		BluetoothGattService info = BlePeripheral.service(BleUuids.DEVICEINFO_SERVICE_UUID.toString(), MODEL, BluetoothGattCharacteristic.PROPERTY_READ);
		// The model value the worker reads once connected.
		info.getCharacteristic(UUID.fromString(MODEL)).setValue("LS405".getBytes());
		// The ANCS service takes written frames and indicates the device's requests back.
		BlePeripheral peripheral = new BlePeripheral(MAC, info, BlePeripheral.service(BleUuids.PEDOMETER_ANCS_SERVICE_UUID.toString(),
				BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE,
				INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE));
		// Lets the connection the service started complete.
		peripheral.acceptConnection();
		return peripheral;
	}

	@Test
	public void aRingingCallOfThePhoneIsWrittenToTheCallPedometer() {
		BlePeripheral peripheral = connectCallService();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// frame 1 of 14 bytes: call command, ringing, the number's length and its digits
		assertEquals(1, peripheral.written.size());
		// Worked trace for the 11-digit number: frame 01, length 0x0E = 14, which is the call
		// command 01, the state 01, the length byte 0x0B = 11, and the 11 digits (3 + 11 = 14).
		assertEquals("010E01010B" + HexUtils.toHexString("13800138000".getBytes()), HexUtils.toHexString(peripheral.written.get(0)));
	}

	@Test
	public void aMessageIsWrittenToTheCallPedometerAndItsRequestAnswered() {
		BlePeripheral peripheral = connectCallService();
		// Twenty bytes whose first matches the command 0xA1 and the rest run 1 to 19, so each
		// frame's slice can be told apart.
		final byte[] sms = new byte[20];
		sms[0] = (byte) 0xA1;
		for (int i = 1; i < sms.length; i++) {
			sms[i] = (byte) i;
		}

		// The message is written whole first, as written.get(0) shows. It is sent again in frames
		// only when the device asks for it.
		LsBleManager.getInstance().pushDeviceMessage(MAC, new DeviceMessage() {
			{
				setCmd(0xA1);
				setData(sms);
			}
		}, listener);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the device asks for the message: it comes in frames of number, length and 18 bytes at most
		peripheral.send(INDICATE, 0x01, 0x01, 0xA1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(3, peripheral.written.size());
		assertArrayEquals(sms, peripheral.written.get(0));
		// Frame 1 has length 0x12 = 18: A1 plus bytes 1 to 17. Frame 2 has length 2: bytes 0x12
		// and 0x13, which are 18 and 19. That gives 18 + 2 = 20, the message's length.
		assertEquals("0112A1" + HexUtils.toHexString(Arrays.copyOfRange(sms, 1, 18)), HexUtils.toHexString(peripheral.written.get(1)));
		assertEquals("02021213", HexUtils.toHexString(peripheral.written.get(2)));
		// The listener hears one success once the message has been sent.
		assertEquals(Arrays.asList("success " + MAC), results);
	}

	@Test
	public void aHangUpOnTheCallPedometerWherePhonesCannotEndCallsLeavesThePushesGoing() {
		BlePeripheral peripheral = connectCallService();

		// the wearer hangs up on the device: frame 1, length 2, call state, hang up; this
		// platform's telephony service has no endCall()
		peripheral.send(INDICATE, 0x01, 0x02, 0x04, 0x02);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Only the ringing frame is written after the hang-up: the frame that is written shows the
		// pushes are still going.
		assertEquals(1, peripheral.written.size());
	}

	@Test
	public void aCallForAWorkerNotConnectedFailsWith7() {
		// The worker is put straight into the map and never connected.
		Map<String, ProtocolHandler> workers = ReflectionHelpers.getField(DataReceiveManager.getInstance(), "workers");
		workers.put(MAC, new CallPushWorker(MAC, device, RuntimeEnvironment.getApplication()));

		// With no connection, the push is refused at once with 7, before any looper idling.
		DeviceUserInfoManager.getInstance().sendPushMessage(MAC, ringing(), listener);

		assertEquals(Arrays.asList("failure 7"), results);
	}
}
