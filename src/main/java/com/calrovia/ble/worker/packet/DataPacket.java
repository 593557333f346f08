/*
 * Carries one decoded frame as a mutable bean. A frame handler fills the fields its protocol uses
 * and leaves the rest at their defaults of zero, false or null. Most fields are plain storage. The
 * derived values come from the payload, whose first four hex characters are read as the command
 * and the rest as the data. getCommand prefers a command that was set explicitly and falls back to
 * those payload characters only when none was.
 */
package com.calrovia.ble.worker.packet;

/**
 * A packet decoded by a frame handler. The A6 handler fills the frame fields (total, index, length,
 * extra, checksum); the A5 and WeChat handlers fill header, sequence and command. Every handler sets
 * the payload (hex, starting with the command); an A6 packet's command and data are read from it.
 */
public class DataPacket
{
	private int total;
	private int index;
	private int length;
	private String payload;
	private String extra;
	private String checksum;
	private String header;
	private String crc;
	private String body;
	private boolean crcValid;
	private String command;
	private int commandId;
	private int sequence;
	private int packetType;
	private String frameType;
	private String rawData;
	private String authKey;

	public int getTotal()
	{
		return total;
	}

	public void setTotal(int total)
	{
		this.total = total;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	/** The packet content in hex, the command first. */
	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

	/** The A6 command: the payload's first two bytes, in hex. */
	public String getCommandHex()
	{
		// Example: payload "0102AB" gives "0102". A null payload gives null, and a payload shorter
		// than four characters is returned whole, so a caller may get less than two bytes.
		return payload == null || payload.length() < 4 ? payload : payload.substring(0, 4);
	}

	/** The A6 data: the payload after the command. */
	public String getDataHex()
	{
		// Example: payload "0102AB" gives "AB". A null payload or one shorter than four characters
		// gives an empty string, never null.
		return payload == null || payload.length() < 4 ? "" : payload.substring(4);
	}

	public String getExtra()
	{
		return extra;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public String getChecksum()
	{
		return checksum;
	}

	public void setChecksum(String checksum)
	{
		this.checksum = checksum;
	}

	/** The frame header in hex (A5: packet type and sequence; WeChat: the sequence). */
	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public String getCrc()
	{
		return crc;
	}

	public void setCrc(String crc)
	{
		this.crc = crc;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public boolean isCrcValid()
	{
		return crcValid;
	}

	public void setCrcValid(boolean crcValid)
	{
		this.crcValid = crcValid;
	}

	/** The A5 or WeChat command in hex (1 byte); an A6 packet, which has none set, gives its getCommandHex(). */
	public String getCommand()
	{
		// Returns the set command when it is non-null, so once a handler sets one the payload no
		// longer decides it. Otherwise it returns the getCommandHex result, which may be null.
		return command == null ? getCommandHex() : command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	/** The WeChat command id: 10001 auth, 10002 data, 10003 init. */
	public int getCommandId()
	{
		return commandId;
	}

	public void setCommandId(int commandId)
	{
		this.commandId = commandId;
	}

	public int getSequence()
	{
		return sequence;
	}

	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	public int getPacketType()
	{
		return packetType;
	}

	public void setPacketType(int packetType)
	{
		this.packetType = packetType;
	}

	/** The frame type the receiver named for the frame (A5: "AA01" or null). */
	public String getFrameType()
	{
		return frameType;
	}

	public void setFrameType(String frameType)
	{
		this.frameType = frameType;
	}

	/** Header and payload in hex, without the check byte. */
	public String getRawData()
	{
		return rawData;
	}

	public void setRawData(String rawData)
	{
		this.rawData = rawData;
	}

	/** The key a login request carries (hex). */
	public String getAuthKey()
	{
		return authKey;
	}

	public void setAuthKey(String authKey)
	{
		this.authKey = authKey;
	}

	@Override
	public String toString()
	{
		// Omits extra, checksum, crc, body, raw data and the auth key, so the log line never shows
		// the key.
		return "DataPacket [header=" + header + ", command=" + command + ", commandId=" + commandId + ", sequence="
				+ sequence + ", total=" + total + ", index=" + index + ", payload=" + payload + ", crcValid="
				+ crcValid + "]";
	}
}
