/*
 * Checks that a setting made through LSDeviceSettingProfiles reaches the worker registered for the
 * device's MAC through DeviceUserInfoManager, and that each result comes back to the
 * OnSettingListener given with that call. No Bluetooth link is used. addWorker plants a
 * RecordingWorker in DataReceiveManager's worker map by reflection, so the pushed messages can be
 * checked byte for byte. The tests play the worker's part by calling the centre's onPushSuccess,
 * onPushFailure, onDeviceConfigInfo and unregisterDevice directly. Results turns every callback
 * into a string, so the order of the calls and their error codes compare as one list.
 */
package com.calrovia.ble.core.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.bluetooth.BluetoothDevice;

import com.calrovia.ble.LSDeviceSettingProfiles;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.HealthScoreInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.operation.OperationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/** Settings from the manager's calls through the push centre to the device's worker and back. */
@RunWith(RobolectricTestRunner.class)
public class DeviceUserInfoManagerTest {

	/**
	 * The centre that the manager's calls reach; tests feed it the reports a worker would make.
	 */
	private DeviceUserInfoManager centre;
	/**
	 * The initializer block of this anonymous subclass sets the inherited initFlag, so calls pass
	 * the initialization check. The uninitialized instance in the second test shows the other
	 * case, failing with -2.
	 */
	private final LSDeviceSettingProfiles manager = new LSDeviceSettingProfiles() {
		{
			initFlag = true;
		}
	};

	@Before
	public void setUp() {
		// Runs before getInstance so the centre taken here is the one built after the reset, the
		// same one the manager's calls go through.
		Singletons.reset();
		centre = DeviceUserInfoManager.getInstance();
	}

	@Test
	public void settingGoesToTheWorkerAndItsResultToTheListener() {
		RecordingWorker worker = addWorker("C0:00:00:00:00:01");
		Results results = new Results();

		// The test expects exactly one push of type PUSH_MOMBO_PLUS_ENCOURAGE_INFO whose data
		// equals encodeStepGoal(true, 8000). The listener stays silent until the centre hears
		// back.
		manager.updatePedometerStepGoal("C0:00:00:00:00:01", true, 8000, results);

		assertEquals(1, worker.pushes.size());
		assertEquals(PacketProfile.PUSH_MOMBO_PLUS_ENCOURAGE_INFO, worker.pushes.get(0).getPushType());
		assertArrayEquals(DeviceCommandEncoder.encodeStepGoal(true, 8000), worker.pushes.get(0).getPushData());
		// A success report for this MAC and push type is routed to the listener that was
		// registered when the push was made.
		centre.onPushSuccess("C0:00:00:00:00:01", PacketProfile.PUSH_MOMBO_PLUS_ENCOURAGE_INFO);
		assertEquals(Arrays.asList("success C0:00:00:00:00:01"), results.calls);
	}

	@Test
	public void settingIsRefusedBeforeItReachesAWorker() {
		Results results = new Results();
		LSDeviceSettingProfiles uninitialized = new LSDeviceSettingProfiles() {
		};

		// No worker is added here, so every call stops before a push. The uninitialized instance
		// gives -2, and a null MAC or a goal of 0 gives 1. Valid arguments for a MAC with no
		// worker in the map give 7.
		uninitialized.updatePedometerStepGoal("C0:00:00:00:00:02", true, 8000, results);
		manager.updatePedometerStepGoal(null, true, 8000, results);
		manager.updatePedometerStepGoal("C0:00:00:00:00:02", true, 0, results);
		manager.updatePedometerStepGoal("C0:00:00:00:00:02", true, 8000, results);

		// Each refusal reaches the listener within the call itself, so the four failures appear in
		// call order.
		assertEquals(Arrays.asList("failure -2", "failure 1", "failure 1", "failure 7"), results.calls);
	}

