/*
 * Forwards every message delivered on the given Looper's thread to the owning connection's
 * handleMessage.
 */
package com.calrovia.ble.connection2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ConnectionHandler extends Handler {	
	
	final BaseDeviceConnection connection;
	
	public ConnectionHandler(BaseDeviceConnection connection,Looper looper){
		// The looper decides which thread handleMessage runs on.
		super(looper);
		this.connection = connection;
	}
	
	@Override
	public void handleMessage(Message msg){
		this.connection.handleMessage(msg);
	}
}
