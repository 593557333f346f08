package com.calrovia.ble.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.packet.DataPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class A5ProtocolWorkerTest
{
	private static final byte[] KEY = HexUtils.hexToBytes("112233445566");

	private final RecordingListener listener = new RecordingListener();
	private final A5ProtocolWorker worker = new A5ProtocolWorker("AA:BB:CC:DD:EE:FF", listener);

	private void receive(byte[] frame, String frameType)
	{
		worker.onDataReceived(BleUuids.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID, frame, frameType);
	}

	@Test
	public void decodesALoginAndItsReply()
	{
		byte[] login = worker.buildResponsePacket(A5ProtocolWorker.PACKET_TYPE_LOGIN, HexUtils.hexToBytes("A1112233445566"), 5);
		receive(login, null);

		assertEquals(Arrays.asList("login"), listener.calls);
		DataPacket packet = listener.packet(0);
		assertTrue(packet.isCrcValid());
		assertEquals(5, packet.getSequence());
		assertEquals("0105", packet.getHeader());
		assertEquals("A1", packet.getCommand());
		assertEquals("112233445566", packet.getAuthKey());

		byte[] reply = worker.encodePacket(packet.getHeader(), KEY, null);
		assertEquals("0105112233445566" + "73", HexUtils.toHexString(reply));
	}

	@Test
	public void readsTheCommandBehindTheFrameType()
	{
		byte[] frame = worker.encodePacket("8002", HexUtils.hexToBytes("4E0501"), "AA01");
		receive(frame, "AA01");
		frame[4] ^= 0x01;
		receive(frame, "AA01");

		assertEquals(Arrays.asList("packet", "packet"), listener.calls);
		assertEquals("AA014E0501", listener.packet(0).getPayload());
		assertEquals("4E", listener.packet(0).getCommand());
		assertEquals(2, listener.packet(0).getSequence());
		assertTrue(listener.packet(0).isCrcValid());
		assertFalse(listener.packet(1).isCrcValid());
		assertEquals(PacketProfile.UPLOAD_DEVICE_CONFIG_INFO, A5ProtocolWorker.getPacketProfile("4E"));
		assertEquals(PacketProfile.EXCEPTION, A5ProtocolWorker.getPacketProfile("zz"));
	}

	@Test
	public void handsOnWholeWechatFrames()
	{
		worker.onDataReceived(BleUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, HexUtils.hexToBytes("FE01000A27110001"), null);
		worker.onDataReceived(BleUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID, HexUtils.hexToBytes("0A00"), null);

		assertEquals(Arrays.asList("wechatFrame"), listener.calls);
		assertEquals("FE01000A271100010A00", listener.values.get(0));
	}

	@Test
	public void cutsACallMessageIntoFrames()
	{
		List<String> packets = A5ProtocolWorker.buildCallMessagePackets("12345678901234567890");

		// command, ringing, 20 digits: 23 bytes in frames of 18 and 5
		assertEquals(2, packets.size());
		assertEquals("0112" + "0101" + "14" + HexUtils.toHexString("123456789012345".getBytes()), packets.get(0));
		assertEquals("0205" + HexUtils.toHexString("67890".getBytes()), packets.get(1));
	}
}
