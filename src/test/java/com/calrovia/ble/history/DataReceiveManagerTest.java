/*
 * Drives DataReceiveManager, the singleton behind LsBleManager's data receive service, under
 * Robolectric. Devices are registered, the service is started with a recording
 * ReceiveDataCallback, and worker events are injected through a DeviceEventCallback bound to the
 * manager instead of a Bluetooth link. Each test drains the main looper before asserting, so
 * whatever was posted there has run. Since the manager outlives a test, tearDown stops the service
 * and clears the devices, or the next test would inherit the previous one's workers.
 */
package com.calrovia.ble.history;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.OnStartMeasuringListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.DataSyncingState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.device.A6DeviceSession;
import com.calrovia.ble.device.DeviceConnection;
import com.calrovia.ble.device.DeviceSession;
import com.calrovia.ble.device.PedometerSyncWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataReceiveManagerTest {

	/**
	 * Connect states, weight objects and real-time measurements in arrival order; history progress
	 * goes to the separate history list.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private final List<String> history = new ArrayList<String>();
	private final ReceiveDataCallback callback = new ReceiveDataCallback() {
		@Override
		public void onDeviceConnectStateChange(DeviceConnectState state, String deviceId) {
			results.add(deviceId + " " + state);
		}

		@Override
		public void onReceiveWeightData_A3(WeightData_A3 data) {
			results.add(data);
		}

		@Override
		public void onReceivePedometerMeasureData(Object data, PacketProfile type, String source) {
			results.add(type + " " + data);
		}

		@Override
		public void onHistoryDataNotify(String macAddress, DataSyncingState state, int progress) {
			history.add(state + " " + progress);
		}
	};

	@Before
	public void setUp() {
		// Clears the process-wide singletons so each test starts with a fresh manager, then
		// switches the shadow Bluetooth adapter on before any service is started.
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		DataReceiveManager.getInstance().stopDataReceiveService();
		DataReceiveManager.getInstance().setMeasureDevice(null);
	}

	private static LsDeviceInfo device(String mac, String protocol, String type) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(mac);
		// The broadcast ID is the MAC with its colons removed.
		device.setBroadcastID(mac.replace(":", ""));
		device.setProtocolType(protocol);
		device.setDeviceType(type);
		return device;
	}

	/** Data receive: the service gives each measure device the worker of its protocol and connects it. */
	@Test
	public void dataReceiveServiceConnectsAWorkerPerDevice() {
		LsBleManager manager = LsBleManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		// Clears any device list left on the manager before the four devices are added.
		manager.setMeasureDevice(null);
		manager.addMeasureDevice(device("00:11:22:33:44:01", "A5", "04"));
		manager.addMeasureDevice(device("00:11:22:33:44:02", "A6", "02"));
		manager.addMeasureDevice(device("00:11:22:33:44:03", "WECHAT_WEIGHT_SCALE", "02"));
		manager.addMeasureDevice(device("00:11:22:33:44:04", "A3_1", "02"));
		assertTrue(manager.startDataReceiveService(callback));

		DataReceiveManager tasks = DataReceiveManager.getInstance();
		// The worker follows the protocol type: A5 gets a PedometerSyncWorker, A6 an
		// A6DeviceSession, WECHAT_WEIGHT_SCALE a DeviceSession and A3_1 a DeviceConnection.
		assertTrue(tasks.getProtocolHandler("00:11:22:33:44:01") instanceof PedometerSyncWorker);
		assertTrue(tasks.getProtocolHandler("00:11:22:33:44:02") instanceof A6DeviceSession);
		assertTrue(tasks.getProtocolHandler("00:11:22:33:44:03") instanceof DeviceSession);
		assertTrue(tasks.getProtocolHandler("00:11:22:33:44:04") instanceof DeviceConnection);
		// Workers begin connecting as the service starts; with no peripheral answering, the state
		// stays CONNECTING.
		assertEquals(DeviceConnectState.CONNECTING, tasks.getProtocolHandler("00:11:22:33:44:01").getConnectState());

		manager.stopDataReceiveService();
		// Stopping the service drops the workers, so lookups by MAC then return null.
		assertNull(tasks.getProtocolHandler("00:11:22:33:44:01"));
	}

	@Test
	public void workerEventsReachTheCallbackDecoded() {
		DataReceiveManager tasks = DataReceiveManager.getInstance();
		LsDeviceInfo scale = device("00:11:22:33:44:05", "A3_1", "02");
		scale.setDeviceId("5A5A5A5A5A5A");
		// Only this scale has a device id; the second is reported under its MAC, as the first two
		// results show.
		tasks.addMeasureDevice(scale);
		tasks.addMeasureDevice(device("00:11:22:33:44:07", "A3_1", "02"));
		assertTrue(tasks.startDataReceiveService(RuntimeEnvironment.getApplication(), callback));
		// Stands in for the workers: its methods are the entry points a worker reports through,
		// and it passes decoded results on to the manager's callback.
		DeviceEventCallback events = new DeviceEventCallback(tasks);
		WeightData_A3 weight = new WeightData_A3();

		// a worker reports under its MAC; the app knows the device by its device id, if it has one
		events.onConnectStateChanged("00:11:22:33:44:05", DeviceConnectState.CONNECTED_SUCCESS, null);
		events.onConnectStateChanged("00:11:22:33:44:07", DeviceConnectState.DISCONNECTED, null);
		events.onDeviceMessage(scale, weight);
		// heart-rate measurement: 8-bit rate, then a 16-bit one (flag bit 0)
		events.onCharacteristicData(scale, "0048", null, null);
		events.onCharacteristicData(scale, "01C800", null, null);
		// an A6 weight frame too short to hold its status is dropped
		events.onMeasureDataReceived(scale, "00FF0002D5", PacketProfile.DEVICE_A6_WEIGHT_DATA);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("5A5A5A5A5A5A CONNECTED_SUCCESS", results.get(0));
		assertEquals("00:11:22:33:44:07 DISCONNECTED", results.get(1));
		assertSame(weight, results.get(2));
		assertEquals("REAL_TIME_MEASURE_DATA 72", results.get(3));
		assertEquals("REAL_TIME_MEASURE_DATA 200", results.get(4));
		// Five results in all: the short A6 frame added nothing.
		assertEquals(5, results.size());
	}

	/** A5 history: the device info gives the size of the records, each step packet counts its records toward it. */
	@Test
	public void stepPacketsCountTowardTheHistoryProgress() {
		DataReceiveManager tasks = DataReceiveManager.getInstance();
		LsDeviceInfo pedometer = device("00:11:22:33:44:07", "A5", "04");
		tasks.addMeasureDevice(pedometer);
		assertTrue(tasks.startDataReceiveService(RuntimeEnvironment.getApplication(), callback));
		DeviceEventCallback events = new DeviceEventCallback(tasks);
		// steps 1234 at utc 1700000000, 12.5, 30.2 kcal, 15 min, 900 m, battery 4 / sleep 1 / intensity 3, 3.8 V
		String row = "000004D2" + "6553F100" + "F07D" + "F12E" + "000F" + "0384" + "8B" + "DC";

		// 72 bytes of records: two packets of two rows
		events.onMeasureDataReceived(pedometer, "50" + "A1B2C3D4E5F6" + "4C53343035" + "413031" + "423032" + "38" + "02" + "0000" + "00000048",
				PacketProfile.PEDOMETER_DEVIE_INFO);
		// A row is 4+4+2+2+2+2+1+1 = 18 bytes, so each packet of two rows counts 36 of the 72
		// bytes announced by 00000048. The first packet brings progress to 50, the second to 100,
		// which ends the round.
		events.onMeasureDataReceived(pedometer, "51" + row + row, PacketProfile.DAILY_MEASUREMENT_DATA);
		events.onMeasureDataReceived(pedometer, "51" + row + row, PacketProfile.DAILY_MEASUREMENT_DATA);
		shadowOf(Looper.getMainLooper()).idle();

		// START comes with the device info, at 0, before any record is counted.
		assertEquals("[START 0, SYNCING 50, END 100]", history.toString());
	}

	/** Each device info starts a new round: the last round's timeout and size are dropped. */
	@Test
	public void aNewDeviceInfoStartsTheHistoryAfresh() {
		DataReceiveManager tasks = DataReceiveManager.getInstance();
		LsDeviceInfo pedometer = device("00:11:22:33:44:08", "A5", "04");
		tasks.addMeasureDevice(pedometer);
		assertTrue(tasks.startDataReceiveService(RuntimeEnvironment.getApplication(), callback));
		DeviceEventCallback events = new DeviceEventCallback(tasks);
		String info = "50" + "A1B2C3D4E5F6" + "4C53343035" + "413031" + "423032" + "38" + "02" + "0000";
		String row = "000004D2" + "6553F100" + "F07D" + "F12E" + "000F" + "0384" + "8B" + "DC";

		// a second info 1.5 s into the first round; the first round's timeout would fall 0.6 s later
		events.onMeasureDataReceived(pedometer, info + "00000048", PacketProfile.PEDOMETER_DEVIE_INFO);
		// The round's timeout falls 2.1 s after its info, so 0.6 s of it remain here. The second
		// info must cancel that timeout, or it would fire during the 600 ms idle below.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		events.onMeasureDataReceived(pedometer, info + "00000048", PacketProfile.PEDOMETER_DEVIE_INFO);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		events.onMeasureDataReceived(pedometer, "51" + row + row, PacketProfile.DAILY_MEASUREMENT_DATA);
		events.onMeasureDataReceived(pedometer, "51" + row + row, PacketProfile.DAILY_MEASUREMENT_DATA);
		// then an info with no records, and six sleep states
		events.onMeasureDataReceived(pedometer, info + "00000000", PacketProfile.PEDOMETER_DEVIE_INFO);
		events.onMeasureDataReceived(pedometer, "82" + "6553F100" + "3C" + "0004" + "06" + "8203018302", PacketProfile.SLEEP_DATA);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[START 0, START 0, SYNCING 50, END 100, START 0]", history.toString());
	}

	@Test
	public void readsAndSettingsFailWithoutAFittingWorker() {
		DataReceiveManager tasks = DataReceiveManager.getInstance();
		tasks.addMeasureDevice(device("00:11:22:33:44:06", "A3_1", "02"));
		assertTrue(tasks.startDataReceiveService(RuntimeEnvironment.getApplication(), callback));
		final List<Integer> codes = new ArrayList<Integer>();
		OnSettingListener setting = new OnSettingListener() {
			@Override
			public void onSuccess(String macAddress) {
				codes.add(0);
			}

			@Override
			public void onFailure(int errorCode) {
				codes.add(errorCode);
			}
		};
		// No device with this MAC is connected, so the listener gets code 7.
		tasks.setRealtimeHeartRateSync("00:11:22:33:44:99", true, setting);
		// The A3_1 scale's worker does not offer real-time heart rate, giving code 8.
		tasks.setRealtimeHeartRateSync("00:11:22:33:44:06", true, setting);
		// The failed read is reported through the voltage callback with percentage -1.
		tasks.readDeviceVoltage("00:11:22:33:44:06", new OnDeviceReadListener() {
			@Override
			public void onDeviceVoltageValue(byte[] sourceData, int flag, float voltage, int percentage) {
				codes.add(percentage);
			}
		});
		// With no fitting worker the listener is called with success false, recorded as 0.
		tasks.setStartMeasuringListener("00:11:22:33:44:99", new OnStartMeasuringListener() {
			@Override
			public void onStartMeasuringResults(String macAddress, boolean success) {
				codes.add(success ? 1 : 0);
			}
		});
		// 7: no connected device, 8: a device that does not offer it, -1: the failed read, 0: no start
		assertEquals("[7, 8, -1, 0]", codes.toString());
		// The scale was added and the service started, yet no task exists for it.
		assertFalse(tasks.hasTask("00:11:22:33:44:06"));
	}
}
