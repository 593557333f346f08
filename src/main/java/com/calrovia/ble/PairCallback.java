/*
 * An abstract class with empty bodies rather than an interface, so an app overrides only the
 * events its device type raises. LsBleManager.pairingWithDevice hands the callback to the pair
 * centre. A command raised through onDeviceOperationCommandUpdate expects an answer through
 * LsBleManager.inputOperationCommand, or through registeringDeviceID for a device id, with the
 * same MAC.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.ProductUserInfoType;

import java.util.List;

/**
 * Receives what a pairing or a Wi-Fi configuration started by the pair centre reports. Each method
 * does nothing unless overridden.
 */
public abstract class PairCallback {

	/** The pairing result: 0 success, otherwise the failure code. */
	public void onPairResults(LsDeviceInfo lsDevice, int status) {
	}

	/** The device asks for input (a device id, a pair confirm, a random number), given back through inputOperationCommand. */
	public void onDeviceOperationCommandUpdate(String macAddress, OperationCommand command, Object value) {
	}

	/** A user setting written to the device while pairing. */
	public void onDeviceUserInfoUpdate(LsDeviceInfo lsDevice, ProductUserInfoType userInfoType) {
	}

	/**
	 * results is a raw List, so this signature does not fix its element class.
	 */
	public void onWifiScanResults(String macAddress, List results) {
	}

	/**
	 * The users an A3 scale holds (DeviceUserInfo); the app binds one through inputOperationCommand
	 * (CMD_PAIRED_CONFIRM, a PairedConfirmInfo with its number and name).
	 */
	public void onDeviceUserInfo(String macAddress, List userList) {
	}

	public void onPairingFailed(String macAddress) {
	}

	/** The result of an unbind: 0 success, otherwise the failure code. */
	public void onDeviceStatusChange(LsDeviceInfo lsDevice, int status) {
	}

	public void onPairingCancelled(String macAddress) {
	}

	/**
	 * Both a flag and a code arrive, so check success before reading errorCode.
	 */
	public void onWifiPasswordConfigResults(LsDeviceInfo lsDevice, boolean success, int errorCode) {
	}

	public void onClearUserRecordsStateChange(String macAddress, int state) {
	}

	public void onDeviceUnitUpdateStateChange(String macAddress, int state) {
	}
}
