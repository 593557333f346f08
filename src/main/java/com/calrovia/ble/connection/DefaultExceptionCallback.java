/*
 * Logs each connection exception together with its GATT action, then passes the type and device to
 * ConnectExceptionManager.reportException. The action goes only into the log line.
 */
package com.calrovia.ble.connection;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.core.connection.model.ExceptionType;
import com.calrovia.ble.core.connection.model.GattAction;

/**
 * Hands each exception found by a device's GattConnectionHandler to the manager as a report.
 */
class DefaultExceptionCallback implements ExceptionCallback {

	final ConnectExceptionManager manager;

	DefaultExceptionCallback(ConnectExceptionManager manager) {
		this.manager = manager;
	}

	@Override
	public void onException(ExceptionType type, GattAction action, LsDeviceInfo deviceInfo) {
		manager.printLogMessage(manager.getPrintLogInfo("connection exception=" + type + "; " + action, 1));
		manager.reportException(type, deviceInfo);
	}
}
