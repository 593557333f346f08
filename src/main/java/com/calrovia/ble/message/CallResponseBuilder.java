/*
 * One shared instance holds the last ANCS message, and each device request gets that message cut
 * into numbered frames. Both methods lock the instance, so a reply never mixes two stored
 * messages.
 */
package com.calrovia.ble.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers a device's request (command 0xA1) for the ANCS message last pushed to it. The message,
 * command first, is cut into frames of frame number (from 1), length and at most 18 bytes, the
 * layout of the call messages. With no message kept the answer is one empty frame.
 */
public class CallResponseBuilder {

	public static final int COMMAND_ANCS_REQUEST = 0xA1;
	private static final int FRAME_CONTENT = 18;
	private static CallResponseBuilder instance;

	private byte[] message;

	public static synchronized CallResponseBuilder getInstance() {
		if (instance == null) {
			instance = new CallResponseBuilder();
		}
		return instance;
	}

	/** Keeps the ANCS message the device may ask for; the push centre sets it when it hands one on. */
	public synchronized void setAncsMessage(byte[] message) {
		this.message = message;
	}

	public synchronized byte[][] buildResponses(byte[] request) {
		if (message == null || message.length == 0) {
			// With nothing stored, the one reply echoes the request's first byte as its frame
			// number, or 1 for a null or empty request, and length 1 covers only the command byte.
			int frame = request != null && request.length > 0 ? request[0] : 1;
			return new byte[][] { { (byte) frame, 1, (byte) COMMAND_ANCS_REQUEST } };
		}
		List<byte[]> frames = new ArrayList<byte[]>();
		// Example: a 40-byte message gives frames 1, 2 and 3 carrying 18, 18 and 4 bytes.
		for (int start = 0, frame = 1; start < message.length; start += FRAME_CONTENT, frame++) {
			int length = Math.min(FRAME_CONTENT, message.length - start);
			byte[] packet = new byte[length + 2];
			packet[0] = (byte) frame;
			packet[1] = (byte) length;
			System.arraycopy(message, start, packet, 2, length);
			frames.add(packet);
		}
		return frames.toArray(new byte[frames.size()][]);
	}
}
