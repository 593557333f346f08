/*
 * Pair confirm state with the single tag PAIRING_SUCCESS.
 */
package com.calrovia.ble.bean.constant;

public enum PairedConfirmState {
	PAIRING_SUCCESS;
}
