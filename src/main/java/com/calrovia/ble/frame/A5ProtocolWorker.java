/*
 * Decodes and encodes A5 frames for one device. onDataReceived hands WeChat indicate notifications
 * to a FrameReceiver and parses all others with parsePacket, passing login requests and data
 * packets to the listener with the MAC address. encodePacket and buildResponsePacket build
 * outgoing bytes through frame, which appends the XOR byte that check also verifies on input.
 * buildCallMessagePackets and getPacketProfile are static and need no instance.
 */
package com.calrovia.ble.frame;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.packet.DataPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The A5 pedometer codec. Each notification of an A5 characteristic is one frame:
 * <pre>
 * packet type (1) | sequence (1) | payload | check (1, XOR of all bytes before it)
 * payload = [frame type (2), when the receiver names one, e.g. AA01] | command (1) | data
 * </pre>
 * Packet type 0x01 is a login request, whose data is the auth key; every other type carries data.
 * Replies are framed the same way. Notifications of the WeChat indicate characteristic are joined
 * into FE01 frames by a FrameReceiver and handed on whole, in hex:
 * <pre>
 * FE01 | frame length (2, header included) | command id (2) | sequence (2) | body
 * </pre>
 */
public class A5ProtocolWorker extends BaseFrameHandler
{
	static final int PACKET_TYPE_LOGIN = 0x01;
	/** A call message is cut into frames of frame number, length and at most this many bytes. */
	private static final int CALL_FRAME_CONTENT = 18;
	private static final int CALL_MESSAGE_COMMAND = 0x01;
	private static final int CALL_STATE_RINGING = 0x01;

	private final String macAddress;
	private final DataListener listener;
	private final FrameReceiver wechatFrames;

	public A5ProtocolWorker(String macAddress, final DataListener listener)
	{
		this.macAddress = macAddress;
		this.listener = listener;
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(macAddress);
		// FrameReceiver reports each joined FE01 packet through onLoginReply. This listener
		// rebuilds the whole frame in hex and forwards it through onWechatDataReceived, so the
		// outer listener never sees the decoded packet.
		wechatFrames = new FrameReceiver(device, new DataListener()
		{
			@Override
			public void onLoginReply(String macAddress, DataPacket packet)
			{
				if (packet != null)
				{
					String body = packet.getPayload();
					// The length counts the 8 header bytes (magic, length, command id, sequence)
					// plus the body's bytes, two hex characters each. A 4-byte body gives 000C.
					listener.onWechatDataReceived(macAddress, String.format("FE01%04X%04X", body.length() / 2 + 8,
							packet.getCommandId()) + packet.getHeader() + body);
				}
			}
		});
	}

	/** The profile of a hex command; EXCEPTION when the text is no hex number. */
	public static PacketProfile getPacketProfile(String command)
	{
		try
		{
			// The command is read in base 16, so "1F" looks up command 31.
			return PacketProfile.getPacketCmd(Integer.parseInt(command, 16));
		}
		catch (NumberFormatException | NullPointerException e)
		{
			return PacketProfile.EXCEPTION;
		}
	}

	/**
	 * The call message of a ringing call (command, state, number length, the number's digits),
	 * cut into frames of frame number (from 1), length and content, each in hex.
	 */
	public static List<String> buildCallMessagePackets(String callNumber)
	{
		if (callNumber == null)
		{
			return null;
		}
		byte[] number = callNumber.getBytes();
		byte[] message = new byte[number.length + 3];
		message[0] = CALL_MESSAGE_COMMAND;
		message[1] = CALL_STATE_RINGING;
		message[2] = (byte) number.length;
		System.arraycopy(number, 0, message, 3, number.length);
		List<String> packets = new ArrayList<String>();
		// A 20-digit number gives a 23-byte message, sent as frame 1 with length 18 and frame 2
		// with length 5. A 5-digit number fits in a single frame of length 8.
		for (int start = 0, frame = 1; start < message.length; start += CALL_FRAME_CONTENT, frame++)
		{
			int length = Math.min(CALL_FRAME_CONTENT, message.length - start);
			byte[] packet = new byte[length + 2];
			packet[0] = (byte) frame;
			packet[1] = (byte) length;
			System.arraycopy(message, start, packet, 2, length);
			packets.add(HexUtils.toHexString(packet));
		}
		return packets;
	}

