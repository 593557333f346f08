/*
 * Drives a DeviceSession through the WeChat scale login by feeding hex frames to handleMeasureData
 * and checking its operationState. setUp overrides sendPacket so each reply is logged instead of
 * written to a GATT. It hands the same log to a RecordingEventListener, so one list shows replies
 * and connect or data events in the order they happened. Before each test the protocol queue is
 * moved by hand to the indicate step. Main-looper tasks are run with idle() before the assertions
 * that depend on them.
 */
package com.calrovia.ble.device;

import android.os.Looper;

import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.worker.packet.GattStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat scale session: auth and init answered with the device's sequence, then data. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

	private final List<String> log = new ArrayList<String>();
	private DeviceSession session;

	@Before
	public void setUp() {
		Singletons.reset();
		LsDeviceInfo info = new LsDeviceInfo();
		info.setMacAddress("AA:BB:CC:DD:EE:FF");
		info.setProtocolType(ProtocolType.WECHAT_WEIGHT_SCALE.toString());
		// the writes are recorded instead of going to a GATT
		session = new DeviceSession("AA:BB:CC:DD:EE:FF", info, RuntimeEnvironment.getApplication()) {
			// Logs the response type and characters 8 to 15 of the first packet's hex, which hold
			// its command and sequence. For "4e210005", 0x4E21 is 20001, the reply to command
			// 0x2711 = 10001, and it echoes sequence 0005.
			@Override
			void sendPacket(List<String> packets, GattStatus responseType) {
				// message type and sequence of the first packet
				log.add(responseType + " " + packets.get(0).substring(8, 16));
			}
		};
		session.setEventListener(new RecordingEventListener(log));
		// the WeChat login steps, at the indicate step
		session.protocolQueue = StepQueueFactory.createProtocolQueue(ProtocolType.WECHAT_WEIGHT_SCALE);
		session.nextStep();
		session.nextStep();
		// Set by hand, since no GATT callback runs to enable the indication.
		session.indicateEnabled = true;
	}

	@Test
	public void authInitThenDataIsAcknowledgedAndHandedOn() {
		// FE01 header, length 0x000C = 12 bytes (8 header bytes plus 4 body bytes), command 0x2711
		// = 10001, sequence 5.
		session.handleMeasureData("fe01000c27110005aabbccdd");
		assertEquals(OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT, session.operationState);
		// the last auth packet is written (WechatConnectionCallback moves on)
		session.operationState = session.nextStep();
		// Command 0x2713 = 10003 with sequence 6; it is logged below as its reply 4E23 with the
		// same sequence.
		session.handleMeasureData("fe01000c27130006aabbccdd");
		// data: a request whose data field holds CC 01 02, a weight packet
		session.handleMeasureData("fe01001127120007" + "0A00" + "1203CC0102" + "1801");
		// Runs the tasks posted to the main looper, which deliver the listener events checked
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OperationState.WAITING_TO_RECEIVE_DATA, session.operationState);
		assertEquals("RESPONSE_WECHAT_AUTH 4e210005", log.get(0));
		// The connection succeeds after the auth reply and before the init reply is written.
		assertEquals("CONNECTED_SUCCESS", log.get(1));
		assertEquals("RESPONSE_WECHAT_INIT 4e230006", log.get(2));
		// The data request is confirmed with 20002 and its own sequence before its CC 01 02 field
		// is passed on as a weight packet.
		assertEquals("RESPONSE_WECHAT_DATA_CONFIRM 4e220007", log.get(3));
		assertEquals("WEIGHT_DATA_CC CC0102", log.get(4));
	}

	@Test
	public void dataBeforeTheLoginClosesTheSession() {
		// Skips the auth exchange, so a data command arrives while the session still waits to
		// write the auth response.
		session.operationState = OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT;
		session.handleMeasureData("fe01000c27120007a1b2c3d4");
		shadowOf(Looper.getMainLooper()).idle();
		// The session is released to FREE, and the log shows no reply was written, only the
		// disconnect.
		assertEquals(OperationState.FREE, session.operationState);
		assertEquals("[DISCONNECTED]", log.toString());
	}
}
