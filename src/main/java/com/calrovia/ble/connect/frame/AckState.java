/*
 * getValue gives the number written for each outcome; nothing maps a received number back to a
 * constant.
 */
package com.calrovia.ble.connect.frame;

/**
 * The state an A6 ack frame carries, as PacketAssembler.buildAckCommand writes it: 1 success, 2
 * failure.
 */
public enum AckState {
	SUCCESS(1),
	FAIL(2);

	private final int value;

	AckState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
