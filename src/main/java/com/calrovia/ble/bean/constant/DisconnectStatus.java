/*
 * Why a link ends; A5DevicePairer calls notifyDisconnect for every status except REQUEST.
 */
package com.calrovia.ble.bean.constant;

public enum DisconnectStatus {
	REQUEST,
	CANCEL,
	CLOSE;
}
