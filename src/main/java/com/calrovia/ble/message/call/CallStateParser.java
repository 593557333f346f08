/*
 * Checks one call-state frame and returns its state byte as an unsigned value, to compare with the
 * STATE constants.
 */
package com.calrovia.ble.message.call;

/**
 * Reads the call state a device reports on the call service: frame number, length, command 0x04,
 * then the state byte, which says what the wearer did with the incoming call.
 */
public class CallStateParser {

	public static final int COMMAND_CALL_STATE = 0x04;
	/** The wearer answered the call. */
	public static final int STATE_ANSWER = 0x01;
	/** The wearer hung up or rejected the call. */
	public static final int STATE_HANG_UP = 0x02;

	/** The state byte, or -1 when the frame is too short or carries another command. */
	public static int parse(byte[] data) {
		// A null frame also yields -1, and masking with 0xFF keeps real states in 0 to 255, so
		// they never clash with -1.
		if (data == null || data.length < 4 || (data[2] & 0xFF) != COMMAND_CALL_STATE) {
			return -1;
		}
		return data[3] & 0xFF;
	}
}
