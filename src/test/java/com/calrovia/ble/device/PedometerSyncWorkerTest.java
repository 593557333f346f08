/*
 * Checks pedometer data receive in two ways. The WeChat tests call the PedometerSyncWorker's
 * packetCallback directly with DataPackets built by frame(), walking the login from the indicate
 * step and logging events through a RecordingEventListener. The A5 tests start the SDK's
 * data-receive service against a simulated BlePeripheral and push XOR-checked frames from a5()
 * into its indicate characteristic. They then check what the callback collected in results and
 * what the worker wrote back. setUp enables the shadow adapter and initializes VUBleManager, and
 * tearDown terminates it so each test starts it anew.
 */
package com.calrovia.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.worker.packet.DataPacket;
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

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pedometer data receive: the WeChat login as its packet handler hands the frames on; an A5 pedometer's records and reads. */
@RunWith(RobolectricTestRunner.class)
public class PedometerSyncWorkerTest {

	private static final String MAC = "AA:BB:CC:DD:EE:FF";
	/**
	 * Shared with the worker's event listener in the WeChat tests; it holds connect states and
	 * "profile content" lines.
	 */
	private final List<String> log = new ArrayList<String>();
	private PedometerSyncWorker worker;

	@Before
	public void setUp() {
		Singletons.reset();
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType(ProtocolType.WECHAT_PEDOMETER.toString());
		worker = new PedometerSyncWorker(MAC, info, RuntimeEnvironment.getApplication());
		worker.setEventListener(new RecordingEventListener(log));
		// Set directly as well as through the device info, so the worker follows the WeChat
		// pedometer path.
		worker.protocolType = ProtocolType.WECHAT_PEDOMETER;
		// the WeChat login steps, at the indicate step
		worker.protocolQueue = StepQueueFactory.createProtocolQueue(ProtocolType.WECHAT_PEDOMETER);
		// Two steps move the queue to the indicate step; the tests then drive the remaining login
		// steps themselves.
		worker.nextStep();
		worker.nextStep();
		// Marked as enabled by hand, since no descriptor write takes place.
		worker.characteristicsEnabled = true;
		// The data-receive service and the connections of the A5 tests need the adapter on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the app starts the SDK; tearDown ends it
		VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> {
		});
	}

	@After
	public void tearDown() {
		// Ends the SDK started in setUp so its state does not outlive the test.
		VUBleManager.getInstance().terminate();
	}

	/**
	 * Builds a packet the way the frame receiver hands it on: the command id, the sequence as
	 * header, and for data the command byte and payload hex. Auth and init frames leave both of
	 * these null.
	 */
	private static DataPacket frame(int commandId, String sequence, String command, String payload) {
		DataPacket packet = new DataPacket();
		packet.setCommandId(commandId);
		packet.setHeader(sequence);
		packet.setCommand(command);
		packet.setPayload(payload);
		return packet;
	}

	@Test
	public void loginThenDataReachesTheListener() {
		// An auth request 10001 with sequence 0001 moves the worker to waiting for its auth
		// response write.
		worker.packetCallback.onLoginReply(MAC, frame(10001, "0001", null, null));
		assertEquals(OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT, worker.operationState);
		// the auth response is written (PedometerGattCallback moves on)
		worker.operationState = worker.nextStep();
		// An init request 10003; its reply completes the login.
		worker.packetCallback.onLoginReply(MAC, frame(10003, "0002", null, null));
		// A data request 10002 whose payload starts with its command byte 83.
		worker.packetCallback.onLoginReply(MAC, frame(10002, "0003", "83", "8301020304"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OperationState.WAITING_TO_RECEIVE_DATA, worker.operationState);
		// After the connect success, the data is reported under a profile named after its command
		// byte.
		assertEquals("[CONNECTED_SUCCESS, PEDOMETER_DATA_83 8301020304]", log.toString());
	}

	@Test
	public void dataBeforeTheLoginCancelsTheSession() {
		// Forces the auth wait, so the data request below arrives before any login.
		worker.operationState = OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT;
		worker.packetCallback.onLoginReply(MAC, frame(10002, "0003", "83", "8301020304"));
		shadowOf(Looper.getMainLooper()).idle();
		// The session is cancelled back to FREE with a single disconnect event.
		assertEquals(OperationState.FREE, worker.operationState);
		assertEquals("[DISCONNECTED]", log.toString());
	}

	private static final String A5_MAC = "00:11:22:33:44:30";
	/**
	 * Every frame from the simulated device is sent on this indicate characteristic.
	 */
	private static final String A501 = BleUuids.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.toString();
	/**
	 * Filled by the ReceiveDataCallback of connectA5Pedometer: connect states, one "steps at utc"
	 * line per record, and "profile data" lines for measure data.
	 */
	private final List<Object> results = new ArrayList<Object>();

	/** An A5 frame: the bytes given, then their XOR. */
	private static int[] a5(String hex) {
		// Example: a5("0102") gives {0x01, 0x02, 0x03}. Masking with 0xFF keeps bytes above 0x7F
		// positive, and the checksum slot starts at 0 so it ends as the XOR of all bytes.
		byte[] bytes = HexUtils.hexToBytes(hex);
		int[] frame = new int[bytes.length + 1];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = bytes[i] & 0xFF;
			frame[bytes.length] ^= frame[i];
		}
		return frame;
	}

	/** An A5 pedometer started by the data-receive service, logged in, with its voltage and heart rate. */
	private BlePeripheral connectA5Pedometer() {
		// Registered as a measure device before the service starts, so the service connects to
		// this address.
		LsDeviceInfo pedometer = new LsDeviceInfo();
		pedometer.setMacAddress(A5_MAC);
		pedometer.setBroadcastID("A1B2C3D5");
		pedometer.setDeviceType("04");
		pedometer.setProtocolType("A5");
		LsBleManager.getInstance().addMeasureDevice(pedometer);
		// The callback records each connect state, each record's steps and utc, and each measure
		// value with its profile.
		assertTrue(LsBleManager.getInstance().startDataReceiveService(new ReceiveDataCallback() {
			@Override
			public void onDeviceConnectStateChange(DeviceConnectState state, String deviceId) {
				results.add(state);
			}

			@Override
			public void onReceivePedometerData(PedometerData data) {
				results.add(data.getWalkSteps() + " steps at " + data.getUtc());
			}

			@Override
			public void onReceivePedometerMeasureData(Object data, PacketProfile type, String source) {
				results.add(type + " " + data);
			}
		}));
		// A readable characteristic whose 3 bytes are read for the voltage: flag 01, then 0x0ED8 =
		// 3800, which the voltage test expects back as 3.8 V.
		BluetoothGattService ancs = BlePeripheral.service(BleUuids.PEDOMETER_ANCS_SERVICE_UUID.toString(),
				BleUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_READ);
		// 3.8 V, flag 1
		ancs.getCharacteristic(BleUuids.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID).setValue(new byte[] { 0x01, 0x0E, (byte) 0xD8 });
		// The device offers the A5 service with an indicate and a write characteristic, the
		// standard heart rate service with a notify measurement, and the ANCS service.
		BlePeripheral peripheral = new BlePeripheral(A5_MAC,
				BlePeripheral.service(BleUuids.PEDOMETER_SERVICE_UUID_A5.toString(), A501, BluetoothGattCharacteristic.PROPERTY_INDICATE,
						BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE),
				BlePeripheral.service(BleUuids.STANDARD_HEART_RATE_SERVICE_UUID.toString(),
						BleUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID.toString(), BluetoothGattCharacteristic.PROPERTY_NOTIFY),
				ancs);
		// Accepts the connection the service opens; the login frame can only follow once it is up.
		peripheral.acceptConnection();
		// the login request, with its auth key
		peripheral.send(A501, a5("0101AA01C1A1B2C3D4"));
		// The login frame has already been sent, so callers start from a logged-in device.
		return peripheral;
	}

	@Test
	public void anA5PedometerHandsItsRecordsToTheCallbackGetsItsUserInfoAndStopReleasesIt() {
		// Set before connecting so the worker can answer the device info packet with this user
		// info.
		PedometerUserInfo user = DeviceCommandEncoder.getDefaultUserInfo();
		DeviceUserInfoManager.getInstance().setUserInfo(A5_MAC, ProductUserInfoType.PEDOMETER_USER_INFO, user);
		BlePeripheral peripheral = connectA5Pedometer();
		// steps 1234 at utc 1700000000, 12.5, 30.2 kcal, 15 min, 900 m, battery 4 / sleep 1 / intensity 3, 3.8 V
		String row = "000004D2" + "6553F100" + "F07D" + "F12E" + "000F" + "0384" + "8B" + "DC";

		// Device info, command 50, sent with sequence 0202; the reply reuses that sequence and the
		// AA01 frame type.
		peripheral.send(A501, a5("0202AA0150" + "A1B2C3D4E5F6" + "4C53343035" + "413031" + "423032" + "38" + "02" + "0000" + "00000048"));
		// A record packet, command 51, holding two 18-byte rows, so two records reach the
		// callback.
		peripheral.send(A501, a5("0203AA0151" + row + row));
		// A record packet with no rows gives no record but is still confirmed.
		peripheral.send(A501, a5("0204AA0151"));
		// One more row, so three records in all.
		peripheral.send(A501, a5("0205AA0151" + row));

		// Index 2 is not checked; only the first two states and the records from index 3 on are
		// compared.
		assertEquals(Arrays.asList(DeviceConnectState.CONNECTING, DeviceConnectState.CONNECTED_SUCCESS), results.subList(0, 2));
		assertEquals(Arrays.asList("1234 steps at 1700000000", "1234 steps at 1700000000", "1234 steps at 1700000000"),
				results.subList(3, results.size()));
		// the device info is answered with the user info, each record packet with a confirm
		byte[] userInfo = new A5ProtocolWorker(A5_MAC, null).encodePacket("0202", DeviceCommandEncoder.buildUserInfo(user), "AA01");
		assertArrayEquals(userInfo, peripheral.written.get(1));
		// Five writes: the login answer, the user info, and one confirm for each of the three
		// record packets.
		assertEquals(5, peripheral.written.size());
		LsBleManager.getInstance().stopDataReceiveService();
		// Stopping the service disconnects the device.
		assertFalse(peripheral.isConnected());
		peripheral.disconnect();
		// Ten seconds on the main looper after the device side drops the link still leave a single
		// BluetoothGatt, so no new connection was opened after the stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, shadowOf(peripheral.device).getBluetoothGatts().size());
	}

	@Test
	public void aSettingHeartRateStartStopAndTheVoltageOfAnA5PedometerAreAnswered() {
		BlePeripheral peripheral = connectA5Pedometer();
		final List<String> answers = new ArrayList<String>();
		OnSettingListener listener = new RecordingSettingListener(answers);

		// Each setting is posted to the main looper; idle() runs it so the written bytes can be
		// checked.
		LsBleManager.getInstance().updatePedometerStepGoal(A5_MAC, true, 8000, listener);
		shadowOf(Looper.getMainLooper()).idle();
		// framed without a frame type: the device has sent none since its login
		byte[] stepGoal = new A5ProtocolWorker(A5_MAC, null).encodePacket("8000", DeviceCommandEncoder.encodeStepGoal(true, 8000), null);
		// Compared with the worker's own encoding under sequence 8000.
		assertArrayEquals(stepGoal, peripheral.lastWritten());
		// the sedentary reminders switched off, though an item is on: the command B6, then its switch off
		PedometerSedentaryInfo sedentary = new PedometerSedentaryInfo();
		sedentary.setEnableSedentaryReminder(true);
		sedentary.setReminderStartTime("09:00");
		sedentary.setReminderEndTime("18:00");
		LsBleManager.getInstance().updatePedometerSedentary(A5_MAC, false, Arrays.asList(sedentary), listener);
		shadowOf(Looper.getMainLooper()).idle();
		// Hex characters 4 to 7 are bytes 2 and 3. With two sequence bytes and no frame type
		// before them, they are the command B6 and the switch 00.
		assertEquals("B600", HexUtils.toHexString(peripheral.lastWritten()).substring(4, 8));
		DataReceiveManager.getInstance().setRealtimeHeartRateSync(A5_MAC, true, listener);
		shadowOf(Looper.getMainLooper()).idle();
		// A heart rate measurement with flags 0x00, so the value is one byte: 0x48 = 72 beats per
		// minute, reported last in results.
		peripheral.send(BleUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID.toString(), 0x00, 0x48);
		DataReceiveManager.getInstance().setRealtimeHeartRateSync(A5_MAC, false, listener);
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the ANCS characteristic set up in connectA5Pedometer: flag 1 and 3.8 V, which the
		// listener reports as 50%.
		DataReceiveManager.getInstance().readDeviceVoltage(A5_MAC, new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] sourceData, int flag, float voltage, int percentage) {
				answers.add(flag + " " + voltage + " V " + percentage + "%");
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		// Four successes, for the step goal, the sedentary setting, and heart rate sync on and
		// off, then the voltage answer.
		assertEquals(Arrays.asList("success " + A5_MAC, "success " + A5_MAC, "success " + A5_MAC, "success " + A5_MAC, "1 3.8 V 50%"), answers);
		assertEquals("REAL_TIME_MEASURE_DATA 72", results.get(results.size() - 1));
	}
}
