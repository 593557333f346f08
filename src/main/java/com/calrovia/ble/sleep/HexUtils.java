/*
 * Converts between bytes and hex text, reads big-endian integers, pads hex strings and builds and
 * compares CRC-32 sums. All methods are static and stateless. toHexString and hexToBytes undo each
 * other for valid even-length text, and computeChecksum chains hexToBytes, CRC32 and padLeft.
 */
package com.calrovia.ble.sleep;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Hex text and byte helpers of the core. Hex text is written in upper case and read in either case.
 */
public class HexUtils
{
	/**
	 * The array is indexed by nibble value, so DIGITS[10] is 'A'; this is why the output is upper
	 * case.
	 */
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** "0A1B" for {0x0a, 0x1b}; null for null. */
	public static String toHexString(byte[] bytes)
	{
		if (bytes == null)
			return null;
		char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			// The shift keeps the sign, so & 0x0f is needed: 0xAB is -85, >> 4 gives -6, and &
			// 0x0f turns that into 0xA.
			text[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
			text[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(text);
	}

	/** The bytes of a hex text; an odd last digit is ignored. Null for null. */
	public static byte[] hexToBytes(String hex)
	{
		return hex == null ? null : hexToBytes(hex.toCharArray());
	}

	public static byte[] hexToBytes(char[] hex)
	{
		if (hex == null)
			return null;
		// length / 2 rounds down, so "ABC" makes the single byte 0xAB and the 'C' is never read.
		byte[] bytes = new byte[hex.length / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) ((Character.digit(hex[i * 2], 16) << 4) | Character.digit(hex[i * 2 + 1], 16));
		return bytes;
	}

	/** The bytes as UTF-8 text (a random number sent as digits). */
	public static String bytesToString(byte[] bytes)
	{
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** Big-endian unsigned value of up to four bytes: {0x01, 0x02} gives 258. */
	public static int bytesToInt(byte[] bytes)
	{
		int value = 0;
		if (bytes != null)
			for (byte b : bytes)
				value = (value << 8) | (b & 0xff);
		return value;
	}

	public static int byteToInt(byte b)
	{
		return b & 0xff;
	}

	/** Big-endian: 0x1001 gives {0x10, 0x01}. */
	public static byte[] shortToBytes(short value)
	{
		// The casts keep the low 8 bits of each half: 0x1001 gives 0x10, then 0x01.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/** The hex text from the given index on; empty when the text is shorter. */
	public static String extractHex(String hex, int start)
	{
		// A start at or past the end gives "" instead of the exception substring would throw.
		if (hex == null || hex.length() <= start)
			return "";
		return hex.substring(start);
	}

	/** Zeros are put in front up to the length; longer text is kept as it is. */
	public static String padLeft(String hex, int length)
	{
		StringBuilder sb = new StringBuilder();
		// The loop starts at the current length, so "7" padded to 2 gets one zero ("07") and "123"
		// padded to 2 gets none.
		for (int i = hex.length(); i < length; i++)
			sb.append('0');
		return sb.append(hex).toString();
	}

	/** Zeros are put behind up to the length; longer text is kept as it is. */
	public static String fillToLength(String hex, int length)
	{
		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < length)
			sb.append('0');
		return sb.toString();
	}

	/** The CRC-32 of the bytes of a hex payload, as 8 hex digits. */
	public static String computeChecksum(String hex)
	{
		CRC32 crc = new CRC32();
		crc.update(hexToBytes(hex));
		// getValue lies between 0 and 0xFFFFFFFF and toHexString drops leading zeros, so 0x1A2B
		// becomes "1A2B" and is padded to "00001A2B".
		return padLeft(Long.toHexString(crc.getValue()).toUpperCase(), 8);
	}

	public static boolean verifyChecksum(String received, String computed)
	{
		// The received sum may be in either case, while computed sums are upper case; a null
		// received sum never matches.
		return received != null && received.equalsIgnoreCase(computed);
	}
}
