/*
 * The contract between a device's connect attempts and ConnectExceptionManager.
 * DefaultExceptionCallback implements it by logging and reporting.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.connection.model.ExceptionType;
import com.calrovia.ble.core.connection.model.GattAction;

/**
 * Receives each connection exception found from a device's connect attempts.
 */
interface ExceptionCallback {

	void onException(ExceptionType type, GattAction action, LsDeviceInfo deviceInfo);
}
