/*
 * Turns a numeric pairing result into the name of its constant.
 */
package com.calrovia.ble.bean.constant;

/** Pairing result codes as the pairing callback reports them. */
public enum PairedResultsCode {
	SUCCESS(0),
	FAILED(4),
	BLUETOOTH_CLOSED(5),
	TIMEOUT(9),
	UNKNOWN(-2);

	private final int code;

	private PairedResultsCode(int code) {
		this.code = code;
	}

	/** The name of the result with this code, or "UNKNOWN" for a code that has none. */
	public static String getValue(int code) {
		// Scans in declaration order. The codes A5DevicePairer reports trace as follows: 0 gives
		// SUCCESS, 4 gives FAILED, and 3 and -1 give "UNKNOWN" through the fallback, since no
		// constant has them.
		for (PairedResultsCode result : values()) {
			if (result.code == code) {
				return result.name();
			}
		}
		return "UNKNOWN";
	}
}
