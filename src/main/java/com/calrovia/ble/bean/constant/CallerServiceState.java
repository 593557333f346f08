/*
 * Whether the caller service can be used, as two tags without codes.
 */
package com.calrovia.ble.bean.constant;

public enum CallerServiceState {
	AVAILABLE,
	UNAVAILABLE;
}
