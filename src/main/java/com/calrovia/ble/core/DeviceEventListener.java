/*
 * Carries reports to the manager side from two sources: device workers report connection, data,
 * pairing and configuration events, and centres report manager status changes. Most hooks pass the
 * LsDeviceInfo or the address of the device concerned, and some also pass the ProtocolHandler so
 * the receiver can act on that worker directly. The bind and unbind requests are funnelled into
 * onPairingModeRequest by default.
 */
package com.calrovia.ble.core;

import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.connection2.ProtocolHandler;

import java.util.List;
import java.util.UUID;

/**
 * What the device workers and the centres report to the manager side. Every method does nothing
 * unless the listener overrides it.
 */
public abstract class DeviceEventListener {

	/**
	 * ManagerCentre.updateManagerStatus calls this and passes itself, so one listener can tell
	 * which centre changed the manager status.
	 */
	public void onStatusChanged(ManagerCentre centre, ManagerStatus status) {
	}

	/**
	 * The handler is the worker whose link changed, so the listener can query or drop it without a
	 * separate lookup.
	 */
	public void onConnectStateChanged(String macAddress, DeviceConnectState state, ProtocolHandler handler) {
	}

	public void onCallerServiceStateChanged(String macAddress, CallerServiceState state) {
	}

	public void onMeasureDataReceived(LsDeviceInfo device, String content, PacketProfile profile) {
	}

	public void onCharacteristicData(LsDeviceInfo device, String content, UUID serviceUuid, UUID characteristicUuid) {
	}

	public void onDeviceProperty(LsDeviceInfo device, BaseDeviceProperty property, PacketProfile profile) {
	}

	public void onDataSyncRestarted(LsDeviceInfo device, ProtocolHandler handler) {
	}

	/**
	 * Reports whether a call message pushed to this worker succeeded.
	 */
	public void onCallMessageResult(ProtocolHandler handler, boolean success) {
	}

	public void onDeviceInfoChanged(LsDeviceInfo device) {
	}

	public void onDeviceMessage(LsDeviceInfo device, Object message) {
	}

	public void onDeviceUserInfoUpdated(LsDeviceInfo device, String content, ProductUserInfoType type) {
	}

	public void onPairResults(LsDeviceInfo device, int state) {
	}

	/**
	 * The errorCode accompanies the config state.
	 */
	public void onDeviceConfigResults(LsDeviceInfo device, DeviceConfigState state, int errorCode) {
	}

	public void onDeviceConfigStateChange(String macAddress, DeviceConfigInfoType type, int state) {
	}

	/**
	 * Binding and unbinding requests both end up here through the two defaults below, each with
	 * its own OperationCommand.
	 */
	public void onPairingModeRequest(String macAddress, OperationCommand command) {
	}

	/** The app is asked to confirm the binding. */
	public void onRequestBindState(String macAddress) {
		// Forwarding means a listener that overrides only onPairingModeRequest still sees bind
		// requests; overriding this method stops the forward.
		onPairingModeRequest(macAddress, OperationCommand.CMD_PAIRED_CONFIRM);
	}

	/** The app is asked to confirm the unbinding. */
	public void onRequestUnbindState(String macAddress) {
		// Overriding this method stops the forward to onPairingModeRequest with
		// CMD_UNBIND_CONFIRM.
		onPairingModeRequest(macAddress, OperationCommand.CMD_UNBIND_CONFIRM);
	}

	public void onWifiScanResults(String macAddress, List results) {
	}

	/** The users an A3 scale holds, one of which the app binds. */
	public void onDeviceUserInfo(String macAddress, List userList) {
	}

	public void onDeviceStatusChange(LsDeviceInfo device, int state) {
	}

	public void onPairingFailed(String macAddress) {
	}

	public void onPairingCancelled(String macAddress) {
	}
}
