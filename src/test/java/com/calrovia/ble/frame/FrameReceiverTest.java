/*
 * Passes WeChat indications through a FrameReceiver and checks the DataPackets it hands to the
 * listener. Bytes split over notifications are joined until the length in the FE01 header is
 * reached, and then the body is decoded.
 */
package com.calrovia.ble.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.packet.DataPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameReceiverTest
{
	private final RecordingListener listener = new RecordingListener();

	private FrameReceiver receiver(ProtocolType protocol)
	{
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress("AA:BB:CC:DD:EE:FF");
		device.setProtocolType(protocol.toString());
		return new FrameReceiver(device, listener);
	}

	private void receive(FrameReceiver receiver, String hex)
	{
		// Every notification arrives on the WeChat indicate characteristic.
		receiver.onDataReceived(BleUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, HexUtils.hexToBytes(hex), null);
	}

	@Test
	public void joinsAFrameAndDecodesItsData()
	{
		FrameReceiver receiver = receiver(ProtocolType.WECHAT_CALL_PEDOMETER);
		// a notification without the FE01 header is handed on as no packet
		receive(receiver, "0102030405");
		// FE01, 14 bytes, command 10002, sequence 7, then a request with base request and bytes C7 01
		receive(receiver, "FE01000E27120007");
		// Completes the 14 bytes, 8 of header and 6 of body. The body is protobuf: 0A 00 is an
		// empty field 1, and 12 02 C7 01 is field 2 with the two bytes C7 01, whose first byte
		// becomes the command.
		receive(receiver, "0A001202C701");

		assertEquals(Arrays.asList("wechat", "wechat"), listener.calls);
		// The headerless notification gave a null packet.
		assertNull(listener.packet(0));
		DataPacket packet = listener.packet(1);
		assertEquals(10002, packet.getCommandId());
		assertEquals("0007", packet.getHeader());
		assertEquals("C701", packet.getPayload());
		assertEquals("C7", packet.getCommand());
	}

	@Test
	public void keepsTheBodyOfAnAuthRequest()
	{
		// Length 12 arrives in one notification. For the auth command 10001 the whole body
		// 0A001234 is kept as payload, not just its data field.
		receive(receiver(ProtocolType.WECHAT_PEDOMETER), "FE01000C271100010A001234");

		DataPacket packet = listener.packet(0);
		assertEquals(10001, packet.getCommandId());
		assertEquals("0A001234", packet.getPayload());
	}
}
