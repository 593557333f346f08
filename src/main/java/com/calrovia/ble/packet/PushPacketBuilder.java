/*
 * Turns device commands into BLE packets, as lists of hex strings. Each message is serialized with
 * protobuf, hex-encoded, given a "fe01" header with a length, a message type and a version field,
 * then cut into 20-byte (40-hex-character) chunks by splitIntoPackets. buildFramedPackets takes
 * the type and version from the caller. The acknowledgement, alarm and raw builders write a fixed
 * type and version and pass 5555555 to splitIntoPackets. The class also parses incoming BleRequest
 * payloads back to hex or text, and maps profile codes to PacketProfile. Every member is static,
 * and no mutable state is shared.
 */
package com.calrovia.ble.packet;

import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PushPacketBuilder {

	private static final String CLASS_NAME = PushPacketBuilder.class.getSimpleName();

	public static final byte PUSH_COMMAND_TARGET_STATE_STEP = 1;
	public static final byte PUSH_COMMAND_TARGET_STATE_CALORIES = 2;
	public static final byte PUSH_COMMAND_TARGET_STATE_DISTANCE = 3;
	public static final byte PUSH_COMMAND_TARGET_STATE_EXERCISE_AMOUNT = 4;
	public static final byte PUSH_COMMAND_DELETE_FLAG_SAVE = 0;
	public static final byte PUSH_COMMAND_DELETE_FLAG_DELETE = 1;
	public static final byte PUSH_COMMAND_DELETE_FLAG_RESEND = 2;

	/**
	 * Type 20001 (hex "4e21") carries a SessionKeyResponse whose data is the one character "0".
	 */
	public static List buildQueryPackets(String protocolVer) {
		byte[] bodys = buildQueryBytes(protocolVer);
		return buildFramedPackets(protocolVer, bodys, 20001);

	}

	/**
	 * Type 20003 carries the local time-zone offset and the current epoch seconds, both read when
	 * the call is made.
	 */
	public static List buildTimePackets(String protocolVer) {

		byte[] bodys = buildTimeSyncBytes(protocolVer);
		return buildFramedPackets(protocolVer, bodys, 20003);

	}

	/**
	 * The 3-byte payload is 0x91, 0x01, 0x00. It is stored as its hex text in UTF-8 inside a
	 * PushMessage, so the data field holds ASCII characters, not the raw bytes.
	 */
	public static List buildDefaultAckPackets() {
		final int PACKTYPE_MEASURE_ACK = 0x91;

		byte bodys[] = new byte[3];

		byte[] msg = bodys;
		msg[0] = (byte) PACKTYPE_MEASURE_ACK;
		msg[1] = 0x01;
		String content = HexUtils.toHexString(msg);

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(content);

		PushMessageBuilder builder = PushMessage.newBuilder();
		builder.setEmptyMessage(EmptyMessage.newBuilder());
		try {
			// add payLoad data
			builder.setData(ByteString.copyFrom(stringBuffer.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte bleResponse[] = builder.build().toByteArray();
		String body = HexUtils.toHexString(bleResponse);

		StringBuffer packetBuffer = new StringBuffer();
		packetBuffer.append("fe01");
		// The length is the body's byte count plus 8, written as four hex digits. Example: a
		// 24-byte body (48 hex characters) gives 32, which is "0020".
		packetBuffer.append(padLeftWithZeros(Integer.toHexString(body.length() / 2 + 8), 4));
		// The type and version are written as literals here. The 5555555 passed below is not
		// 30001, so splitIntoPackets leaves the last chunk at its natural length.
		packetBuffer.append("7531");
		packetBuffer.append("0000");
		packetBuffer.append(body);

		return splitIntoPackets(packetBuffer.toString(), 5555555);

	}

	/**
	 * When value is false, or there is no alarm, the plain 0x91 acknowledgement is sent instead of
	 * the alarm list.
	 */
	public static List buildAlarmClockPackets(boolean value, List alarmClocks) {
		// A null or empty list also falls back to the acknowledgement, because the payload builder
		// returns null for it.
		if (!value) {
			return buildDefaultAckPackets();
		}
		String packType = "91";

		// As in buildDefaultAckPackets, the payload goes into the PushMessage as hex text, not as
		// bytes.
		StringBuffer msgBuffer = buildAlarmClockPayload(packType, alarmClocks);
		if (msgBuffer == null) {
			return buildDefaultAckPackets();
		}
		PushMessageBuilder builder = PushMessage.newBuilder();
		builder.setEmptyMessage(EmptyMessage.newBuilder());
		try {
			// add payLoad data
			builder.setData(ByteString.copyFrom(msgBuffer.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte bleResponse[] = builder.build().toByteArray();
		String body = HexUtils.toHexString(bleResponse);

		StringBuffer packetBuffer = new StringBuffer();
		packetBuffer.append("fe01");
		packetBuffer.append(padLeftWithZeros(Integer.toHexString(body.length() / 2 + 8), 4));
		packetBuffer.append("7531");
		packetBuffer.append("0000");
		packetBuffer.append(body);
		return splitIntoPackets(packetBuffer.toString(), 5555555);

	}

	/**
	 * Encodes the alarm clocks as a 0x91 payload in hex; at most five alarms are written.
	 */
	private static StringBuffer buildAlarmClockPayload(String packType, List<PedometerAlarmClock> alarmClocks) {
		// Returning null here is the signal buildAlarmClockPackets uses to send the plain
		// acknowledgement.
		if (alarmClocks == null || alarmClocks.size() <= 0) {
			return null;
		}
		StringBuffer msgBuffer = new StringBuffer();
		final int PACKTYPE_MEASURE_ACK = 0x91;
		// Only the first five alarms are written and counted in msg[3].
		int countLen = alarmClocks.size() < 5 ? alarmClocks.size() : 5;
		// There are 4 header bytes, then 9 bytes per alarm: index, enable, hour, minute, repeat
		// mask, vibration mode, duration, intensity 1 and intensity 2.
		byte[] msg = new byte[countLen * 9 + 4];

		msg[0] = (byte) PACKTYPE_MEASURE_ACK;
		msg[1] = 0x01;
		msg[2] = 0x01;
		msg[3] = (byte) countLen;
		int len = alarmClocks.size() < 5 ? alarmClocks.size() : 5;
		int startIndex = 4;
		// Each write goes to startIndex + i. The body raises startIndex eight times for a non-null
		// clock, and the loop raises i once, so each alarm moves 9 bytes. Example: alarm 0 fills
		// bytes 4 to 12, and alarm 1 starts at 12 + 1 = 13.
		for (int i = 0; i < len; i++) {
			msg[startIndex + i] = (byte) i;// index
			startIndex++;
			PedometerAlarmClock clock = alarmClocks.get(i);
			if (clock != null) {
				msg[startIndex + i] = 0x0;
				if (clock.isEnableSwitch()) {
					msg[startIndex + i] = 0x1;// enable or disable
				}
				startIndex++;
				msg[startIndex + i] = (byte) DeviceCommandEncoder.getHour(clock.getTime());
				startIndex++;
				msg[startIndex + i] = (byte) DeviceCommandEncoder.getMinute(clock.getTime());
				startIndex++;
				msg[startIndex + i] = DeviceCommandEncoder.getRepeatDayMask(clock.getRepeatDay());
				startIndex++;
				msg[startIndex + i] = (byte) (clock.getVibrationMode().getValue());
				startIndex++;
				// The duration is capped at 60 before the byte cast, so 90 is sent as 60.
				msg[startIndex + i] = (byte) ((clock.getVibrationDuration() > 60) ? 60 : clock.getVibrationDuration());
				startIndex++;
				msg[startIndex + i] = (byte) (clock.getVibrationIntensity1());
				startIndex++;
				msg[startIndex + i] = (byte) (clock.getVibrationIntensity2());
			}
		}

		msgBuffer.append(HexUtils.toHexString(msg));
		return msgBuffer;
	}

	private static byte[] buildQueryBytes(String protocolVer) {
		// default request;
		PacketMessage packetMessage = createDefaultRequest();
		SessionKeyResponseBuilder request = SessionKeyResponse.newBuilder();
		request.setPacketMessage(packetMessage);
		request.setData(ByteString.copyFromUtf8("0"));
		return request.build().toByteArray();
	}

	private static byte[] buildTimeSyncBytes(String protocolVer) {
		// default request;
		PacketMessage packetMessage = createDefaultRequest();
		TimeResponseBuilder request = TimeResponse.newBuilder();
		request.setPacketMessage(packetMessage);
		request.setType(1);
		request.setMode(2);
		Calendar calendar = Calendar.getInstance();
		// getRawOffset leaves out daylight saving, and integer division drops part-hours. Example:
		// +5:30 is 19800000 ms, which is sent as 5.
		request.setTimeZone((calendar.getTimeZone().getRawOffset()) / 1000 / 3600);
		// Epoch milliseconds become seconds, cast to int.
		request.setTimestamp((int) (calendar.getTimeInMillis() / 1000));
		return request.build().toByteArray();
	}

	public static List buildUpdateModePackets(String protocolVer) {
		// The same type, 20001, is used as for the query packet. Only the data text, "update
		// mode", tells the two apart.
		ByteString extendMessages = ByteString.copyFromUtf8("update mode");
		PacketMessage packetMessage = createDefaultRequest();
		SessionKeyResponseBuilder request = SessionKeyResponse.newBuilder();
		request.setPacketMessage(packetMessage);
		request.setData(extendMessages);
		return buildFramedPackets(protocolVer, request.build().toByteArray(), 20001);
	}

	/**
	 * The bytes go into the PushMessage as their hex text and get the same fixed header as the
	 * acknowledgement.
	 */
	public static List buildRawPackets(byte[] bytes) {
		StringBuffer msgBuffer = new StringBuffer();

		msgBuffer.append(HexUtils.toHexString(bytes));
		PushMessageBuilder builder = PushMessage.newBuilder();
		builder.setEmptyMessage(EmptyMessage.newBuilder());
		try {
			// add payLoad data
			builder.setData(ByteString.copyFrom(msgBuffer.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte bleResponse[] = builder.build().toByteArray();
		String body = HexUtils.toHexString(bleResponse);

		StringBuffer packetBuffer = new StringBuffer();
		packetBuffer.append("fe01");
		packetBuffer.append(padLeftWithZeros(Integer.toHexString(body.length() / 2 + 8), 4));
		packetBuffer.append("7531");
		packetBuffer.append("0000");
		packetBuffer.append(body);
		return splitIntoPackets(packetBuffer.toString(), 5555555);

	}

	/**
	 * Builds the hex command for a target push: command code, target value and
	 * total value (each after an "FE" marker), then flag and state.
	 */
	public static String buildHexPacket(String targetState, float targetValue, float totalValue, int flag, int state) {
		String targetState0 = targetState + UuidUtils.getCommandId();
		String targetValueStr;

		// The target is scaled by 100 and truncated. Example: 12.5 becomes 1250, which is "4e2"
		// and then "0004e2". Values above 0xFFFFFF give more than six digits, because padding
		// never shortens.
		targetValueStr = Integer.toHexString((int) (100 * targetValue));
		targetValueStr = padLeftWithZeros(targetValueStr, 6);
		targetState0 += "FE" + targetValueStr;
		// The total is truncated to an int with no scaling, so 99.9 is sent as "000063".
		targetValueStr = Integer.toHexString((int) totalValue);
		targetValueStr = padLeftWithZeros(targetValueStr, 6);
		targetState0 += "FE" + targetValueStr;

		targetState0 += "01";

		String flagStr = Integer.toHexString(flag);
		// Flag and state get fixed widths only for target state "50". Example: flag 1 and state 2
		// become "00000001" and "000002". For other states they are plain hex, such as "1" and
		// "2".
		if (targetState.equals("50")) {
			flagStr = padLeftWithZeros(flagStr, 8);
		}
		targetState0 += flagStr;

		String stateStr = Integer.toHexString(state);
		if (targetState.equals("50")) {
			stateStr = padLeftWithZeros(stateStr, 6);
		}
		targetState0 += stateStr;
		return targetState0;
	}

	/**
	 * The data is targetState followed by "01" or "00" as UTF-8 text, sent as type 20002 inside a
	 * BleResponse.
	 */
	public static List buildStatusPackets(String protocolVer, boolean statusFlag, String targetState) {
		BleResponseBuilder request = BleResponse.newBuilder();
		PacketMessage packetMessage = createDefaultRequest();
		request.setPacketMessage(packetMessage);
		try {

			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append(targetState);
			if (statusFlag) {
				msgBuffer.append("01");
			} else {
				msgBuffer.append("00");
			}

			request.setData(ByteString.copyFrom(msgBuffer.toString(), "UTF-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buildFramedPackets(protocolVer, request.build().toByteArray(), 20002);
	}

	/**
	 * Built like buildStatusPackets, with the caller's flag text in front of the "01" or "00"
	 * status.
	 */
	public static List buildFlagPackets(String protocolVer, boolean statusFlag, String flag) {
		BleResponseBuilder request = BleResponse.newBuilder();
		PacketMessage packetMessage = createDefaultRequest();
		request.setPacketMessage(packetMessage);
		try {

			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append(flag);
			if (statusFlag) {
				msgBuffer.append("01");
			} else {
				msgBuffer.append("00");
			}

			request.setData(ByteString.copyFrom(msgBuffer.toString(), "UTF-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buildFramedPackets(protocolVer, request.build().toByteArray(), 20002);
	}

	/**
	 * A literal "01" goes between the two flags and the status. Example: "ab", "cd" and true give
	 * "abcd0101".
	 */
	public static List buildFlaggedPackets(String protocolVer, boolean statusFlag, String flag1, String flag2) {
		BleResponseBuilder request = BleResponse.newBuilder();
		PacketMessage packetMessage = createDefaultRequest();
		request.setPacketMessage(packetMessage);
		try {

			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append(flag1);
			msgBuffer.append(flag2);
			msgBuffer.append("01");
			if (statusFlag) {
				msgBuffer.append("01");
			} else {
				msgBuffer.append("00");
			}

			request.setData(ByteString.copyFrom(msgBuffer.toString(), "UTF-8"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return buildFramedPackets(protocolVer, request.build().toByteArray(), 20002);
	}

	public static List buildFramedPackets(String protocolVer, byte[] bodyData, int messageType) {
		// Unlike the fixed-header builders, this path writes messageType in hex with no padding
		// and copies protocolVer as given. The +8 length therefore matches the header's own size
		// only when both come to four hex characters, as 20001 to 20003 and 30001 do.
		String body = HexUtils.toHexString(bodyData);

		StringBuffer packetBuffer = new StringBuffer();
		packetBuffer.append("fe01");
		packetBuffer.append(padLeftWithZeros(Integer.toHexString(body.length() / 2 + 8), 4));
		packetBuffer.append(Integer.toHexString(messageType));
		packetBuffer.append(protocolVer);
		packetBuffer.append(body);

		return splitIntoPackets(packetBuffer.toString(), messageType);
	}

	/**
	 * Inputs already at or beyond the length come back unchanged. Example: "4e2" with a length of
	 * 6 becomes "0004e2".
	 */
	private static String padLeftWithZeros(String inputString, int length) {
		String buffer = "";
		for (int i = 0; i < length - inputString.length(); i++) {
			buffer += "0";
		}
		return buffer + inputString;
	}

	/**
	 * Splits the hex packet into chunks of 40 hex characters; for message type
	 * 30001 the last chunk is filled up to the full length.
	 */
	public static List splitIntoPackets(String packetHex, int messageProtocolType) {
		List packets = new ArrayList();
		int BLE_MTU = 20;

		// two hex characters per byte
		int BLE_MAX_PACKET_LENGTH = BLE_MTU * 2;

		// Only whole 40-character chunks are counted here, and the rest is handled below. Example:
		// 90 characters give two full chunks and a 10-character remainder.
		int packetCount = packetHex.length() / BLE_MAX_PACKET_LENGTH;
		int packetStart = 0;
		while (packetStart < packetCount) {
			// Spaces are removed after slicing, so any space still counts toward a chunk's 40
			// characters.
			packets.add(packetHex.substring(packetStart * BLE_MAX_PACKET_LENGTH,
					packetStart * BLE_MAX_PACKET_LENGTH + BLE_MAX_PACKET_LENGTH).replace(" ", ""));
			packetStart++;
		}
		int remainderPackageLen = packetHex.length() % BLE_MAX_PACKET_LENGTH;
		if (remainderPackageLen > 0) {
			String remainderPackets = packetHex.substring(packetCount * BLE_MAX_PACKET_LENGTH, packetHex.length());
			// Only type 30001 has its last chunk brought up to 40 characters by
			// HexUtils.fillToLength. Other types send a shorter final chunk.
			if (messageProtocolType == 30001) {
				remainderPackets = HexUtils.fillToLength(remainderPackets, BLE_MAX_PACKET_LENGTH);
			}

			packets.add(remainderPackets.replace(" ", ""));
		}
		return packets;
	}

	/**
	 * The switch has only a default branch, so every non-null profile returns true. A null profile
	 * throws NullPointerException when the enum switch runs.
	 */
	public static boolean isProfileSupported(PacketProfile profile) {
		boolean isSupportSensorMessageId = true;

		switch (profile) {
		default:
			isSupportSensorMessageId = true;
			break;
		}
		return isSupportSensorMessageId;
	}

	/**
	 * Matching ignores case, so "C7" and "c7" give the same profile. Null, empty and unlisted
	 * codes give UNKNOWN.
	 */
	public static PacketProfile profileFromCode(String code) {

		if (null == code || code.length() <= 0) {
			return PacketProfile.UNKNOWN;
		}
		if (code.equalsIgnoreCase("c7")) {
			return PacketProfile.PEDOMETER_DATA_C7;
		} else if (code.equalsIgnoreCase("ca")) {
			return PacketProfile.PEDOMETER_DATA_CA;
		} else if (code.equalsIgnoreCase("c9")) {
			return PacketProfile.PEDOMETER_DATA_C9;
		} else if (code.equalsIgnoreCase("ce")) {
			return PacketProfile.PEDOMETER_DATA_CE;
		} else if (code.equalsIgnoreCase("cc")) {
			return PacketProfile.WEIGHT_DATA_CC;
		} else if (code.equalsIgnoreCase("c3")) {
			return PacketProfile.WEIGHT_DATA_C3;
		} else if (code.equalsIgnoreCase("80")) {
			return PacketProfile.PEDOMETER_DATA_80;
		} else if (code.equalsIgnoreCase("82")) {
			return PacketProfile.PEDOMETER_DATA_82;
		} else if (code.equalsIgnoreCase("8b")) {
			return PacketProfile.PEDOMETER_DATA_8B;
		} else if (code.equalsIgnoreCase("83")) {
			return PacketProfile.PEDOMETER_DATA_83;
		} else if (code.equalsIgnoreCase("8c")) {
			return PacketProfile.PEDOMETER_DATA_8C;
		} else if (code.equalsIgnoreCase("50")) {
			return PacketProfile.PEDOMETER_DEVIE_INFO;
		} else if (code.equalsIgnoreCase("51")) {
			return PacketProfile.DAILY_MEASUREMENT_DATA;
		} else if (code.equalsIgnoreCase("52")) {
			return PacketProfile.SLEEP_DATA;
		} else if (code.equalsIgnoreCase("98")) {
			return PacketProfile.GLUCOSE_METER_98;
		} else if (code.equalsIgnoreCase("99")) {
			return PacketProfile.GLUCOSE_METER_99;
		} else {
			return PacketProfile.UNKNOWN;
		}
	}

	/**
	 * On a parse failure the stack trace is printed and the null request leads to the empty
	 * string. Otherwise the request's data bytes come back as hex.
	 */
	public static String decodeBytesToHex(byte[] payLoad) {
		BleRequest bleRequest = null;
		try {
			bleRequest = BleRequest.parseFrom(payLoad);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		if (bleRequest != null && bleRequest.getData() != null) {
			ByteString data = bleRequest.getData();
			byte[] body = data.toByteArray();
			return HexUtils.toHexString(body);
		}
		return "";
	}

	/**
	 * Returns the data as UTF-8 text, or an empty string when the payload is not a valid
	 * BleRequest.
	 */
	public static String decodeBytesToString(byte[] payLoad) {
		BleRequest bleRequest = null;
		try {
			bleRequest = BleRequest.parseFrom(payLoad);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			return "";
		}
		return bleRequest.getData().toStringUtf8();
	}

	/**
	 * Every request-type message built here, whether session-key, time or BLE response, carries
	 * this same header with id 0x01.
	 */
	public static PacketMessage createDefaultRequest() {
		PacketBuilder packBuilder = PacketMessage.newBuilder();
		packBuilder.setId(0x01);
		return packBuilder.build();
	}

}
