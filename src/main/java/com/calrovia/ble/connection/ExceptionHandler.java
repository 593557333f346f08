/*
 * Runs the manager's queued work on the Looper it is given, sorting each message by arg1 and by
 * the type of its obj.
 */
package com.calrovia.ble.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.bean.ExcepetionRecord;

import java.util.Map;

/**
 * The manager's worker thread: arg1 1 carries an exception record for the listener, arg1 2 a GATT
 * status change to sort into the device's connect attempts.
 */
class ExceptionHandler extends Handler {

	final ConnectExceptionManager manager;

	ExceptionHandler(ConnectExceptionManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages whose arg1 or obj type match neither case are dropped without a log line, and a
		// record that arrives while no listener is set is lost.
		if (1 == msg.arg1 && msg.obj instanceof ExcepetionRecord) {
			if (manager.listener != null) {
				manager.listener.onConnectException((ExcepetionRecord) msg.obj);
			}
		} else if (2 == msg.arg1 && msg.obj instanceof Map) {
			manager.handleGattStatusChange((Map) msg.obj);
		}
	}
}
