/*
 * What the manager is doing: free, receiving data, pairing or upgrading.
 */
package com.calrovia.ble.bean.constant;

public enum ManagerStatus {
	FREE,
	DATA_RECEIVE,
	PAIRING,
	UPGRADING;
}
