/*
 * Advances a model-upgrade task through its BLE connection events by setting its flags and
 * operation state and stepping with nextStep and handleState. Service discovery picks the
 * protocol: an UPGRADE device starts the DFU steps at once, while others first switch
 * characteristics and need an enable and a login. DFU notifications drive the later steps and
 * pause frame sending.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class DeviceStateCallback extends ConnectCallback {
	final ModelUpgradeTask controller;	
	
	DeviceStateCallback(ModelUpgradeTask controller){
		this.controller = controller;		
	}

	@Override
	public void onNameChanged(String name) {
		
	}

	@Override
	public void onConnectStateChanged(String address,DeviceConnectState connectState) {
		controller.updateConnectState(connectState);
		if(DeviceConnectState.DISCONNECTED==connectState){
			// An active task treats a disconnect as a request-driven teardown and is released; an
			// inactive task with a live gatt only gets onDisconnected.
			if(controller.isActive()){
				controller.disconnectWith(DisconnectStatus.REQUEST);
				controller.release();
			}else if(null!=controller.bluetoothGatt){
				controller.onDisconnected();
			}
		}
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status,boolean isSwitch,UUID serviceUUID,UUID characteristicUUID) {
		//upgrade 设备在使能后 操作指令会产生变化；
		if(CharacteristicStatus.DISABLE_DONE==status && controller.upgradeReady ){
			controller.upgradeReady = false;
			OperationState operate = controller.nextStep();
			controller.handleState(operate);
		}else if(CharacteristicStatus.ENABLE_DONE==status){
			controller.confirmPending = true;
			// On an UPGRADE device an enable completion is enough:
			// SET_INDICATE_FOR_CHARACTERISTICS advances and the start-DFU write runs if reached.
			// Other devices also need loginReceived and run the upgrade-mode write instead.
			if(controller.protocolType == ProtocolType.UPGRADE){
				if(controller.confirmPending==true){
					if(controller.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS){
						controller.operationState = controller.nextStep();
					}
					if(controller.operationState ==OperationState.WRITE_START_DFU_COMMAND){
						controller.handleState(controller.operationState);
					}
				}
			}else{
				if(controller.confirmPending==true && controller.loginReceived==true){
					if(controller.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS){
						controller.operationState = controller.nextStep();
					}
					if(controller.operationState==OperationState.WRITE_UPGRADE_MODE_TO_DEVICE){
						controller.handleState(controller.operationState);
					}
				}
			}
		}
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUUID,UUID charactUUID, byte[] data) {
		if(serviceUUID==null||charactUUID==null){
			return;
		}
		if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)){
			// Wechat-service notifications go to the gatt helper's decoder with no header string.
			// DFU notifications are logged in hex and matched on their first two bytes, and
			// payloads shorter than two bytes are dropped.
			controller.gattHelper.onDataReceived(charactUUID, data, null);
		}else if(serviceUUID.equals(BleUuids.DEVICE_DFU_SERVICE_UUID)){
			String log = "Receive Dfu command Data:"+HexUtils.toHexString(data);
			Logger.log(this, log, 1);
			if(data==null||data.length<2){
				return;
			}
			// First byte 0x10: a second byte of 0x01 or 0x04 steps to the next state, while 0x03
			// records initConfirmed and runs the validate step only if the flow is already at
			// WRITE_VALIDATE_FIRMWARE_COMMAND. Any other second byte is ignored.
			if(data[0] == 0x10){
				if(data[1] == 0x01){
					OperationState operation = controller.nextStep();
					controller.handleState(operation);
				}else if(data[1] == 0x03){
					controller.initConfirmed = true;		
					if(controller.operationState == OperationState.WRITE_VALIDATE_FIRMWARE_COMMAND){
						controller.handleState(controller.operationState);
					}
					
				}else if(data[1] == 0x04){
					OperationState operation = controller.nextStep();
					controller.handleState(operation);
				}
			}else if(data[0] == 0x11){
				// First byte 0x11 pauses frame sending and resets the sent-frame counter to 0. It
				// then resumes the file-data write only if that step is current and frames remain
				// queued.
				controller.frameSendPaused = true;
				controller.sentFrameCounter = 0;
				if(controller.operationState==OperationState.WRITE_FILE_DATA_TO_DEVICE){
					if(controller.frameQueue.size()>0){
						controller.handleState(controller.operationState);
					}
				}
			}
		}
	}


	@Override
	public void onServicesDiscovered(GattServiceInfo gattServiceInfo) {
		String log = UuidUtils.formatServices(gattServiceInfo.getGattServices());
		
		// An UNKNOWN protocol aborts with a CANCEL disconnect after logging the service list.
		controller.protocolType =  ProtocolResolver.getInstance().getProtocolType(gattServiceInfo.getGattServices());
		
		if(controller.protocolType ==ProtocolType.UNKNOWN){
			String error = "faield to parse device's proto from "+log;
			controller.printLogMessage(controller.getGeneralLogInfo(controller.macAddress, error,LogLevel.Warning_Message, null,true));
			controller.disconnectWith(DisconnectStatus.CANCEL);
			return;
		}
		
		log = "device's protocol=" + controller.protocolType + "; services " + log;
		
		controller.printLogMessage(controller.getGeneralLogInfo(controller.macAddress, log,LogLevel.Data_Parse, null,true));
		controller.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		// UPGRADE devices go straight to the next step with upgradeReady false, so a later
		// DISABLE_DONE does not step again.
		if(ProtocolType.UPGRADE ==  controller.protocolType){				
			controller.upgradeReady =false;
			OperationState operator = controller.nextStep();
			controller.handleState(operator);
			return;
		}
		// Other devices switch the discovered enable characteristics with the single command FEC8,
		// and the flow resumes in onCharacteristicStatus when DISABLE_DONE arrives.
		controller.upgradeReady = true;
		List<String> commandList = new ArrayList<String>();
		commandList.add("FEC8");
		controller.switchCharacteristics(commandList, gattServiceInfo.getEnableCharacteristics());
		
	}

	@Override
	public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID,
			byte[] valueByte, GattStatus status) {
		if(serviceUUID==null||characteristicUUID==null){
			return;
		}
		if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)){
			// A wechat-service write acknowledgement sends the next queued command only while
			// getPendingMessage(false) reports one.
			if(controller.getPendingMessage(false) != null){
				controller.executeNextCommand();				 				
			}
		}else if(serviceUUID.equals(BleUuids.DEVICE_DFU_SERVICE_UUID)){
			controller.handleWriteResponse(valueByte,characteristicUUID);
		}		
	}

	@Override
	public void onCharacteristicRead(UUID serviceUUID, UUID characteristicUUID,
			byte[] data) {
		
	}


}
