/*
 * Handles connection and GATT events for a DeviceSession that uses the WeChat protocol, and moves
 * the session's step machine forward. Each connection-state change goes to the session first; a
 * disconnect then either closes the session or schedules a reconnect. Service discovery sets the
 * protocol type and selects characteristics. Device-info reads, indicate enable or disable
 * completions and writes to the WeChat pedometer service advance the session through nextStep,
 * handleNextStep or handleOperationState under the conditions in each handler. Notifications from
 * that service go to the session's WeChat parser, and all state is kept in the shared session
 * object.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.gatt.GattServiceInfo;

import java.util.ArrayList;
import java.util.UUID;

class WechatConnectionCallback extends ConnectCallback {
	WechatConnectionCallback(DeviceSession session) {
		this.connection = session;
	}

	final DeviceSession connection;

	@Override
	public void onConnectStateChanged(String deviceMac, DeviceConnectState state) {
		// The session's connect state is updated before the disconnect branches run, so it already
		// reads DISCONNECTED while they close or reconnect.
		this.connection.updateConnectState(state);
		if (DeviceConnectState.DISCONNECTED == state) {
			// A requested disconnect just closes. If isReconnectAllowed(3, 2) refuses, the session
			// closes and goes back to scanning. Otherwise only the GATT is closed and a reconnect
			// is queued.
			if (this.connection.isDisconnectRequested()) {
				this.connection.setDisconnectStatus(DisconnectStatus.REQUEST);
				this.connection.closeConnection();
			} else if (!this.connection.isReconnectAllowed(3, 2)) {
				String message = "resume scan device[" + this.connection.macAddress + "] ;" + "lastCacheTime:" + this.connection.getLastCacheTime();
				this.connection
						.printLogMessage(this.connection.getGeneralLogInfo(this.connection.macAddress, message, LogLevel.Cancel_Reconnect, null, true));
				this.connection.setDisconnectStatus(DisconnectStatus.REQUEST);
				this.connection.closeConnection();
				// When reconnects are refused, the listener is told data sync restarted only after
				// the connection is closed.
				this.connection.getEventListener().onDataSyncRestarted(this.connection.deviceInfo, this.connection);
			} else if (this.connection.bluetoothGatt != null) {
				// This runs only when a reconnect is allowed and a GATT connection exists. If
				// bluetoothGatt is null, an unrequested drop does nothing more.
				this.connection.closeGatt();
				LogDispatcher.getInstance().dispatch(this.connection.macAddress, LogLevel.Abnormal_Disconnect, true, this.connection.getLogTag(), null);
				// The session is marked FREE before the delayed reconnect is posted.
				this.connection.operatingStatus = OperatingStatus.FREE;
				// retry the connection after five seconds
				this.connection.handler.postDelayed(this.connection.reconnectRunnable, 5000L);
			}

		}
	}

	@Override
	public void onConnectTimeout(String deviceMac) {
		// A connect timeout is handled entirely by the session's failure path.
		this.connection.handleConnectionFailed();
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		// Notifications from any other service are ignored; only the WeChat pedometer service
		// reaches the parser.
		if (serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			this.connection.wechatDataParser.parse(characteristicUUID, data);
		}

	}

	@Override
	public void onCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] data) {
		// Only reads from the device-info service are used; each one is stored and then moves the
		// session to its next step.
		if (BleUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
			this.connection.handleDeviceInfo(serviceUUID, characteristicUUID, data);
			this.connection.handleNextStep();
		}

	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUUID, UUID characteristicUUID) {
		// A finished disable always advances one step and runs it.
		if (CharacteristicStatus.DISABLE_DONE == status) {
			OperationState nextState = this.connection.nextStep();
			this.connection.handleOperationState(nextState);
		} else if (CharacteristicStatus.ENABLE_DONE == status) {
			// The indicate-enabled flag is set on every enable. The step advances only when
			// autoAuthResponse is on and the session is in SET_INDICATE_FOR_CHARACTERISTICS. The
			// new step is run only if it is WRITE_AUTH_RESPONSE or WRITE_AUTH_RESPONSE_FOR_WECHAT;
			// any other step is stored but not started.
			this.connection.indicateEnabled = true;
			if (this.connection.autoAuthResponse) {
				if (this.connection.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS) {
					this.connection.operationState = this.connection.nextStep();
					if (this.connection.operationState != OperationState.WRITE_AUTH_RESPONSE) {
						if (this.connection.operationState == OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
							this.connection.handleOperationState(this.connection.operationState);
						}
					} else {
						this.connection.handleOperationState(this.connection.operationState);
					}
				}
			}
		}

	}

	@Override
	public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] btData, GattStatus status) {
		if (serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)) {
			// Outside the WeChat auth response, every write to this service moves to the next
			// step. During it, the next step repeats until getPendingMessage(false) returns null.
			if (this.connection.operationState != OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
				this.connection.handleNextStep();
			} else if (this.connection.getPendingMessage(false) != null) {
				this.connection.handleNextStep();
			} else {
				// With no pending message left, the state advances. It runs immediately only when
				// autoInitResponse is on and the new state is WRITE_INIT_RESPONSE_FOR_WECHAT;
				// otherwise it waits for another caller.
				this.connection.operationState = this.connection.nextStep();
				if (this.connection.autoInitResponse && this.connection.operationState == OperationState.WRITE_INIT_RESPONSE_FOR_WECHAT) {
					this.connection.handleOperationState(this.connection.operationState);
				}
			}
		}

	}

	@Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
		// Every discovery on this callback treats the device as a WeChat weight scale, whatever
		// the discovered services are, and selects characteristics from the profile under the
		// single service ID "FEC8".
		this.connection.protocolType = ProtocolType.WECHAT_WEIGHT_SCALE;
		ArrayList serviceUuids = new ArrayList();
		serviceUuids.add("FEC8");
		this.connection.switchCharacteristics(serviceUuids, this.connection.gattProfile.getCharacteristics());
	}

}
