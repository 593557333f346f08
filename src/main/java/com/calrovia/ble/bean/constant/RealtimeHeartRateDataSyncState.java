/*
 * Real-time heart-rate sync state: unknown, started or stopped, without codes.
 */
package com.calrovia.ble.bean.constant;

public enum RealtimeHeartRateDataSyncState {
	UNKNOWN,
	START,
	STOP;
}