	@Test
	public void eachResultReachesTheListenerOfItsPushUntilTheWorkerIsGone() {
		addWorker("C0:00:00:00:00:03");
		Results stepGoal = new Results();
		Results config = new Results();
		Results gone = new Results();
		// Three pushes wait on one device: a step goal, a unit setting, and a second step goal of
		// the same push type as the first.
		manager.updatePedometerStepGoal("C0:00:00:00:00:03", false, 5000, stepGoal);
		manager.updateWeightScaleSetting("C0:00:00:00:00:03", DeviceConfigInfoType.UPDATE_DEVICE_UNIT, DeviceUnit.KPA, config);
		manager.updatePedometerStepGoal("C0:00:00:00:00:03", false, 6000, gone);

		// The config reply for UPDATE_DEVICE_UNIT goes only to the unit setting's listener, which
		// the test expects to receive failure 0.
		centre.onDeviceConfigInfo("C0:00:00:00:00:03", "4D0200", DeviceConfigInfoType.UPDATE_DEVICE_UNIT);
		// This failure carries the step goal type. It reaches only the first of the two step goal
		// listeners, so listeners sharing a push type are answered in the order their pushes were
		// made.
		centre.onPushFailure("C0:00:00:00:00:03", PacketProfile.PUSH_MOMBO_PLUS_ENCOURAGE_INFO, 24);
		// Unregistering the device answers the still-pending second step goal with 7, the same
		// code a device with no worker gets.
		centre.unregisterDevice("C0:00:00:00:00:03");

		// Each listener is called exactly once, with no extra success or failure.
		assertEquals(Arrays.asList("failure 0"), config.calls);
		assertEquals(Arrays.asList("failure 24"), stepGoal.calls);
		assertEquals(Arrays.asList("failure 7"), gone.calls);
	}

	@Test
	public void alarmClocksAreEncodedAndAnInvalidTimeIsRefused() {
		RecordingWorker worker = addWorker("C0:00:00:00:00:05");
		PedometerAlarmClock clock = new PedometerAlarmClock();
		clock.setTime("06:30");
		clock.setEnableSwitch(true);
		clock.setRepeatDay(Arrays.asList(WeekDay.MONDAY, WeekDay.SUNDAY));
		clock.setVibrationMode(VibrationMode.INTERMITTENT_VIBRATION2);
		clock.setVibrationDuration(90);
		clock.setVibrationIntensity1(3);
		clock.setVibrationIntensity2(7);
		Results results = new Results();

		// The first call is pushed with 06:30. The time is then changed to 25:00 and the second
		// call is refused with 1 before any push. The first push's data still shows 06:30
		// afterwards, so its bytes were fixed when it was pushed.
		manager.updatePedometerAlarmClock("C0:00:00:00:00:05", true, Arrays.asList(clock), results);
		clock.setTime("25:00");
		manager.updatePedometerAlarmClock("C0:00:00:00:00:05", true, Arrays.asList(clock), results);

		// switch, list type, count; index, enable, 06:30, Monday and Sunday, mode, duration at most 60
		byte[] expected = { (byte) 0xA0, 1, 1, 1, 0, 1, 6, 30, 0x41, (byte) VibrationMode.INTERMITTENT_VIBRATION2.getValue(), 60, 3, 7 };
		// The vibration intensities 3 and 7 pass through unchanged as the last two bytes, after
		// the duration that was set as 90 and capped.
		assertArrayEquals(expected, worker.pushes.get(0).getPushData());
		assertEquals(1, worker.pushes.size());
		assertEquals(Arrays.asList("failure 1"), results.calls);
	}

	@Test
	public void aHealthScoreGivenNewContentIsSentWithIt() {
		RecordingWorker worker = addWorker("C0:00:00:00:00:06");
		// The content set after construction is the content the push carries, as the expected
		// bytes show.
		HealthScoreInfo score = new HealthScoreInfo("");
		score.setContent("95");

		// A throwaway listener is passed because this test checks only the pushed bytes.
		manager.pushDeviceMessage("C0:00:00:00:00:06", score, new Results());

		// command, type 1, length 2, the content
		assertArrayEquals(new byte[] { (byte) 0xA8, 1, 2, '9', '5' }, worker.pushes.get(0).getPushData());
	}

