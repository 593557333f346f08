/*
 * Link states; A5DevicePairer passes only CONNECTED_SUCCESS, CONNECTED_FAILED and DISCONNECTED on
 * to its listener.
 */
package com.calrovia.ble.bean.constant;

public enum DeviceConnectState {
	CONNECTING,
	CONNECTED_GATT,
	CONNECTED_SUCCESS,
	CONNECTED_FAILED,
	DISCONNECTED;
}
