/*
 * Runs complete firmware upgrades through UpgradeCentre against a BlePeripheral that plays the
 * device. It covers the DFU path for hex images, the A5 path for binary images, switching a known
 * model into upgrade mode, timeouts, failures and cancellation. A test starts the upgrade, waits
 * for the file-reading thread, lets the peripheral accept the newest connection, then answers the
 * upgrader's writes by sending notifications. events records each state change and progress
 * report, and managerStatus records each manager status, so both sequences are checked whole.
 * Every test ends with a cancel and a terminate so no task outlives it.
 */
package com.calrovia.ble.core.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.ManagerCentre;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.upgrade.FirmwareUpgrader;
import com.calrovia.ble.worker.DeviceWorkerFactory;
import com.lormetro.vuioht.VUBleManager;
import com.lormetro.vuioht.ble.BlePeripheral;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Firmware upgrade: UpgradeCentre.startUpgrade and cancelUpgrade, with the device played by BlePeripheral. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCentreTest {

	private static final String MAC = "00:11:22:33:44:10";
	/**
	 * The services and characteristics the simulated device can offer; which ones it offers
	 * decides the path the upgrader takes.
	 */
	private static final String DFU = "00001530-1212-efde-1523-785feabcd123";
	private static final String CONTROL_POINT = "00001531-1212-efde-1523-785feabcd123";
	private static final String PACKET = "00001532-1212-efde-1523-785feabcd123";
	private static final String WECHAT = "0000fee7-0000-1000-8000-00805f9b34fb";
	private static final String WECHAT_WRITE = "0000fec7-0000-1000-8000-00805f9b34fb";
	private static final String WECHAT_INDICATE = "0000fec8-0000-1000-8000-00805f9b34fb";
	private static final String A5 = "0000a500-0000-1000-8000-00805f9b34fb";
	private static final String A5_INDICATE = "0000a501-0000-1000-8000-00805f9b34fb";
	private static final String APOLLO = "0000a700-0000-1000-8000-00805f9b34fb";
	private static final String APOLLO_INDICATE = "0000a701-0000-1000-8000-00805f9b34fb";
	/** 25 image bytes 0..24 in two data records. */
	private static final String IMAGE_HEX = ":10000000000102030405060708090A0B0C0D0E0F78\n"
			+ ":0900100010111213141516171833\n:00000001FF\n";

	/**
	 * Image files live in a per-test folder that JUnit deletes afterwards; their names matter, as
	 * the bad-name test shows.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each state change as "STATUS code", and each progress report as "n%".
	 */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Each manager status the centre reports, in order.
	 */
	private final List<ManagerStatus> managerStatus = new ArrayList<ManagerStatus>();
	private final OnDeviceUpgradeListener listener = new OnDeviceUpgradeListener() {
		@Override
		public void onDeviceUpdradeStateChange(String macAddress, DeviceUpgradeStatus status, int errorCode) {
			events.add(status + " " + errorCode);
		}

		@Override
		public void onDeviceUpgradeProcess(int progress) {
			events.add(progress + "%");
		}
	};
	private UpgradeCentre centre;
	private BlePeripheral peripheral;

	@Before
	public void setUp() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// a fresh device cache: the upgrade connects to the device object the peripheral answers for;
		// a fresh manager reads the adapter's state and initializes the centre
		Singletons.reset();
		VUBleManager.getInstance().init(RuntimeEnvironment.getApplication(), (code, message) -> {
		});
		centre = UpgradeCentre.getInstance();
		centre.setStatusListener(new DeviceEventListener() {
			@Override
			public void onStatusChanged(ManagerCentre managerCentre, ManagerStatus status) {
				managerStatus.add(status);
			}
		});
	}

	@After
	public void tearDown() {
		// Cancels whatever upgrade a test left running; if the upgrade has already ended, this
		// only returns false.
		centre.cancelUpgrade(MAC);
		// Clears the measure devices addDeviceOfTheImageModel adds, so later tests see no known
		// model.
		DataReceiveManager.getInstance().setMeasureDevice(null);
		VUBleManager.getInstance().terminate();
	}

	private File image(String name, String content) throws IOException {
		return Files.write(folder.newFile(name).toPath(), content.getBytes("US-ASCII")).toFile();
	}

	private static BluetoothGattService dfuService() {
		// The control point both notifies and takes writes, since the test answers there and the
		// upgrader writes its steps there; the packet characteristic takes writes without
		// response.
		return BlePeripheral.service(DFU, CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
				PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
	}

	/** The device takes the connection the upgrade opened last. */
	private void acceptConnection(BluetoothGattService... services) {
		// A new peripheral each time, because after a reconnect the device must answer on the
		// newest connection.
		peripheral = new BlePeripheral(MAC, services);
		peripheral.acceptConnection();
	}

	private int connections() {
		// Counts the BluetoothGatt objects the shadow device has handed out, which is every
		// connection attempt so far, closed or not.
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts().size();
	}

	private static boolean linksClosed() {
		// Also true when no connection was ever opened.
		for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts()) {
			if (!shadowOf(gatt).isClosed()) {
				return false;
			}
		}
		return true;
	}

	/** Waits for the image, which UpgradeFileParser reads on its own thread. */
	private static void imageRead() throws InterruptedException {
		// A thread that has already finished is absent from the list, so the wait returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("upgrade-file-" + MAC)) {
				thread.join();
			}
		}
	}

	private static void idle() {
		// Runs what is due on the main looper; the corrupt-image test needs it before checking the
		// failure.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firmwareGoesOverTheDfuStepsAndTheRestartEndsTheUpgrade() throws Exception {
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", IMAGE_HEX), listener));
		imageRead();
		acceptConnection(dfuService());

		// The first write after connecting to the DFU service; the same bytes open every DFU run
		// below.
		assertEquals("190000004131202020202020", HexUtils.toHexString(peripheral.lastWritten()));
		// Each notification answers the upgrader's last step: after the answer with 0x03 it writes
		// 4, and after the answer with 0x04 it writes 5.
		peripheral.send(CONTROL_POINT, 0x10, 0x01, 0x01);
		peripheral.send(CONTROL_POINT, 0x10, 0x03, 0x01);
		assertArrayEquals(new byte[] { 4 }, peripheral.lastWritten());
		peripheral.send(CONTROL_POINT, 0x10, 0x04, 0x01);
		assertArrayEquals(new byte[] { 5 }, peripheral.lastWritten());
		// The drop after the last answer ends the upgrade as UPGRADE_SUCCESS.
		peripheral.disconnect();

		// One 50% report for the 25-byte image comes before success.
		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADING 0, 50%, UPGRADE_SUCCESS 0]", events.toString());
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
	}

	@Test
	public void aDropBeforeTheImageIsActivatedFailsTheUpgrade() throws Exception {
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", IMAGE_HEX), listener));
		imageRead();
		acceptConnection(dfuService());
		peripheral.send(CONTROL_POINT, 0x10, 0x01, 0x01);
		// Dropping after only the first answer fails with 24, the same code a timeout and a
		// rejected A5 image give.
		peripheral.disconnect();

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADING 0, 50%, UPGRADE_FAILURE 24]", events.toString());
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
	}

	@Test
	public void aBadNameOrACorruptImageFailsTheUpgradeWithNoLinkLeftOpen() throws Exception {
		// firmware.hex is refused at once, with a false return, UPGRADE_FAILURE 2 and no connect
		// event; A1_1.hex is accepted.
		assertFalse(centre.startUpgrade(MAC, image("firmware.hex", IMAGE_HEX), listener));
		// The second data record with its last byte changed. The name passes, so failure 2 arrives
		// only after the parse thread and the main looper have run.
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", ":0900100010111213141516171834\n"), listener));
		imageRead();
		idle();

		assertEquals("[UPGRADE_FAILURE 2, CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADE_FAILURE 2]", events.toString());
		// Only the accepted start changes the manager status; the refused one never reports
		// UPGRADING.
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
		assertTrue(linksClosed());
	}

	/** An A5 device logs in, takes the binary image on its own DFU service and answers with its check. */
	private void sendToAnA5Device(int answer) throws Exception {
		// A 41-byte binary image of zeros, for which progress is reported as 33%, 66% and 100%.
		File file = Files.write(folder.newFile("apollo.bin").toPath(), new byte[41]).toFile();
		assertTrue(centre.startUpgrade(MAC, file, listener));
		imageRead();
		acceptConnection(BlePeripheral.service(A5, A5_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE,
				"0000a502-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE),
				BlePeripheral.service(APOLLO, APOLLO_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE,
						"0000a702-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE));

		// After this login, the upgrader's last write is a single zero byte.
		peripheral.send(A5_INDICATE, 0x01, 0x00, 0xAA, 0x01, 0x01, 0x11, 0x22, 0x33, 0x44, 0xEF);
		assertArrayEquals(new byte[1], peripheral.lastWritten());
		// The device's check answer: 0x01 leads to success on the next drop, and 0x00 to
		// UPGRADE_FAILURE 24.
		peripheral.send(APOLLO_INDICATE, answer);
	}

	@Test
	public void anA5DeviceTakesABinaryImageThroughItsOwnDfuServiceAfterItsLogin() throws Exception {
		sendToAnA5Device(0x01);
		peripheral.disconnect();

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADING 0, 33%, 66%, 100%, UPGRADE_SUCCESS 0]", events.toString());
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
	}

	@Test
	public void anA5DeviceThatRejectsTheImageFailsTheUpgrade() throws Exception {
		// No disconnect here: the rejection alone ends the upgrade and closes its links.
		sendToAnA5Device(0x00);

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADING 0, 33%, 66%, 100%, UPGRADE_FAILURE 24]", events.toString());
		assertTrue(linksClosed());
	}

	/** A measure device of the image's check model (A1) was added. */
	private static void addDeviceOfTheImageModel() {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setModelNumber("A1");
		DataReceiveManager.getInstance().addMeasureDevice(device);
	}

	@Test
	public void aDeviceOfAKnownModelIsSwitchedToUpgradeModeThenUpgraded() throws Exception {
		addDeviceOfTheImageModel();
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", IMAGE_HEX), listener));
		acceptConnection(BlePeripheral.service(WECHAT, WECHAT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				WECHAT_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE), dfuService());

		// the WeChat login (0x2711) is answered with the upgrade-mode request
		peripheral.send(WECHAT_INDICATE, 0xFE, 0x01, 0x00, 0x0C, 0x27, 0x11, 0x00, 0x01, 0x0A, 0x02, 0x08, 0x00);
		peripheral.disconnect();
		// Counted after the drop, so the check below sees exactly the one connection that waiting
		// out the restart delay opens.
		int connections = connections();
		// Idling the main looper for RESTART_DELAY makes the upgrader connect to the restarted
		// device once more.
		ShadowLooper.idleMainLooper(UpgradeCentre.RESTART_DELAY, TimeUnit.MILLISECONDS);

		assertEquals(connections + 1, connections());
		imageRead();
		// The restarted device offers only the DFU service, and the run continues as in the first
		// test.
		acceptConnection(dfuService());
		peripheral.send(CONTROL_POINT, 0x10, 0x01, 0x01);
		peripheral.send(CONTROL_POINT, 0x10, 0x03, 0x01);
		peripheral.send(CONTROL_POINT, 0x10, 0x04, 0x01);
		peripheral.disconnect();

		assertEquals("[CONNECT_DEVICE 0, ENTER_UPGRADE_MODE 0, CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADING 0, 50%, UPGRADE_SUCCESS 0]",
				events.toString());
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
	}

	@Test
	public void aDeviceOfAKnownModelAlreadyInUpgradeModeGoesStraightToTheDfuSteps() throws Exception {
		addDeviceOfTheImageModel();
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", IMAGE_HEX), listener));
		imageRead();
		// Offering the DFU service at once skips ENTER_UPGRADE_MODE: CONNECT_DEVICE is followed
		// directly by UPGRADING.
		acceptConnection(dfuService());

		assertEquals("190000004131202020202020", HexUtils.toHexString(peripheral.lastWritten()));
		peripheral.send(CONTROL_POINT, 0x10, 0x01, 0x01);
		peripheral.send(CONTROL_POINT, 0x10, 0x03, 0x01);
		peripheral.send(CONTROL_POINT, 0x10, 0x04, 0x01);
		peripheral.disconnect();

		assertEquals("[CONNECT_DEVICE 0, UPGRADING 0, 50%, UPGRADE_SUCCESS 0]", events.toString());
	}

	@Test
	public void aBinaryImageForADeviceWithoutTheA5ServiceFailsTheUpgradeWithNoLinkLeftOpen() throws Exception {
		assertTrue(centre.startUpgrade(MAC, Files.write(folder.newFile("A1_1.bin").toPath(), new byte[41]).toFile(), listener));
		imageRead();
		// A binary image for a device offering only the WeChat service fails with -1 right after
		// connecting.
		acceptConnection(BlePeripheral.service(WECHAT, WECHAT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				WECHAT_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE));

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADE_FAILURE -1]", events.toString());
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
		assertTrue(linksClosed());
	}

	@Test
	public void anA5DeviceWithoutItsDfuServiceFailsTheUpgradeAfterItsLogin() throws Exception {
		assertTrue(centre.startUpgrade(MAC, Files.write(folder.newFile("apollo.bin").toPath(), new byte[41]).toFile(), listener));
		imageRead();
		acceptConnection(BlePeripheral.service(A5, A5_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE,
				"0000a502-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_WRITE));
		// The login is answered, then the missing APOLLO service fails the upgrade with -1.
		peripheral.send(A5_INDICATE, 0x01, 0x00, 0xAA, 0x01, 0x01, 0x11, 0x22, 0x33, 0x44, 0xEF);

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADE_FAILURE -1]", events.toString());
		assertTrue(linksClosed());
	}

	@Test
	public void aDeviceRunningItsApplicationUnknownToTheCoreFailsTheUpgrade() throws Exception {
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", IMAGE_HEX), listener));
		imageRead();
		// A hex image for a device that was not added as a known model and offers neither DFU nor
		// A5 fails with -1.
		acceptConnection(BlePeripheral.service(WECHAT, WECHAT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				WECHAT_INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE));

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADE_FAILURE -1]", events.toString());
		assertTrue(linksClosed());
	}

	@Test
	public void aDeviceThatNeverAnswersTimesOutAndFailsTheUpgradeAfterItsRetries() throws Exception {
		assertTrue(centre.startUpgrade(MAC, image("A1_1.hex", IMAGE_HEX), listener));
		// Nothing accepts a connection. Within five minutes the upgrader makes six attempts, fails
		// with 24 and leaves every link closed.
		ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);

		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADE_FAILURE 24]", events.toString());
		assertEquals(6, connections());
		assertTrue(linksClosed());
	}

	/** A task connected with its device object keeps its steps for the reconnect after the device did not answer. */
	@Test
	public void aTaskConnectedWithItsDeviceReconnectsWithItsSteps() throws Exception {
		// Built through the factory and connected with the device object rather than through
		// startUpgrade, so neither the centre nor the listener is involved.
		FirmwareUpgrader task = (FirmwareUpgrader) DeviceWorkerFactory.getInstance().createUpgradeTask(RuntimeEnvironment.getApplication(), MAC,
				image("A1_1.hex", IMAGE_HEX));
		task.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), task.protocolQueue, false, OperatingStatus.UPGRADING);
		imageRead();
		// the connect times out after 30 s, the reconnect follows 5 s later
		ShadowLooper.idleMainLooper(35, TimeUnit.SECONDS);
		// The first write after the reconnect is the DFU opening again, so the task kept its queue
		// across the timeout.
		acceptConnection(dfuService());

		assertEquals("190000004131202020202020", HexUtils.toHexString(peripheral.lastWritten()));
		// Cancelled here because the task was not started through the centre.
		task.cancelUpgrade();
	}

	@Test
	public void oneUpgradePerDeviceAndACancelEndsItAsFailure() throws Exception {
		File file = image("A1_1.hex", IMAGE_HEX);
		assertTrue(centre.startUpgrade(MAC, file, listener));
		// A second start for the same MAC is refused while the first runs, and it adds no event.
		assertFalse(centre.startUpgrade(MAC, file, listener));
		assertTrue(centre.cancelUpgrade(MAC));
		// A second cancel finds no upgrade to cancel.
		assertFalse(centre.cancelUpgrade(MAC));

		// The cancel ends the upgrade as UPGRADE_FAILURE 26.
		assertEquals("[CONNECT_UPGRADE_MODE_DEVICE 0, UPGRADE_FAILURE 26]", events.toString());
		assertEquals("[UPGRADING, FREE]", managerStatus.toString());
	}
}
