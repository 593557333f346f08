/*
 * Handles login and measurement packets for an offline-upgrade task. A login packet stores its
 * auth key; if its CRC fails, it is answered with a failure auth response. A valid one marks the
 * task authenticated and, once enabling is done, moves to the auth-response step. A later
 * measurement packet refreshes the key and moves on toward the upgrade-mode write.
 */
package com.calrovia.ble.upgrade;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;

class LoginCallback extends DataListener {
	final OfflineUpgradeTask connection;
	
	LoginCallback(OfflineUpgradeTask connection) {
		this.connection = connection;		
	}
	
	@Override
	public void onLoginRequest(String deviceAddress,final DataPacket loginPacket) {
		
		//升级时接受到登录包；
		if(loginPacket==null){
			String message = "failed to upgrade device,login package exception.....";
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, message, LogLevel.Upgrade_Message, null, true));
			connection.disconnectWith(DisconnectStatus.CANCEL);
			return;
		}
		connection.loginReceived = loginPacket;
		connection.authKey = connection.loginReceived.getAuthKey();		

		if(loginPacket.isCrcValid()==false){
			//crc error;
			String log = "Error,failed to receive auth request packet...reason crc error";
			Logger.log(this, log, 1);
			// The flag 00 is sent with the packet's own header and key, and the flow stops here
			// without marking the task authenticated.
			String flag = "00";
			byte[] loginData = DeviceCommandEncoder.buildAuthResponse(flag,connection.authKey);
			String checkContent = loginPacket.getHeader();
			byte[] msgData = connection.gattHelper.encodePacket(checkContent, loginData, connection.authKey);
			connection.writeCharacteristic(msgData, BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			return;
		}
		//授权成功；
		connection.authenticated = true;
		// If enabling has not finished, nothing more happens here, and the ENABLE_DONE handler
		// checks authenticated and continues instead. Otherwise any state other than the
		// auth-response step cancels the connection.
		if(connection.enableDone){
			if(connection.operationState==OperationState.SET_INDICATE_FOR_CHARACTERISTICS){
				connection.operationState = connection.nextStep();
			}
			if(connection.operationState == OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT){
				connection.handleState(connection.operationState);
			}else{
				connection.disconnectWith(DisconnectStatus.CANCEL);
			}
		}
	}

	@Override
	public void onPacketReceived(String deviceAddress,final DataPacket packet) {
		if(packet==null) {
			return;
		}
		// After the protocol has switched to APOLLO_UPGRADE, further packets are only logged as
		// repeats.
		if(connection.protocolType==ProtocolType.APOLLO_UPGRADE){
			String message = "warning,repeat receive measure data from device....."+packet.toString();
			LogDispatcher.getInstance().dispatch(connection.macAddress, LogLevel.Upgrade_Message, true, message, null);
			Logger.log(this, message, 2);
			return;
		}
		connection.authKey = packet.getAuthKey();
		connection.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
		if(connection.operationState == OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT){
			
			connection.operationState = connection.nextStep();
		}
		// The upgrade-mode write also waits for a5Ready, which the A5 write acknowledgement sets
		// and which can itself run this step.
		if(connection.operationState == OperationState.WRITE_UPGRADE_MODE_TO_DEVICE && connection.a5Ready){
			connection.handleState(connection.operationState);
		}
	}
}
