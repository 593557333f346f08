/*
 * Runs DeviceConnection workers against BlePeripheral fakes for several device kinds, with
 * LsBleManager's data-receive service doing the connecting. startReceiving registers a device and
 * starts the service with a callback that records connect states and records into results.
 * handshake then takes the link and sends the random number over the upload characteristic, after
 * which the worker writes its protocol steps. commands reduces each written value to its first
 * byte so the order of the steps can be checked. Setting answers arrive through
 * RecordingSettingListener into answers, and the SDK is started per test and terminated after it.
 */
package com.calrovia.ble.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.OnStartMeasuringListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Data receive and settings for an A3 scale, pressure meters (A3, classic) and an A6 scale: the handshake, records, start
 * measuring, a setting, the stop.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

	private static final String MAC = "00:11:22:33:44:20";
	private static final String UPLOAD = BleUuids.UPLOAD_INFORMATION_OR_EVENT_CHARACTERISTIC_UUID.toString();
	private static final String MEASUREMENT = BleUuids.WEIGHT_SCALE_MEASUREMENT_UUID.toString();
	private static final String BP_MEASUREMENT = BleUuids.BLOOD_PRESSURE_MEASUREMENT_CHARACTERISTIC_UUID.toString();

	/**
	 * Mixed entries in arrival order: connect states, WeightData_A3 records, and strings for
	 * pressure records and start-measuring results.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private final List<String> answers = new ArrayList<String>();
	/**
	 * Filled by the listener with strings such as "success MAC", in call order.
	 */
	private final OnSettingListener setting = new RecordingSettingListener(answers);

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the app starts the SDK; tearDown ends it
		VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> {
		});
	}

	@After
	public void tearDown() {
		VUBleManager.getInstance().terminate();
	}

	/** A device started by the data-receive service; the peripheral has not taken its link yet. */
	private BlePeripheral startReceiving(String mac, String type, String protocol, UUID service, String measurement) {
		LsBleManager manager = LsBleManager.getInstance();
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(mac);
		device.setBroadcastID("A1B2C3D4");
		device.setDeviceType(type);
		device.setProtocolType(protocol);
		// The password the handshake combines with the device's random number. Worked: 01020304
		// XOR 11223344 gives 10203040, the bytes after command 20 in the first write.
		device.setPassword("01020304");
		manager.addMeasureDevice(device);
		// Only three callback methods are overridden; the A6 test passes a callback with none.
		assertTrue(manager.startDataReceiveService(new ReceiveDataCallback() {
			@Override
			public void onDeviceConnectStateChange(DeviceConnectState state, String deviceId) {
				results.add(state);
			}

			@Override
			public void onReceiveWeightData_A3(WeightData_A3 data) {
				results.add(data);
			}

			@Override
			public void onReceiveBloodPressureData(BloodPressureData data) {
				results.add(data.getSystolic() + "/" + data.getDiastolic() + " at " + data.getUtc());
			}
		}));
		int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
		// The measurement and upload characteristics indicate, and the download characteristic
		// takes the worker's writes.
		return new BlePeripheral(mac, BlePeripheral.service(service.toString(), measurement, indicate, UPLOAD, indicate,
				BleUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE));
	}

	/** The link taken; the random number: the XOR result and the steps of the device's protocol are written in turn. */
	private static BlePeripheral handshake(BlePeripheral peripheral) {
		peripheral.acceptConnection();
		// Command A1 followed by the four bytes of the random number.
		peripheral.send(UPLOAD, 0xA1, 0x11, 0x22, 0x33, 0x44);
		return peripheral;
	}

	/** The A3 scale past its handshake. */
	private BlePeripheral connectScale() {
		return handshake(startReceiving(MAC, "02", "A3_1", BleUuids.FAT_SCALE_A3_PHILIPS_SERVICE_UUID, MEASUREMENT));
	}

	@Test
	public void anA3ScaleHandsItsWeightRecordsToTheCallbackAndStopReleasesIt() {
		// 20, 21 and 52 are the XOR result, the broadcast id and the clock, as in the pressure
		// test. 51 is written here, where a WeightUserInfo has been stored for the MAC.
		DeviceUserInfoManager.getInstance().setUserInfo(MAC, ProductUserInfoType.WEIGHT_USER_INFO, new WeightUserInfo());
		BlePeripheral peripheral = connectScale();
		assertEquals(Arrays.asList("20", "21", "51", "52"), commands(peripheral));
		// 0x01^0x11 = 0x10, 0x02^0x22 = 0x20, 0x03^0x33 = 0x30, 0x04^0x44 = 0x40.
		assertEquals("2010203040", HexUtils.toHexString(peripheral.written.get(0)));
		// 72.5 kg at utc 1700000000, a frame the parser rejects, 73 kg a second later
		peripheral.send(MEASUREMENT, 0x00, 0xFF, 0x00, 0x02, 0xD5, 0x65, 0x53, 0xF1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00);
		peripheral.send(MEASUREMENT, 0x00);
		peripheral.send(MEASUREMENT, 0x00, 0xD2, 0x00, 0x02, 0xD5, 0x65, 0x53, 0xF1, 0x01, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00);

		// The one-byte frame adds no entry, so there is one state and two records.
		assertEquals(3, results.size());
		assertEquals(DeviceConnectState.CONNECTED_SUCCESS, results.get(0));
		assertEquals(72.5, ((WeightData_A3) results.get(1)).getWeight(), 1e-6);
		assertEquals(1700000000L, ((WeightData_A3) results.get(1)).getUtc());
		assertEquals(1700000001L, ((WeightData_A3) results.get(2)).getUtc());
		// the link is closed; the device's drop afterwards brings no reconnect
		LsBleManager.getInstance().stopDataReceiveService();
		assertFalse(peripheral.isConnected());
		peripheral.disconnect();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After ten seconds of idling the shadow device still holds one GATT, so no new connection
		// was made after the drop.
		assertEquals(1, shadowOf(peripheral.device).getBluetoothGatts().size());
	}

	/** The scale keeps a vibration and voice setting but no weight user: its steps go on to the data. */
	@Test
	public void aSettingIsWrittenToTheA3ScaleAndAnswered() {
		// Only a VIBRATION_VOICE entry is stored, with no WEIGHT_USER_INFO.
		DeviceUserInfoManager.getInstance().setUserInfo(MAC, ProductUserInfoType.VIBRATION_VOICE, new Object());
		BlePeripheral peripheral = connectScale();
		LsBleManager.getInstance().updateWeightScaleSetting(MAC, DeviceConfigInfoType.UPDATE_DEVICE_UNIT, DeviceUnit.KPA, setting);
		// The setting is written on the main looper, so there is no answer until the idle below.
		assertEquals(Arrays.asList(), answers);
		shadowOf(Looper.getMainLooper()).idle();

		BasePushMessage unit = DeviceCommandEncoder.createConfigMessage(DeviceConfigInfoType.UPDATE_DEVICE_UNIT, DeviceUnit.KPA);
		// The written value is exactly the push data from createConfigMessage.
		assertArrayEquals(unit.getPushData(), peripheral.lastWritten());
		assertEquals(Arrays.asList("success " + MAC), answers);
		// After answering, the worker's operationState, read directly, is back to waiting for
		// data.
		assertEquals(OperationState.WAITING_TO_RECEIVE_DATA, ((DeviceConnection) DataReceiveManager.getInstance().getProtocolHandler(MAC)).operationState);
	}

	/** A setting for an A6 scale goes out in one frame; the scale acks it, then its setting callback answers the app. */
	@Test
	public void aSettingIsWrittenToTheA6ScaleAndAnswered() {
		String mac = "00:11:22:33:44:A6";
		String notify = BleUuids.DEVICE_A6_NOTIFY_DATA_UUID.toString();
		int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE;
		int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
		// The A6 scale sends on the notify characteristic, and the worker writes data and acks on
		// the other two.
		BlePeripheral scale = new BlePeripheral(mac, BlePeripheral.service(BleUuids.DEVICE_SERVICE_UUID_A6.toString(), notify, indicate,
				BleUuids.DEVICE_A6_WRITE_DATA_UUID.toString(), write, BleUuids.DEVICE_A6_WRITE_ACK_UUID.toString(), write));
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(mac);
		device.setDeviceType("02");
		device.setProtocolType("A6");
		LsBleManager.getInstance().addMeasureDevice(device);
		assertTrue(LsBleManager.getInstance().startDataReceiveService(new ReceiveDataCallback() {
		}));
		scale.acceptConnection();
		// login, its answer acked; the init request, its answer and the start-measure command acked
		int[] ack = { 0x00, 0x05, 0, 0, 0, 0, 0x01 };
		scale.send(notify, 0x10, 0x08, 0x80, 0x01, 0, 0, 0, 0, 0, 0);
		scale.send(notify, ack);
		scale.send(notify, 0x10, 0x03, 0x80, 0x02, 0x00);
		scale.send(notify, ack);
		scale.send(notify, ack);
		// Sent only after the start-up exchange above is complete.
		LsBleManager.getInstance().updateWeightScaleSetting(mac, DeviceConfigInfoType.UPDATE_DEVICE_UNIT, DeviceUnit.KPA, setting);
		shadowOf(Looper.getMainLooper()).idle();
		BasePushMessage unit = DeviceCommandEncoder.createConfigMessage(DeviceConfigInfoType.UPDATE_DEVICE_UNIT, DeviceUnit.KPA);
		// One frame: 10 and 03 followed by the push data unchanged.
		assertEquals("10" + "03" + HexUtils.toHexString(unit.getPushData()), HexUtils.toHexString(scale.lastWritten()));
		scale.send(notify, ack);
		// The scale's ack of the frame alone does not answer the app.
		assertEquals(Arrays.asList(), answers);
		// the setting callback 8006: the setting's command (004D), 1: set
		scale.send(notify, 0x10, 0x05, 0x80, 0x06, 0x00, 0x4D, 0x01);

		assertEquals(Arrays.asList("success " + mac), answers);
	}

	/** An A3 pressure meter: no user info to write, the clock, the start command the app asked for, then its records. */
	@Test
	public void anA3PressureMeterStartsMeasuringOnTheAppsCallAndHandsItsRecordsToTheCallback() {
		String mac = "00:11:22:33:44:33";
		BlePeripheral peripheral = startReceiving(mac, "08", "A3_3", BleUuids.BLOOD_PRESSURE_A3_3_SERVICE_UUID, BP_MEASUREMENT);
		// The start listener is set before the handshake, so the start command 58 is written
		// during the connect steps.
		DataReceiveManager.getInstance().setStartMeasuringListener(mac, new OnStartMeasuringListener() {
			@Override
			public void onStartMeasuringResults(String macAddress, boolean success) {
				results.add(macAddress + " started " + success);
			}
		});
		handshake(peripheral);
		sendPressureRecords(peripheral);

		// the XOR result, the broadcast id, the clock, the start command
		assertEquals(Arrays.asList("20", "21", "52", "58"), commands(peripheral));
		// The start result comes before the records, right after the connect state.
		assertEquals(Arrays.asList(DeviceConnectState.CONNECTED_SUCCESS, mac + " started true", "120.0/80.0 at 1700000000",
				"130.0/85.0 at 1700000001"), results);
		LsBleManager.getInstance().stopDataReceiveService();
		assertFalse(peripheral.isConnected());
	}

	@Test
	public void aClassicPressureMeterHandsItsRecordsToTheCallbackAndGetsTheClock() {
		// The classic A2 meter writes only the XOR result and the clock.
		BlePeripheral peripheral = handshake(
				startReceiving("00:11:22:33:44:43", "08", "A2", BleUuids.BLOOD_PRESSURE_SERVICE_UUID, BP_MEASUREMENT));
		sendPressureRecords(peripheral);

		// the XOR result, then the clock
		assertEquals(Arrays.asList("20", "52"), commands(peripheral));
		assertEquals(Arrays.asList(DeviceConnectState.CONNECTED_SUCCESS, "120.0/80.0 at 1700000000", "130.0/85.0 at 1700000001"), results);
		LsBleManager.getInstance().stopDataReceiveService();
		assertFalse(peripheral.isConnected());
	}

	/** mmHg: 120/80, mean 93 at utc 1700000000, pulse 72, user 1; then 130/85 a second later. */
	private static void sendPressureRecords(BlePeripheral peripheral) {
		// Worked: 0x78 = 120, 0x50 = 80, mean 0x5D = 93, pulse 0x48 = 72. The second frame has
		// 0x82 = 130 and 0x55 = 85, and its time byte 0x01 makes it one second later.
		peripheral.send(BP_MEASUREMENT, 0x00, 0x00, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x65, 0x53, 0xF1, 0x00, 0x00, 0x48, 0x01, 0x00);
		peripheral.send(BP_MEASUREMENT, 0x00, 0x00, 0x82, 0x00, 0x55, 0x00, 0x5D, 0x65, 0x53, 0xF1, 0x01, 0x00, 0x48, 0x01, 0x00);
	}

	/** The command byte of each value written, in order. */
	private static List<String> commands(BlePeripheral peripheral) {
		List<String> written = new ArrayList<String>();
		for (byte[] value : peripheral.written) {
			// The first two hex characters are the value's first byte.
			written.add(HexUtils.toHexString(value).substring(0, 2));
		}
		return written;
	}
}
