/*
 * Checks the reply packets of PushPacketBuilder: body() joins the chunks, checks the frame header
 * and returns the message bytes, which are parsed back with the protobuf classes of this package.
 * The last test goes the other way and decodes a device request. Every reply passes through
 * body(), so a change to chunk size or header layout fails every test.
 */
package com.calrovia.ble.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.sleep.HexUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Each reply is an FE01 frame (length, command id, sequence) around a message that parses back. */
public class PushPacketBuilderTest
{
	/** Joins the 20-byte chunks, checks the frame header and gives the message bytes. */
	private static byte[] body(List packets, String commandId, String sequence)
	{
		StringBuilder frame = new StringBuilder();
		for (Object chunk : packets)
		{
			// Each chunk is at most 40 hex characters, i.e. 20 bytes.
			assertTrue(((String) chunk).length() <= 40);
			frame.append(chunk);
		}
		String hex = frame.toString();
		// The length in bytes 2–3 counts the whole frame including its 8-byte header, so the
		// message runs from hex position 16 to length × 2. Any padding after it in the last chunk
		// is left out.
		int length = Integer.parseInt(hex.substring(4, 8), 16);
		assertEquals("fe01", hex.substring(0, 4));
		assertEquals(commandId, hex.substring(8, 12));
		assertEquals(sequence, hex.substring(12, 16));
		return HexUtils.hexToBytes(hex.substring(16, length * 2));
	}

	@Test
	public void authReplyParsesBack() throws InvalidProtocolBufferException
	{
		// Command 4e21 carries the session-key replies; the sequence 0001 must come back unchanged
		// in the header.
		byte[] body = body(PushPacketBuilder.buildQueryPackets("0001"), "4e21", "0001");
		SessionKeyResponse reply = SessionKeyResponse.PARSER.parseFrom(body);
		assertEquals(1, reply.getBaseResponse().getId());
		assertEquals("0", reply.getAesSessionKey().toStringUtf8());
		assertEquals("update mode", SessionKeyResponse.PARSER
				.parseFrom(body(PushPacketBuilder.buildUpdateModePackets("0004"), "4e21", "0004")).getAesSessionKey().toStringUtf8());
	}

	@Test
	public void initReplyCarriesTheTime() throws InvalidProtocolBufferException
	{
		long before = System.currentTimeMillis() / 1000;
		byte[] body = body(PushPacketBuilder.buildTimePackets("0002"), "4e23", "0002");
		long after = System.currentTimeMillis() / 1000;
		TimeResponse reply = TimeResponse.PARSER.parseFrom(body);
		assertEquals(1, reply.getType());
		assertEquals(2, reply.getMode());
		// The timestamp must be a whole second between the two clock readings taken around the
		// build.
		assertTrue(reply.getTimestamp() >= before && reply.getTimestamp() <= after);
	}

	@Test
	public void dataConfirmsCarryCommandAndStatus() throws InvalidProtocolBufferException
	{
		byte[] body = body(PushPacketBuilder.buildStatusPackets("0003", true, "C7"), "4e22", "0003");
		// Data replies carry the command byte and then a status: true gives C701, and the flagged
		// form with false gives 8C920100.
		assertEquals("C701", BleResponse.PARSER.parseFrom(body).getData().toStringUtf8());
		body = body(PushPacketBuilder.buildFlaggedPackets("0005", false, "8C", "92"), "4e22", "0005");
		assertEquals("8C920100", BleResponse.PARSER.parseFrom(body).getData().toStringUtf8());
	}

	@Test
	public void pushAckParsesBack() throws InvalidProtocolBufferException
	{
		byte[] body = body(PushPacketBuilder.buildDefaultAckPackets(), "7531", "0000");
		PushMessage push = PushMessage.PARSER.parseFrom(body);
		assertTrue(push.hasBasePush());
		assertEquals("910100", push.getData().toStringUtf8());
		// alarm clocks asked for with none to send
		body = body(PushPacketBuilder.buildAlarmClockPackets(true, new ArrayList()), "7531", "0000");
		assertEquals("910100", PushMessage.PARSER.parseFrom(body).getData().toStringUtf8());
	}

	@Test
	public void decodesTheDataOfADeviceRequest()
	{
		// field 1: empty base request; field 2: bytes C7 01; field 3: type 1
		byte[] request = HexUtils.hexToBytes("0A00" + "1202C701" + "1801");
		assertEquals("C701", PushPacketBuilder.decodeBytesToHex(request));
		// Here field 2 holds the four ASCII bytes of the text C701, which decodeBytesToString
		// returns as a string.
		byte[] text = HexUtils.hexToBytes("0A00" + "1204" + HexUtils.toHexString("C701".getBytes()));
		assertEquals("C701", PushPacketBuilder.decodeBytesToString(text));
		// without the required base request nothing is decoded
		assertEquals("", PushPacketBuilder.decodeBytesToHex(HexUtils.hexToBytes("1202C701")));
	}
}
