/*
 * Result kinds a pairer passes to disconnectWithResult, as the A6 listener does with FAIL for a
 * missing login request.
 */
package com.calrovia.ble.connect.session;

/**
 * The outcome of an A6 pairing or unbind, before DevicePairer turns it into the code the app gets.
 */
enum PairingResult {
	DEFAULT,
	SUCCESS,
	FAIL,
	FAILED_USER_CANCEL,
	TIMEOUT,
	REGISTER_FAIL,
	FAILED_BLUETOOTH_CLOSE
}
