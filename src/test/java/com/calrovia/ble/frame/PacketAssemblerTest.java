/*
 * Round-trips data through a PacketAssembler. packFrames splits the bytes plus a 4-byte checksum
 * into length-prefixed frames, receiveFrames feeds them back one at a time, and the listener shows
 * which route each reassembled group took. The route is chosen from the group's first bytes. A
 * group still open when a new one starts is handed over as untreated, and a damaged group is still
 * delivered with its CRC marked invalid.
 */
package com.calrovia.ble.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class PacketAssemblerTest
{
	private final RecordingListener listener = new RecordingListener();
	private final PacketAssembler assembler = new PacketAssembler("AA:BB:CC:DD:EE:FF", listener);

	/** Feeds each frame of packFrames' output (2 header bytes plus the length in byte 1). */
	private void receiveFrames(byte[] frames)
	{
		// Each frame is 2 header bytes plus the length in byte 1, read unsigned with & 0xff, and
		// the next frame starts right after it.
		for (int start = 0; start < frames.length; start += 2 + (frames[start + 1] & 0xff))
		{
			byte[] frame = Arrays.copyOfRange(frames, start, start + 2 + (frames[start + 1] & 0xff));
			assembler.receive(BleUuids.DEVICE_A6_NOTIFY_DATA_UUID, frame);
		}
	}

	private static byte[] measureData(int length)
	{
		// Bytes 10 01 are the command; the rest hold their own index as data.
		byte[] data = new byte[length];
		data[0] = 0x10;
		data[1] = 0x01;
		for (int i = 2; i < length; i++)
			data[i] = (byte) i;
		return data;
	}

	@Test
	public void splitsAndReassemblesMeasureData()
	{
		byte[] data = measureData(30);
		// 30 + 4 = 34 bytes, sent as frames of 18 and 16. The first has header 0x20 and ends
		// before index 20, where the second starts with 0x21.
		byte[] frames = assembler.packFrames(data);
		// 30 bytes and the 4-byte checksum: frames of 18 and 16 bytes
		assertEquals(0x20, frames[0]);
		assertEquals(18, frames[1]);
		assertEquals(0x21, frames[20]);
		assertEquals(16, frames[21]);

		receiveFrames(frames);

		assertEquals(Arrays.asList("packet"), listener.calls);
		// The payload is the whole data; the command is its first two bytes and the data the 28
		// after them.
		assertEquals(HexUtils.toHexString(data), listener.packet(0).getPayload());
		assertEquals("1001", listener.packet(0).getCommandHex());
		assertEquals(HexUtils.toHexString(Arrays.copyOfRange(data, 2, 30)), listener.packet(0).getDataHex());
		assertTrue(listener.packet(0).isCrcValid());
	}

	@Test
	public void routesGroupsByTheirFirstFrame()
	{
		// 80 01 is routed to login, 80 02 to init and 80 06 to setting.
		receiveFrames(assembler.packFrames(HexUtils.hexToBytes("8001112233445566")));
		receiveFrames(assembler.packFrames(HexUtils.hexToBytes("800201")));
		receiveFrames(assembler.packFrames(HexUtils.hexToBytes("80060A0101")));
		// A raw 3-byte frame 00 01 01, not packed, is taken as an ack with payload 01.
		assembler.receive(null, new byte[] { 0x00, 0x01, 0x01 });
		byte[] userInfo = measureData(24);
		// A first byte of 0x20 routes the group to user info.
		userInfo[0] = 0x20;
		receiveFrames(assembler.packFrames(userInfo));

		assertEquals(Arrays.asList("login", "init", "setting", "ack", "userInfo"), listener.calls);
		assertEquals("01", listener.packet(3).getPayload());
	}

	@Test
	public void marksACorruptedGroupInvalid()
	{
		byte[] frames = assembler.packFrames(measureData(30));
		// Flips one bit inside the first frame's data; the group still arrives, with its CRC
		// invalid.
		frames[5] ^= 0x01;
		receiveFrames(frames);

		assertEquals(Arrays.asList("packet"), listener.calls);
		assertFalse(listener.packet(0).isCrcValid());
	}

	@Test
	public void handsOverAnUnfinishedGroupWhenTheNextOneStarts()
	{
		byte[] frames = assembler.packFrames(measureData(30));
		// Only the first 20-byte frame of the 30-byte group.
		assembler.receive(null, Arrays.copyOfRange(frames, 0, 20));
		receiveFrames(assembler.packFrames(HexUtils.hexToBytes("800201")));

		assertEquals(Arrays.asList("untreated", "init"), listener.calls);
		// The untreated group holds the one frame received.
		assertEquals(1, ((Collection) listener.values.get(0)).size());
	}

	@Test
	public void buildsTheAck()
	{
		// The ack is 00 01 then 01 for true or 02 for false.
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x01 }, assembler.buildAckCommand(true));
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x02 }, assembler.buildAckCommand(false));
	}
}