	@Test
	public void userInfoAndAlarmClocksAreKeptForTheWorkers() {
		// This test goes through LsBleManager, initialized with the Robolectric application,
		// instead of the field; the local name hides the field.
		LsBleManager manager = LsBleManager.getInstance();
		manager.initialize(RuntimeEnvironment.getApplication());
		addWorker("C0:00:00:00:00:04");
		PedometerUserInfo user = DeviceCommandEncoder.getDefaultUserInfo();
		PedometerAlarmClock clock = new PedometerAlarmClock();
		clock.setTime("07:30");
		clock.setVibrationMode(VibrationMode.CONTINUOUS_VIBRATION);
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress("C0:00:00:00:00:04");

		manager.updatePedometerUserInfo("C0:00:00:00:00:04", user, new Results());
		manager.updatePedometerAlarmClock("C0:00:00:00:00:04", true, Arrays.asList(clock), new Results());
		// A device id reported for the pedometer user type is written into the PedometerUserInfo
		// the centre keeps.
		centre.updateUserInfo(ProductUserInfoType.PEDOMETER_USER_INFO, "C0:00:00:00:00:04", "0a0b");

		// assertSame shows the centre keeps the caller's object itself, which is why the id set
		// above is visible through user.
		assertSame(user, centre.getPedometerUserInfo("C0:00:00:00:00:04"));
		assertEquals("0a0b", user.getDeviceId());
		// The clock is looked up by the device's MAC and returned while the alarm switch was on.
		assertSame(clock, centre.getPedometerAlarmClock(device, OperatingStatus.SYNCING));
		// Pushing the same list with the switch off removes the kept clock, so the getter then
		// returns null.
		manager.updatePedometerAlarmClock("C0:00:00:00:00:04", false, Arrays.asList(clock), new Results());
		assertNull(centre.getPedometerAlarmClock(device, OperatingStatus.SYNCING));
	}

	/**
	 * The worker map is private to DataReceiveManager and is reached by its field name. The
	 * centre's pushes look workers up in it by MAC.
	 */
	private static RecordingWorker addWorker(String macAddress) {
		RecordingWorker worker = new RecordingWorker();
		ReflectionHelpers.<Map<String, ProtocolHandler>>getField(DataReceiveManager.getInstance(), "workers").put(macAddress, worker);
		return worker;
	}

	/**
	 * Records each callback as "success MAC" or "failure code", so assertions compare plain
	 * strings in call order.
	 */
	private static class Results implements OnSettingListener {
		final List<String> calls = new ArrayList<String>();

		@Override
		public void onSuccess(String macAddress) {
			calls.add("success " + macAddress);
		}

		@Override
		public void onFailure(int errorCode) {
			calls.add("failure " + errorCode);
		}
	}

	/** Stands in for a connected device's worker: it keeps the pushes it is handed. */
	private static class RecordingWorker implements ProtocolHandler {
		/**
		 * Messages are kept in the order they arrive, so index 0 is the first push.
		 */
		final List<BasePushMessage> pushes = new ArrayList<BasePushMessage>();

		@Override
		public void handlePushMessage(BasePushMessage message) {
			pushes.add(message);
		}

		/**
		 * The connection methods do nothing, since no link is made in these tests.
		 */
		@Override
		public void connect(BluetoothDevice device, Queue<OperationState> queue, boolean autoConnect, OperatingStatus status) {
		}

		@Override
		public void connectByAddress(String macAddress, Queue<OperationState> queue, OperatingStatus status) {
		}

		@Override
		public void disconnect() {
		}

		@Override
		public void setEventListener(DeviceEventListener listener) {
		}

		@Override
		public String getDeviceAddress() {
			// No address or device info is reported; the worker is found only through its key in
			// the map.
			return null;
		}

		@Override
		public LsDeviceInfo getDeviceInfo() {
			return null;
		}

		@Override
		public boolean isDeviceReady() {
			// Reports itself ready, with characteristics enabled and connected, so the centre
			// hands it pushes the way it would a live device.
			return true;
		}

		@Override
		public CharacteristicStatus getCharacteristicStatus() {
			return CharacteristicStatus.ENABLE_DONE;
		}

		@Override
		public DeviceConnectState getConnectState() {
			return DeviceConnectState.CONNECTED_SUCCESS;
		}

		@Override
		public int getReconnectCount() {
			return 0;
		}

		@Override
		public DeviceUpgradeStatus getUpgradeStatus() {
			return null;
		}
	}
}
