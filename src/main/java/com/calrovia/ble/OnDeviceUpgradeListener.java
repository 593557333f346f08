/*
 * Reports through two channels: state changes name the device, while progress arrives as a bare
 * percentage with no MAC attached.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;

/**
 * What an app hears of a firmware upgrade: each status change of the device (with an error code on
 * UPGRADE_FAILURE, 0 otherwise) and the transfer progress in percent.
 */
public interface OnDeviceUpgradeListener {

	void onDeviceUpdradeStateChange(String macAddress, DeviceUpgradeStatus status, int errorCode);

	void onDeviceUpgradeProcess(int progress);
}
