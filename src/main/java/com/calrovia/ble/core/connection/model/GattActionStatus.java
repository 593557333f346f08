/*
 * Lists the outcomes a connect attempt can end in. Three of them split a dropped connection by how
 * long it lasted.
 */
package com.calrovia.ble.core.connection.model;

/**
 * How one GATT connect attempt ended.
 */
public enum GattActionStatus {
	/**
	 * Every new GattAction starts here until an outcome is set.
	 */
	UNKNOWN,
	/** Connected, dropped after the longest period. */
	CONNECTION_SUCCESS,
	/** Connected, dropped within the 600 period. */
	SHORT_DISCONNECT,
	/** Connected, dropped almost at once. */
	INSTANT_DISCONNECT,
	/** Never connected. */
	CONNECT_FAILURE,
	/** The stack reported GATT_FAILURE (257). */
	CONNECTION_ERROR
}
