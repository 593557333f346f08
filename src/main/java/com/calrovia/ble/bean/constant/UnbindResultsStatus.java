/*
 * Turns a numeric unbind result into the name of its constant.
 */
package com.calrovia.ble.bean.constant;

/** Unbind result codes as the pairing callback reports them. */
public enum UnbindResultsStatus {
	SUCCESS(0),
	FAILED(-1),
	FAILED_USER_CANCEL(4),
	BLUETOOTH_CLOSED(5),
	TIMEOUT(8),
	UNKNOWN(-2);

	private final int code;

	private UnbindResultsStatus(int code) {
		this.code = code;
	}

	/** The name of the result with this code, or "UNKNOWN" for a code that has none. */
	public static String getValue(int code) {
		// Scans in declaration order: 8 gives "TIMEOUT", -1 gives "FAILED", -2 matches UNKNOWN
		// itself, and 9 falls through to "UNKNOWN".
		for (UnbindResultsStatus result : values()) {
			if (result.code == code) {
				return result.name();
			}
		}
		return "UNKNOWN";
	}
}
