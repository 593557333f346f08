package com.calrovia.ble.worker.operation;

import static com.calrovia.ble.worker.operation.OperationState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

public class UpgradeQueueFactoryTest {

	private static LsDeviceInfo device(ProtocolType type) {
		LsDeviceInfo info = new LsDeviceInfo();
		info.setProtocolType(type.toString());
		return info;
	}

	private static List<OperationState> list(Queue<OperationState> queue) {
		return new ArrayList<OperationState>(queue);
	}

	@Test
	public void onlyA3ScalesWaitForTheUserNumberWhilePairing() {
		assertTrue(UpgradeQueueFactory.createPairingQueue(device(ProtocolType.A3)).contains(WRITE_BIND_USER_NUMBER));
		Queue<OperationState> generic = UpgradeQueueFactory.createPairingQueue(device(ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL));
		assertFalse(generic.contains(WRITE_BIND_USER_NUMBER));
		assertTrue(UpgradeQueueFactory.createPairingQueue(device(ProtocolType.KITCHEN_PROTOCOL)).contains(OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE));
		assertTrue(UpgradeQueueFactory.createPairingQueue(device(ProtocolType.A6)).contains(WRITE_BIND_NOTICE));
	}

	@Test
	public void wifiQueueLeavesOutTheSsidStepWithoutAnSsid() {
		assertEquals(Arrays.asList(CONNECT_DEVICE, READ_DEVICE_INFO, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_WIFI_PASSWORD,
				WAITING_FOR_DISCONNECT), list(UpgradeQueueFactory.createWifiConfigQueue("secret", "")));
		assertTrue(UpgradeQueueFactory.createWifiConfigQueue("secret", "home").contains(WRITE_WIFI_SSID));
	}
}
