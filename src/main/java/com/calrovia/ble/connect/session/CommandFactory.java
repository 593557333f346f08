/*
 * Builds the byte writes for Wi-Fi credentials and names the A6 indication characteristics. The
 * constructor does all the splitting at once, and callers take the finished writes from
 * getPackets.
 */
package com.calrovia.ble.connect.session;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the pairing sessions write beside the protocol commands: the A6 characteristics that need
 * indications, and the Wi-Fi SSID or password cut into writes of at most 20 bytes. Each Wi-Fi
 * write is the command byte (1 SSID, 2 password), the count of writes, the index of this write
 * from 1, then up to 17 bytes of the UTF-8 text.
 */
final class CommandFactory {

	static final int WIFI_SSID = 1;
	static final int WIFI_PASSWORD = 2;
	private static final int DATA_SIZE = 17;

	private final ArrayList<byte[]> packets = new ArrayList<byte[]>();

	CommandFactory(int command, String text) {
		byte[] data = (text == null ? "" : text).getBytes(Charset.forName("UTF-8"));
		// The count rounds up and is at least 1. For example, 40 bytes give (40+16)/17 = 3 writes
		// with 17, 17 and 6 data bytes. Empty or null text gives one 3-byte write with no data.
		int count = Math.max(1, (data.length + DATA_SIZE - 1) / DATA_SIZE);
		for (int i = 0; i < count; i++) {
			byte[] part = Arrays.copyOfRange(data, i * DATA_SIZE, Math.min(data.length, (i + 1) * DATA_SIZE));
			byte[] packet = new byte[3 + part.length];
			packet[0] = (byte) command;
			packet[1] = (byte) count;
			packet[2] = (byte) (i + 1);
			System.arraycopy(part, 0, packet, 3, part.length);
			packets.add(packet);
		}
	}

	/** The writes not sent yet, first one first. */
	ArrayList<byte[]> getPackets() {
		// The list itself is returned, so a caller that removes sent writes changes what the next
		// call sees.
		return packets;
	}

	/** The A6 data and ack notify characteristics, as 16-bit hex. */
	static List<String> getIndicateUuids() {
		List<String> uuids = new ArrayList<String>();
		uuids.add("A621");
		uuids.add("A625");
		return uuids;
	}
}
