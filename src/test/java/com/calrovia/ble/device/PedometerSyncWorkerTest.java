package com.calrovia.ble.device;

import android.os.Looper;

import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.UpgradeQueueFactory;
import com.calrovia.ble.worker.packet.DataPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat login of a pedometer, as its packet handler hands the decoded frames on. */
@RunWith(RobolectricTestRunner.class)
public class PedometerSyncWorkerTest {

	private static final String MAC = "AA:BB:CC:DD:EE:FF";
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
		worker.protocolType = ProtocolType.WECHAT_PEDOMETER;
		// the WeChat login steps, at the indicate step
		worker.protocolQueue = UpgradeQueueFactory.createProtocolQueue(ProtocolType.WECHAT_PEDOMETER);
		worker.nextStep();
		worker.nextStep();
		worker.characteristicsEnabled = true;
	}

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
		worker.packetCallback.onLoginReply(MAC, frame(10001, "0001", null, null));
		assertEquals(OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT, worker.operationState);
		// the auth response is written (PedometerGattCallback moves on)
		worker.operationState = worker.nextStep();
		worker.packetCallback.onLoginReply(MAC, frame(10003, "0002", null, null));
		worker.packetCallback.onLoginReply(MAC, frame(10002, "0003", "83", "8301020304"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OperationState.WAITING_TO_RECEIVE_DATA, worker.operationState);
		assertEquals("[CONNECTED_SUCCESS, PEDOMETER_DATA_83 8301020304]", log.toString());
	}

	@Test
	public void dataBeforeTheLoginCancelsTheSession() {
		worker.operationState = OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT;
		worker.packetCallback.onLoginReply(MAC, frame(10002, "0003", "83", "8301020304"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OperationState.FREE, worker.operationState);
		assertEquals("[DISCONNECTED]", log.toString());
	}
}