	@Override
	public void onDataReceived(UUID characteristicUuid, byte[] data, String frameType)
	{
		// With no listener nothing could take the result, so the notification is dropped.
		if (data == null || listener == null)
		{
			return;
		}
		if (BleUuids.PEDOMETER_WECHAT_INDICATE_CHARACTERISTIC_UUID.equals(characteristicUuid))
		{
			// WeChat notifications carry no A5 framing. The FrameReceiver joins them into FE01
			// frames before anything reaches the listener.
			wechatFrames.onDataReceived(characteristicUuid, data, frameType);
			return;
		}
		DataPacket packet = parsePacket(data, frameType);
		if (packet == null)
		{
			// A frame too short to parse is logged and not passed on.
			printLogMessage(getPrintLogInfo("A5 frame too short: " + HexUtils.toHexString(data), 1));
		}
		else if (packet.getPacketType() == PACKET_TYPE_LOGIN)
		{
			listener.onLoginRequest(macAddress, packet);
		}
		else
		{
			listener.onPacketReceived(macAddress, packet);
		}
	}

	private DataPacket parsePacket(byte[] data, String frameType)
	{
		// prefix is the frame type's byte count: "AA01" gives 2, and null gives 0.
		int prefix = frameType == null ? 0 : frameType.length() / 2;
		// The least is four bytes (packet type, sequence, command and check) plus the frame type's
		// bytes.
		if (data.length < 4 + prefix)
		{
			return null;
		}
		// Trace with frameType "AA01" and bytes 01 05 AA 01 10 AB CD plus the check byte. This
		// gives header "0105", payload "AA0110ABCD", command "10" and auth key "ABCD". Every field
		// is cut from the hex string, two characters per byte.
		String hex = HexUtils.toHexString(data);
		String rawData = hex.substring(0, hex.length() - 2);
		String payload = rawData.substring(4);
		DataPacket packet = new DataPacket();
		packet.setPacketType(data[0] & 0xff);
		packet.setSequence(data[1] & 0xff);
		packet.setHeader(rawData.substring(0, 4));
		packet.setFrameType(frameType);
		packet.setRawData(rawData);
		packet.setPayload(payload);
		packet.setCommand(payload.substring(prefix * 2, prefix * 2 + 2));
		packet.setAuthKey(payload.substring(prefix * 2 + 2));
		packet.setCrc(hex.substring(hex.length() - 2));
		// A bad check still returns the packet, with crcValid false.
		packet.setCrcValid(check(data, data.length - 1) == data[data.length - 1]);
		return packet;
	}

	/** Frames data behind the header (hex: packet type and sequence) and the frame type. */
	@Override
	public byte[] encodePacket(String header, byte[] data, String frameType)
	{
		// The header comes first, then the frame type: header "0105" with "AA01" puts 01 05 AA 01
		// before the data.
		return frame(HexUtils.hexToBytes(header + (frameType == null ? "" : frameType)), data);
	}

	@Override
	public byte[] buildResponsePacket(int packetType, byte[] data, int sequence)
	{
		return frame(new byte[] { (byte) packetType, (byte) sequence }, data);
	}

	private static byte[] frame(byte[] head, byte[] data)
	{
		// Null data frames just the head and the check byte.
		int length = data == null ? 0 : data.length;
		byte[] frame = new byte[head.length + length + 1];
		System.arraycopy(head, 0, frame, 0, head.length);
		if (data != null)
		{
			System.arraycopy(data, 0, frame, head.length, length);
		}
		frame[frame.length - 1] = check(frame, frame.length - 1);
		return frame;
	}

	private static byte check(byte[] bytes, int length)
	{
		byte check = 0;
		// XOR over the first length bytes: 01 05 gives 04, so framing 01 05 with no data yields 01
		// 05 04.
		for (int i = 0; i < length; i++)
		{
			check ^= bytes[i];
		}
		return check;
	}
}
