/*
 * Three sync phases without codes: START, then SYNCING, then END.
 */
package com.calrovia.ble.bean.constant;

public enum DataSyncingState {
	START,
	SYNCING,
	END;
}
