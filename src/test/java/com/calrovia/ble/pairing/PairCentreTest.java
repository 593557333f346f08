/*
 * Pairing and Wi-Fi tests that run LsBleManager and PairCentre against a BlePeripheral over
 * Robolectric's Bluetooth. The test plays the device with send and reads the app's writes with
 * lastWritten. The shared PairCallback logs every event to events and answers the device's
 * requests itself, so a flow only completes if the manager asks in the expected order. setUp
 * rebuilds VUBleManager and the singletons before each test, and tearDown terminates it.
 */
package com.calrovia.ble.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.PairCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PairedConfirmInfo;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.worker.BleUuids;
import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pairing and Wi-Fi configuration from the app's calls, each device played by BlePeripheral: the
 * app answers what the device asks (device id, pair confirm, the user of an A3 scale).
 */
@RunWith(RobolectricTestRunner.class)
public class PairCentreTest {

	private static final String MAC = "00:11:22:33:44:55";
	private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;
	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final String UPLOAD = BleUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID.toString();
	private static final String A6_NOTIFY = BleUuids.DEVICE_A6_NOTIFY_DATA_UUID.toString();
	private static final String A5_INDICATE = BleUuids.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.toString();

	/**
	 * Ordered log of callback events; each test compares its toString with the expected flow.
	 */
	private final List<String> events = new ArrayList<String>();
	private final PairCallback app = new PairCallback() {
		@Override
		public void onPairResults(LsDeviceInfo lsDevice, int status) {
			events.add("result " + status);
		}

		@Override
		public void onDeviceOperationCommandUpdate(String macAddress, OperationCommand command, Object value) {
			events.add(command + (value != null ? " " + value : ""));
			// Answering inside the callback keeps the flow going: the device-id request gets a
			// fixed id registered, and the paired-confirm request gets a success confirm.
			if (OperationCommand.CMD_DEVICE_ID == command) {
				LsBleManager.getInstance().registeringDeviceID(macAddress, "0123456789ab", DeviceRegisterState.NORMAL_UNREGISTER);
			} else if (OperationCommand.CMD_PAIRED_CONFIRM == command) {
				LsBleManager.getInstance().inputOperationCommand(macAddress, command, new PairedConfirmInfo(PairedConfirmState.PAIRING_SUCCESS));
			}
		}

		@Override
		public void onDeviceUserInfo(String macAddress, List userList) {
			// Picks the last user in the list; with two users that is number 2, which the A3 test
			// then finds on the device.
			DeviceUserInfo last = (DeviceUserInfo) userList.get(userList.size() - 1);
			events.add("users " + userList.size());
			PairedConfirmInfo choice = new PairedConfirmInfo(PairedConfirmState.PAIRING_SUCCESS);
			choice.setUserNumber(last.getUserNumber());
			choice.setUserName(last.getUserName());
			LsBleManager.getInstance().inputOperationCommand(macAddress, OperationCommand.CMD_PAIRED_CONFIRM, choice);
		}

		@Override
		public void onDeviceUserInfoUpdate(LsDeviceInfo lsDevice, ProductUserInfoType userInfoType) {
			events.add(userInfoType.toString());
		}

		@Override
		public void onWifiPasswordConfigResults(LsDeviceInfo lsDevice, boolean success, int errorCode) {
			events.add("wifi " + success + " " + errorCode);
		}
	};

