package com.calrovia.ble.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calrovia.ble.message.call.CallStateParser;
import com.calrovia.ble.sleep.HexUtils;

import org.junit.After;
import org.junit.Test;

/** The frames of the call service: the answer to an ANCS request and the reported call state. */
public class CallResponseBuilderTest {

	@After
	public void dropMessage() {
		CallResponseBuilder.getInstance().setAncsMessage(null);
	}

	@Test
	public void ancsMessageIsCutIntoNumberedFrames() {
		byte[] message = new byte[20];
		message[0] = (byte) 0xA1;
		for (int i = 1; i < message.length; i++) {
			message[i] = (byte) i;
		}
		CallResponseBuilder.getInstance().setAncsMessage(message);

		byte[][] frames = CallResponseBuilder.getInstance().buildResponses(HexUtils.hexToBytes("0101A1"));

		assertEquals(2, frames.length);
		assertEquals("0112A1", HexUtils.toHexString(frames[0]).substring(0, 6));
		assertEquals(20, frames[0].length);
		assertArrayEquals(new byte[] { 2, 2, 18, 19 }, frames[1]);
	}

	@Test
	public void withoutMessageTheRequestGetsOneEmptyAnswer() {
		byte[][] frames = CallResponseBuilder.getInstance().buildResponses(HexUtils.hexToBytes("0301A1"));

		assertEquals(1, frames.length);
		assertEquals("0301A1", HexUtils.toHexString(frames[0]));
	}

	@Test
	public void callStateIsTheByteAfterItsCommand() {
		assertEquals(CallStateParser.STATE_HANG_UP, CallStateParser.parse(HexUtils.hexToBytes("01020402")));
		assertEquals(-1, CallStateParser.parse(HexUtils.hexToBytes("010204")));
		assertEquals(-1, CallStateParser.parse(HexUtils.hexToBytes("0102A002")));
	}
}
