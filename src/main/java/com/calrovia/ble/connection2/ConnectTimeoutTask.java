/*
 * Runs when a connection attempt times out: reports a CONNECT_TIMEOUT exception for the
 * connection's device, logs its MAC address, then hands control back through onConnectTimeout.
 */
package com.calrovia.ble.connection2;

import com.calrovia.ble.connection.ConnectExceptionManager;
import com.calrovia.ble.core.connection.model.ExceptionType;
import com.calrovia.ble.event.type.LogLevel;

class ConnectTimeoutTask implements Runnable {
	/**
	 * Connection whose timeout this task reports; set once at construction.
	 */
	final BaseDeviceConnection connection;
	
	ConnectTimeoutTask(BaseDeviceConnection connection) {
		this.connection = connection;		
	}
	
	@Override
	public void run(){
		ConnectExceptionManager.getInstance().reportExceptionWithHandler(ExceptionType.CONNECT_TIMEOUT, connection.deviceInfo,connection);
		String log = "connection timeout message >> " + connection.macAddress;
		connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, log, LogLevel.Operating_Msg, null, true));
		connection.onConnectTimeout();
	}
	
}
