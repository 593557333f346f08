/*
 * Implemented by the owner of upgrade tasks. Each call names the device by MAC address, and
 * onStatusChanged also passes the reporting task and an error code.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.connection2.ProtocolHandler;

/**
 * What an upgrade task reports to the centre that runs it: its status changes, the end of its
 * connection once the device went into upgrade mode (the device restarts and is reached again),
 * and the transfer progress.
 */
public interface UpgradeStatusListener {

	void onStatusChanged(ProtocolHandler task, String macAddress, DeviceUpgradeStatus status, int errorCode);

	void onUpgradeAborted(String macAddress);

	void onProgress(String macAddress, int progress);
}
