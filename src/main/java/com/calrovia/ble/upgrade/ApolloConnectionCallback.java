/*
 * Advances an offline-upgrade task through its BLE connection events by reading and setting the
 * task's flags and operation state, then stepping with nextStep and handleState. Service discovery
 * picks the protocol and either jumps to the upgrade-mode write or first switches characteristics.
 * Later enable, disable, write and notification events resume the flow only when the flags each
 * step needs are set.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class ApolloConnectionCallback extends ConnectCallback {
	final OfflineUpgradeTask connection;	
	
	ApolloConnectionCallback(OfflineUpgradeTask connection){
		this.connection = connection;		
	}

	@Override
	public void onNameChanged(String name) {
		
	}

	@Override
	public void onConnectStateChanged(String address,DeviceConnectState connectState) {
		connection.updateConnectState(connectState);
		if(DeviceConnectState.DISCONNECTED==connectState){
			// An active task treats a disconnect as a request-driven teardown and is released; an
			// inactive task with a live gatt only gets onDisconnected.
			if(connection.isActive()){
				connection.disconnectWith(DisconnectStatus.REQUEST);
				connection.release();
			}else if(null!=connection.bluetoothGatt){
				connection.onDisconnected();				
			}
		}
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status,boolean isSwitch,UUID serviceUUID,UUID characteristicUUID) {
		//upgrade 设备在使能后 操作指令会产生变化；
		if(CharacteristicStatus.DISABLE_DONE==status && connection.disablePending ){
			connection.disablePending = false;
			OperationState operate = connection.nextStep();
			connection.handleState(operate);
		}else if(CharacteristicStatus.ENABLE_DONE==status){
			connection.enableDone = true;
			// Once the protocol is APOLLO_UPGRADE, enable completions do nothing more. At
			// WRITE_UPGRADE_MODE_TO_DEVICE the protocol switches and the next step runs.
			// Otherwise, once the task is authenticated, SET_INDICATE_FOR_CHARACTERISTICS advances
			// and the upgrade-mode write runs if the flow reaches it.
			if(ProtocolType.APOLLO_UPGRADE !=  connection.protocolType){
				if(connection.operationState == OperationState.WRITE_UPGRADE_MODE_TO_DEVICE){
					connection.protocolType = ProtocolType.APOLLO_UPGRADE;
					OperationState operation = connection.nextStep();
					connection.handleState(operation);
				}else if(connection.enableDone ==true && connection.authenticated ==true){
					if(connection.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS){
						connection.operationState = connection.nextStep();
					}
					if(connection.operationState ==OperationState.WRITE_UPGRADE_MODE_TO_DEVICE){
						connection.handleState(connection.operationState);
					}
				}				
			}
		}
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUUID,UUID charactUUID, byte[] data) {
		if(serviceUUID==null||charactUUID==null||data==null){
			return;
		}
		if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)){
			// A5 pedometer notifications go to the gatt helper's decoder with a fixed header
			// string; DFU notifications go to the task's DFU handler; other services are ignored.
			connection.gattHelper.onDataReceived(charactUUID, data,"AA01");
		}else if(serviceUUID.equals(BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)){
			connection.handleDfuNotification(serviceUUID, charactUUID, data);
		}
	}


	@Override
	public void onServicesDiscovered(GattServiceInfo gattServiceInfo) {
		connection.discovering = false;
		String log = UuidUtils.formatServices(gattServiceInfo.getGattServices());
		
		// The protocol comes from the discovered service list; UNKNOWN aborts with a CANCEL
		// disconnect after logging that list.
		connection.protocolType =  ProtocolResolver.getInstance().getProtocolType(gattServiceInfo.getGattServices());
		
		if(connection.protocolType ==ProtocolType.UNKNOWN){
			String error = "failed to parse device's proto from "+log;
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, error,LogLevel.Warning_Message, null,true));
			connection.disconnectWith(DisconnectStatus.CANCEL);
			return;
		}
		
		log = "device's proto=" + connection.protocolType + "; services=" + log;
		
		connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, log,LogLevel.Data_Parse, null, true));
		connection.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		// A task already UPGRADING skips enabling and login: both flags are forced true, and the
		// next step must be WRITE_UPGRADE_MODE_TO_DEVICE or the flow is cancelled.
		if(connection.getUpgradeStatus()==DeviceUpgradeStatus.UPGRADING){
			OperationState operation = connection.nextStep();
			if(operation == OperationState.WRITE_UPGRADE_MODE_TO_DEVICE){
				connection.enableDone = true;
				connection.authenticated = true;
				connection.handleState(operation);
			}else{					
				String error = "failed to enable upgrade service,work flow error >> "+operation;
				connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, error,LogLevel.Program_Exception, null,true));
				connection.disconnectWith(DisconnectStatus.CANCEL);
			}
			return;
		}
		// The normal path marks a disable as pending and switches the service info's enable
		// characteristics with the single command A501; the flow resumes on DISABLE_DONE.
		connection.disablePending = true;
		List<String> commandList = new ArrayList<String>();
		commandList.add("A501");
		connection.switchCharacteristics(commandList, connection.serviceInfo.getEnableCharacteristics());		
	}

	@Override
	public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID,
			byte[] valueByte, GattStatus status) {
		if(serviceUUID==null||characteristicUUID==null){
			return;
		}
		if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)){
			// An A5 write acknowledgement marks the channel ready and advances a pending
			// auth-response step. The upgrade-mode write runs only if the state is now
			// WRITE_UPGRADE_MODE_TO_DEVICE.
			connection.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
			connection.a5Ready = true;
			if(connection.operationState == OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT){
				connection.operationState = connection.nextStep();
			}
			if(connection.operationState == OperationState.WRITE_UPGRADE_MODE_TO_DEVICE){
				connection.handleState(connection.operationState);
			}
		}else if(serviceUUID.equals(BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID)){
			// DFU write acknowledgements go to the task with the written bytes; the gatt status is
			// not checked.
			connection.handleWriteResponse(valueByte,characteristicUUID);
		}
	}

	@Override
	public void onCharacteristicRead(UUID serviceUUID, UUID characteristicUUID,
			byte[] data) {
			
	}

}
