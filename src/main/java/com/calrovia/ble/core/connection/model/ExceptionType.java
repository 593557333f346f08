/*
 * Lists the kinds of connection trouble, each with a fixed integer code that goes into the report.
 */
package com.calrovia.ble.core.connection.model;

/**
 * The kinds of connection trouble reported to the app, each with the code its report carries.
 */
public enum ExceptionType {
	/**
	 * The codes run 1 to 6 in this order; renumbering one changes what existing reports mean.
	 */
	ABNORMAL_DISCONNECTED(1),
	CONNECT_FAILURE_WITH_SCAN_RESULT(2),
	CONNECT_FAILURE_WITHOUT_SCAN_RESULT(3),
	FREQUENTLY_DISCONNECTED(4),
	GATT_RESOURCE_BLOCKING(5),
	CONNECT_TIMEOUT(6);

	private final int code;

	ExceptionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
