/*
 * Names the job a connection is running; a worker receives it in the connect calls together with
 * its operation queue.
 */
package com.calrovia.ble.core;

/**
 * What a connection is doing as a whole. A connection starts only from FREE and goes back to FREE
 * when it ends, is reset or prepares a reconnect.
 */
public enum OperatingStatus {
	FREE,
	PAIRING,
	SYNCING,
	UPGRADING,
	ENTER_UPGRADE_MODE,
	CONFIG_WIFI_PASSWORD
}
