/*
 * Drives the two pairing sessions by hand instead of through live GATT traffic. A test moves a
 * session to a chosen OperationState, plays the app's or the device's part, and checks what the
 * session asked for, reported or queued. The listener writes each pairing-mode request and each
 * result into events, so one string comparison checks both their kinds and their order.
 */
package com.calrovia.ble.connect.session;

import android.bluetooth.BluetoothAdapter;

import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.device.DataPackage;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.worker.packet.GattStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pairing: the A6 pairer (DevicePairer) and the A5 one (A5DevicePairer), each from its pairing queue. */
@RunWith(RobolectricTestRunner.class)
public class PairingSessionTest {

	private static final String MAC = "00:11:22:33:44:BB";
	private final List<String> events = new ArrayList<String>();
	/**
	 * Used only in deviceSends, to frame the responses the A5 device sends.
	 */
	private final A5ProtocolWorker a5Device = new A5ProtocolWorker(MAC, null);

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private static LsDeviceInfo device(ProtocolType protocol) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress(MAC);
		info.setProtocolType(protocol.toString());
		return info;
	}

	/** Records the session's requests and results, and starts it on its pairing queue. */
	private <T extends BaseDeviceConnection> T pair(T session, LsDeviceInfo info) {
		session.setEventListener(new DeviceEventListener() {
			@Override
			public void onPairingModeRequest(String macAddress, OperationCommand command) {
				events.add(command.toString());
			}

			@Override
			public void onPairResults(LsDeviceInfo lsDevice, int state) {
				events.add("result " + state);
			}
		});
		// Each session is started on the pairing queue built for its own info, with
		// OperatingStatus.PAIRING; the tests then move through the steps themselves.
		session.connectByAddress(MAC, StepQueueFactory.createPairingQueue(info), OperatingStatus.PAIRING);
		return session;
	}

	private DevicePairer a6Pairer() {
		LsDeviceInfo info = device(ProtocolType.A6);
		return pair(new DevicePairer(MAC, info, RuntimeEnvironment.getApplication()), info);
	}

	private static void runUntil(DevicePairer pairer, OperationState step) {
		// Skips ahead with nextStep until the target step is current, then runs that step alone
		// with runFlow. A step absent from the queue would keep this loop from ending.
		while (pairer.operationState != step) {
			pairer.nextStep();
		}
		pairer.runFlow(step);
	}

	@Test
	public void theAppIsAskedAndItsAnswerIsTakenOnlyAtItsStep() {
		DevicePairer pairer = a6Pairer();
		runUntil(pairer, OperationState.REQUEST_DEVICE_ID);
		assertEquals("[CMD_DEVICE_ID]", events.toString());

		// A confirmation while the device id is awaited does nothing: the queue stays empty.
		pairer.confirmPairing(0, PairedConfirmState.PAIRING_SUCCESS);
		assertEquals(0, pairer.packetQueue.size());
		// The device id answer queues exactly one packet.
		pairer.inputDeviceId("0123456789ab", DeviceRegisterState.NORMAL_UNREGISTER);
		assertEquals(1, pairer.packetQueue.size());

		runUntil(pairer, OperationState.REQUEST_BIND_STATE);
		assertEquals("[CMD_DEVICE_ID, CMD_PAIRED_CONFIRM]", events.toString());
		// At the bind state step the same confirmation is taken and queues a second packet.
		pairer.confirmPairing(0, PairedConfirmState.PAIRING_SUCCESS);
		assertEquals(2, pairer.packetQueue.size());
	}

	/** The register packet's write, reported first with other bytes, then with its own: the second completes it. */
	@Test
	public void aPacketIsMatchedByItsWriteAfterAWrongOne() {
		DevicePairer pairer = a6Pairer();
		runUntil(pairer, OperationState.REQUEST_DEVICE_ID);
		pairer.inputDeviceId("0123456789ab", DeviceRegisterState.NORMAL_UNREGISTER);
		// peek, not poll, so the packet stays at the head of the queue while the write reports are
		// matched against it.
		DataPackage register = (DataPackage) pairer.packetQueue.peek();

		// A write report with bytes other than the packet's content does not complete it; the
		// report carrying the content itself does.
		assertFalse(register.addReceivedPacket(new byte[] { 0x00 }));
		assertTrue(register.addReceivedPacket(register.getContent()));
	}

	@Test
	public void aTimeoutIsReportedOnceAsCode9() {
		DevicePairer pairer = a6Pairer();
		// The second run adds nothing: the timeout is reported once, as result 9.
		pairer.timeoutTask.run();
		pairer.timeoutTask.run();

		assertEquals("[result 9]", events.toString());
	}

	/** An A5 pairing whose login and auth response are done: the auth write is the step in flight. */
	private A5DevicePairer a5AtAuthWrite() {
		LsDeviceInfo info = device(ProtocolType.A5);
		A5DevicePairer task = pair(new A5DevicePairer(MAC, info, RuntimeEnvironment.getApplication()), info);
		// Advances only with nextStep and never runFlow, so the auth write is current but not yet
		// reported as written.
		while (task.operationState != OperationState.WRITE_AUTH_RESPONSE) {
			task.nextStep();
		}
		return task;
	}

	private void deviceSends(A5DevicePairer task, int sequence, byte... data) {
		ConnectCallback gatt = ReflectionHelpers.getField(task, "gattCallback");
		// Delivers a framed response with the given sequence number through the session's own GATT
		// callback, as an indication on the A5 indicate characteristic.
		gatt.onCharacteristicChanged(BleUuids.PEDOMETER_SERVICE_UUID_A5, BleUuids.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID,
				a5Device.buildResponsePacket(2, data, sequence));
	}

	private static void authWritten(A5DevicePairer task) {
		ConnectCallback gatt = ReflectionHelpers.getField(task, "gattCallback");
		// Reports the auth write as done on the write characteristic, with status RESPONSE_A5_AUTH
		// and an empty value.
		gatt.onCharacteristicWrite(BleUuids.PEDOMETER_SERVICE_UUID_A5, BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, new byte[0],
				GattStatus.RESPONSE_A5_AUTH);
	}

	@Test
	public void packetsThatComeEarlyAreAnsweredWhenTheirStepIsReached() {
		A5DevicePairer task = a5AtAuthWrite();
		// Both packets arrive while the auth write is still pending, so nothing is reported yet;
		// they are held until that step completes.
		deviceSends(task, 1, (byte) 0x5A, (byte) '9', (byte) '8', (byte) '7', (byte) '6');
		deviceSends(task, 2, (byte) 0x5B);
		assertEquals("[]", events.toString());

		authWritten(task);

		// The held packets are then handled in order. The first yields the random number request,
		// with "9876" taken from its four ASCII bytes after 0x5A. The second yields result 0.
		assertEquals("[CMD_RANDOM_NUMBER, result 0]", events.toString());
		assertEquals("9876", task.getRandomNumber());
	}
}