	@Before
	public void setUp() {
		// VUBleManager keeps a static instance; clearing it through reflection makes getInstance
		// build a new one, so no connection state carries over between tests.
		ReflectionHelpers.setStaticField(VUBleManager.class, "instance", null);
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The error handler ignores every report.
		VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> {
		});
	}

	@After
	public void tearDown() {
		VUBleManager.getInstance().terminate();
	}

	private static LsDeviceInfo device(String type, String protocol, int maxUsers) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setDeviceType(type);
		device.setProtocolType(protocol);
		device.setMaxUserQuantity(maxUsers);
		return device;
	}

	/** An A2/A3 device: its service (upload, download, Wi-Fi), then Device Information with its model. */
	private static BlePeripheral scale(UUID service) {
		// Characteristics are given as UUID and property pairs: upload indicates to the app, while
		// download and the Wi-Fi characteristic accept writes.
		return new BlePeripheral(MAC, BlePeripheral.service(service.toString(), UPLOAD, INDICATE,
				BleUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID.toString(), WRITE,
				BleUuids.WRITE_WIFI_SSID_PASSWORD.toString(), WRITE), deviceInformation());
	}

	private static BluetoothGattService deviceInformation() {
		BluetoothGattService service = BlePeripheral.service(BleUuids.DEVICEINFO_SERVICE_UUID.toString(),
				BleUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID.toString(), READ,
				BleUuids.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID.toString(), READ);
		// These read values become the device's model number and firmware revision; the tests
		// check the model M1.
		service.getCharacteristic(BleUuids.DEVICEINFO_SERVICE_MODEL_CHARACTERISTIC_UUID).setValue("M1".getBytes());
		service.getCharacteristic(BleUuids.DEVICEINFO_SERVICE_FIRMWARE_REVISION_CHARACTERISTIC_UUID).setValue("F1".getBytes());
		return service;
	}

	private void pair(LsDeviceInfo device) {
		// Pairing must be accepted and must leave the manager in PAIRING, which the silent-device
		// test uses to show a second pairing is allowed.
		assertTrue(LsBleManager.getInstance().pairingWithDevice(device, app));
		assertEquals(ManagerStatus.PAIRING, LsBleManager.getInstance().getLsBleManagerStatus());
	}

	/** The device's password, then its random number: the XOR result is written. */
	private static void handshake(BlePeripheral peripheral) {
		peripheral.acceptConnection();
		// A0 carries the password 01020304, stored on the device info as the A2 test asserts; the
		// app's next write must start with 0x21.
		peripheral.send(UPLOAD, 0xA0, 0x01, 0x02, 0x03, 0x04);
		assertEquals(0x21, peripheral.lastWritten()[0] & 0xff);
		// A1 carries the random number; the app's answer to it finishes the handshake.
		peripheral.send(UPLOAD, 0xA1, 0x11, 0x22, 0x33, 0x44);
	}

	private void assertPaired(BlePeripheral peripheral, String expected) {
		// the disconnect command, then the device drops the link
		assertEquals(0x53, peripheral.lastWritten()[0]);
		peripheral.disconnect();
		assertEquals(expected, events.toString());
		assertEquals(ManagerStatus.FREE, LsBleManager.getInstance().getLsBleManagerStatus());
	}

	/** A blood-pressure monitor (A2) has no weight user: the flow goes past the user info to the result. */
	@Test
	public void anA2BloodPressureMonitorPairs() {
		// Type 08 with protocol UNKNOWN and no users; the peripheral offers the blood-pressure
		// service.
		LsDeviceInfo device = device("08", "UNKNOWN", 0);
		BlePeripheral monitor = scale(BleUuids.BLOOD_PRESSURE_SERVICE_UUID);
		pair(device);
		handshake(monitor);

		assertPaired(monitor, "[result 0]");
		assertEquals("01020304", device.getPassword());
		assertEquals("M1", device.getModelNumber());
	}

	/**
	 * An A3 fat scale hands the app its users once it has sent as many as it holds; the app binds one. Its vibration
	 * and voice setting, kept without a weight user, is reported after the user info step.
	 */
	@Test
	public void anA3FatScalePairsWithTheUserTheAppPicks() {
		LsDeviceInfo device = device("02", "A3", 2);
		// Stored before pairing so that the VIBRATION_VOICE update is reported right after the
		// user list.
		DeviceUserInfoManager.getInstance().setUserInfo(MAC, ProductUserInfoType.VIBRATION_VOICE, new Object());
		BlePeripheral scale = scale(BleUuids.FAT_SCALE_A3_SERVICE_UUID);
		pair(device);
		handshake(scale);
		// 0x83 frames carry a user number and a name; after one of two users nothing is reported,
		// since the list goes to the app only when it reaches maxUserQuantity 2.
		scale.send(UPLOAD, 0x83, 1, 'A', 'n', 'n');
		assertTrue(events.isEmpty());
		scale.send(UPLOAD, 0x83, 2, 'B', 'o', 'b');

		assertPaired(scale, "[users 2, VIBRATION_VOICE, result 0]");
		// Number 2 is Bob, the last user, picked in onDeviceUserInfo.
		assertEquals(2, device.getDeviceUserNumber());
	}

	/** An A6 scale: login acknowledged, auth answered, then register and bind, each result after its write is confirmed. */
	@Test
	public void anA6ScaleRegistersAndBinds() {
		BluetoothGattService a6 = BlePeripheral.service(BleUuids.DEVICE_SERVICE_UUID_A6.toString(), A6_NOTIFY, INDICATE,
				BleUuids.DEVICE_A6_NOTIFY_ACK_UUID.toString(), INDICATE, BleUuids.DEVICE_A6_WRITE_DATA_UUID.toString(), WRITE,
				BleUuids.DEVICE_A6_WRITE_ACK_UUID.toString(), WRITE, BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.toString(), READ);
		// the feature: binding and unbinding supported
		a6.getCharacteristic(BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID).setValue(new byte[] { 0x03 });
		BlePeripheral scale = new BlePeripheral(MAC, a6, deviceInformation());
		pair(device("01", "A6", 0));
		scale.acceptConnection();

		// one-frame packets: frame count and index, length, then the command and its data
		scale.send(A6_NOTIFY, 0x10, 0x08, 0x80, 0x01, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06);
		// the login acknowledged, then answered: accepted, its key, mode 1 (bind)
		assertEquals("[16, 10, 0, 1, 1, 1, 2, 3, 4, 5, 6, 1]", Arrays.toString(scale.lastWritten()));
		// The scale confirms one of the app's writes with this frame; each result frame below is
		// sent only after the write before it is confirmed.
		int[] ack = { 0x00, 0x05, 0, 0, 0, 0, 0x01 };
		scale.send(A6_NOTIFY, ack);
		scale.send(A6_NOTIFY, ack);
		// Frame 80 03 with status 01, then 80 04 below with the same status, complete registering
		// and binding.
		scale.send(A6_NOTIFY, 0x10, 0x05, 0x80, 0x03, 0, 0, 0x01);
		scale.send(A6_NOTIFY, ack);
		scale.send(A6_NOTIFY, 0x10, 0x05, 0x80, 0x04, 0, 0, 0x01);

		// The callback answers CMD_DEVICE_ID and CMD_PAIRED_CONFIRM itself, so each appears once
		// before the final result.
		assertEquals("[CMD_DEVICE_ID, CMD_PAIRED_CONFIRM, result 0]", events.toString());
		assertEquals(ManagerStatus.FREE, LsBleManager.getInstance().getLsBleManagerStatus());
	}

	/** An A5 band: login, auth response, the random number shown to the app, the user's confirm. */
	@Test
	public void anA5BandPairsWithTheRandomNumber() {
		BlePeripheral band = new BlePeripheral(MAC, BlePeripheral.service(BleUuids.PEDOMETER_SERVICE_UUID_A5.toString(),
				A5_INDICATE, INDICATE, BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.toString(), WRITE));
		// Used here only to build the frames the band sends.
		A5ProtocolWorker frames = new A5ProtocolWorker(MAC, null);
		pair(device("04", "A5", 0));
		band.acceptConnection();

		send(band, frames.buildResponsePacket(1, new byte[] { 0x01, 0x0A, 0x0B }, 0));
		// 0x5A followed by the ASCII 1234 is the random number, shown to the app as
		// CMD_RANDOM_NUMBER 1234; the 0x5B frame then brings result 0.
		send(band, frames.buildResponsePacket(2, new byte[] { 0x5A, '1', '2', '3', '4' }, 1));
		send(band, frames.buildResponsePacket(2, new byte[] { 0x5B }, 2));

		assertEquals("[CMD_RANDOM_NUMBER 1234, result 0]", events.toString());
		assertEquals(ManagerStatus.FREE, LsBleManager.getInstance().getLsBleManagerStatus());
	}

	private static void send(BlePeripheral peripheral, byte[] frame) {
		int[] bytes = new int[frame.length];
		for (int i = 0; i < frame.length; i++) {
			// Masks each signed byte to 0–255, the int form send takes; without it a byte such as
			// 0xA0 would arrive as -96.
			bytes[i] = frame[i] & 0xff;
		}
		peripheral.send(A5_INDICATE, bytes);
	}

	/** A device that connects and never answers: after the pairing time the app gets -1, and may pair it again. */
	@Test
	public void aSilentDeviceFailsAndCanBePairedAgain() {
		LsDeviceInfo device = device("08", "UNKNOWN", 0);
		BlePeripheral monitor = scale(BleUuids.BLOOD_PRESSURE_SERVICE_UUID);
		pair(device);
		monitor.acceptConnection();

		// Seventy seconds outlast the pairing time, so the timeout reports -1 and frees the
		// manager.
		ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);

		assertEquals("[result -1]", events.toString());
		assertEquals(ManagerStatus.FREE, LsBleManager.getInstance().getLsBleManagerStatus());
		// Pairing the same device again must be accepted, which pair() asserts.
		pair(device);
	}

	/**
	 * Wi-Fi: SSID (when given) and password written to the scale, whose answer is the result:
	 * success, then a refusal of a password without SSID. The device info is read the first time only.
	 */
	@Test
	public void wifiConfigurationReportsTheScalesAnswer() {
		LsDeviceInfo device = device("02", "A3", 0);
		// Two rounds, each against a new peripheral: first with SSID home, then with an empty
		// SSID.
		for (String ssid : new String[] { "home", "" }) {
			BlePeripheral scale = scale(BleUuids.FAT_SCALE_A3_SERVICE_UUID);
			assertTrue(PairCentre.getInstance().configWifiPassword(RuntimeEnvironment.getApplication(), device, ssid,
					"secret", app));
			scale.acceptConnection();
			// The last write must end with the six password bytes.
			assertEquals("secret", new String(scale.lastWritten()).substring(scale.lastWritten().length - 6));

			// 0x81 carries the scale's answer: status 0 in the first round, reported as success,
			// and 1 in the empty-SSID round, reported as failure with error 27.
			scale.send(UPLOAD, 0x81, ssid.isEmpty() ? 1 : 0);
		}

		assertEquals("[wifi true 0, wifi false 27]", events.toString());
		// M1 is the model read from the Device Information service.
		assertEquals("M1", device.getModelNumber());
		assertEquals(ManagerStatus.FREE, LsBleManager.getInstance().getLsBleManagerStatus());
	}
}
