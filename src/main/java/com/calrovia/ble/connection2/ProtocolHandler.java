/*
 * Gives managers a protocol-blind handle on one device worker. A manager starts the worker through
 * one of the two connect forms, passing the queue of operation states it will step through and the
 * operating status for this connection. It then talks to the worker with push messages and state
 * queries, and ends it with disconnect. Results come back through the listener set with
 * setEventListener.
 */
package com.calrovia.ble.connection2;

import android.bluetooth.BluetoothDevice;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.operation.OperationState;

import java.util.Queue;

/**
 * What the managers hold of a device worker: start it, push to it, ask its state, drop it.
 */
public interface ProtocolHandler {

	/**
	 * Only this form takes a BluetoothDevice and an autoConnect flag. connectByAddress starts from
	 * an address string alone.
	 */
	void connect(BluetoothDevice device, Queue<OperationState> queue, boolean autoConnect, OperatingStatus status);

	void connectByAddress(String macAddress, Queue<OperationState> queue, OperatingStatus status);

	void disconnect();

	void handlePushMessage(BasePushMessage message);

	void setEventListener(DeviceEventListener listener);

	String getDeviceAddress();

	LsDeviceInfo getDeviceInfo();

	boolean isDeviceReady();

	CharacteristicStatus getCharacteristicStatus();

	DeviceConnectState getConnectState();

	int getReconnectCount();

	DeviceUpgradeStatus getUpgradeStatus();
}
