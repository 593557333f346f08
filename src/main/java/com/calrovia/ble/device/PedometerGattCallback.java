/*
 * Turns GATT events for a pedometer connection into actions on the PedometerSyncWorker it wraps.
 * Service discovery resolves the protocol, creates the worker's packetBuilder and picks an A5 or
 * WeChat-pedometer step queue. It then either runs the next step, when DataReceiveManager has a
 * task for this address, or switches to the A501 and FEC8 characteristics. Notifications are
 * routed by service: A5 and WeChat data go to packetBuilder, heart-rate data goes to the listener,
 * and call-service data is answered or forwarded by its third byte. Write completions advance the
 * auth steps or send the next queued command. During an upgrade, changed, write and read events
 * are logged and dropped, and every disconnect triggers retryReconnect.
 */
package com.calrovia.ble.device;

import android.os.Message;

import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.RealtimeHeartRateDataSyncState;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.DeviceWorkerFactory;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.message.CallResponseBuilder;
import com.calrovia.ble.message.call.CallStateParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

class PedometerGattCallback extends ConnectCallback {

	final PedometerSyncWorker connection;
	
	PedometerGattCallback(PedometerSyncWorker connection){
		this.connection = connection;
	}
	
	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean isEventDone,
			UUID serviceUUID, UUID characteristicUUID) {
		// DISABLE_DONE and ENABLE_DONE are handed to the worker, and READ_DONE just sends the next
		// queued command.
		if(CharacteristicStatus.DISABLE_DONE == status){
			connection.onCharacteristicDisabled(status, serviceUUID, characteristicUUID);
		}
		else if(CharacteristicStatus.ENABLE_DONE == status) {
			connection.onCharacteristicEnabled(status, serviceUUID, characteristicUUID);
		}else if(CharacteristicStatus.READ_DONE == status) {
			connection.executeNextCommand();
		}else if(CharacteristicStatus.ENABLE_CHARACTERISTIC == status) {
			// Only enabling the call service matters here; for other services
			// ENABLE_CHARACTERISTIC does nothing.
			if(serviceUUID != null && serviceUUID.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID)){
				connection.notifyEnabled = true;
				
				// When no auth request has arrived and only the call service is wanted, the
				// connection is complete at this point: it is marked CONNECTED_SUCCESS, waits for
				// data, and the return skips the AVAILABLE event. In every other case the caller
				// service is reported AVAILABLE without a change to the connect state.
				if(!connection.authRequested){
					if(connection.gattServiceType == GattServiceType.CALL_SERVICE){
						connection.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
	    				connection.operationState = OperationState.WAITING_TO_RECEIVE_DATA;					
	    				return;
					}
				}
				if(this.connection.getEventListener() != null){
					this.connection.getEventListener().onCallerServiceStateChanged(connection.macAddress, CallerServiceState.AVAILABLE);
				}
			}
			
		}
	}


	@Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
		connection.protocolType = ProtocolResolver.getInstance().getProtocolType(serviceInfo.getGattServices());
		if(connection.protocolType != ProtocolType.UNKNOWN){
			// The protocol type is stored on deviceInfo as a string before the factory call, which
			// receives deviceInfo.
			connection.deviceInfo.setProtocolType(connection.protocolType.toString());
			// packetBuilder is wired to packetCallback, and every later A5 or WeChat notification
			// is parsed through it.
			connection.packetBuilder =  DeviceWorkerFactory.getInstance().createProtocolWorker(connection.deviceInfo,connection.packetCallback);
			// The A5 queue is used only for A5; every other known protocol gets the
			// WeChat-pedometer queue.
			if(ProtocolType.A5 == connection.protocolType){
				boolean changeType = false;
				// An A5 device found where a WeChat protocol was expected widens gattServiceType to
				// ALL. The warning below is logged only in that case.
				if(ProtocolType.WECHAT_CALL_PEDOMETER == connection.deviceProtocolType || ProtocolType.WECHAT_PEDOMETER == connection.deviceProtocolType){
					connection.gattServiceType = GattServiceType.ALL;
					changeType = true;
				}
				if(changeType){
					Logger.log(this, "Warning,reset enable gatt service type  >>>>" + connection.gattServiceType, 3);
				}
				connection.protocolQueue = StepQueueFactory.createProtocolQueue(ProtocolType.A5);
				Logger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
			}else{				
				connection.protocolQueue = StepQueueFactory.createProtocolQueue(ProtocolType.WECHAT_PEDOMETER);
				Logger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
			}
			// The characteristic queue is built for the resolved protocol and stored on
			// gattProfile before either branch below uses it.
			Queue characteristics = UuidUtils.toCharacteristicQueue(serviceInfo.getEnableCharacteristics(), connection.protocolType);
			connection.gattProfile.setCharacteristics(characteristics);
			
			StringBuilder content = new StringBuilder();
			content.append("protocol=").append(connection.protocolType).append("; characteristics{")
					.append(UuidUtils.formatServices(characteristics)).append("}")
					.append("; type=").append(connection.gattServiceType);
			String message = content.toString();
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, message, LogLevel.Data_Parse, null, Boolean.TRUE));
			// When a data-receive task is registered for this address, the worker goes straight to
			// its next protocol step and skips the characteristic switch.
			if(DataReceiveManager.getInstance().hasTask(connection.macAddress)){
				OperationState indicateState = connection.nextStep();
				connection.handleProtocolStep(indicateState);
				return;
			}
			// Otherwise the worker is asked to switch characteristics for the services "A501" and
			// "FEC8" using the queue built above.
			List<String> services = new ArrayList<String>();
			services.add("A501");
			services.add("FEC8");
			connection.switchCharacteristics(services, characteristics);
		}else{
			String des = "failed to parse device protocol,service="+serviceInfo.getGattServices();
			if(des == null) des = "null";
			else des = serviceInfo.getGattServices().toString();
			// The failure is logged as a warning, and the session is reset with CANCEL instead of
			// going on.
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, des, LogLevel.Warning_Message, null, Boolean.TRUE));
			connection.resetSession(DisconnectStatus.CANCEL);
		}
	}


	@Override
	public void onConnectTimeout(String macAddress) {
		connection.onConnectTimeout();
	}


	@Override
	public void onConnectStateChanged(String macAddress, DeviceConnectState event) {
		
		// The state is forwarded to the worker first, for every event.
		connection.onConnectStateChanged(event);
		if(DeviceConnectState.DISCONNECTED == event) {
			// Only at PERIOD_MAX is the reconnect count reset; retryReconnect runs on every
			// disconnect either way.
			if(connection.getTimePeriod() == TimePeriod.PERIOD_MAX){
				connection.resetReconnectCount();//重置重连次数
			}
			connection.retryReconnect();
		}
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUUID, UUID characUUID, final byte[] result) {
		// While upgrading, notifications are logged as a status error and not parsed.
		if(DeviceUpgradeStatus.UPGRADING == connection.upgradeStatus){
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, "undefine characteristic change event,status error >> " + connection.upgradeStatus, LogLevel.Upgrade_Message, null, Boolean.TRUE));
			return;
		}
		if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)){
			// A5 data is passed with the tag "AA01" and WeChat data with null, so packetBuilder
			// receives the same call with different tags.
			connection.packetBuilder.onDataReceived(characUUID, result, "AA01");
		}else if(serviceUUID.equals(BleUuids.STANDARD_HEART_RATE_SERVICE_UUID)){
			// Heart-rate data is forwarded as a hex string only while realtime sync is at START;
			// otherwise it is logged and dropped.
			if(RealtimeHeartRateDataSyncState.START != connection.heartRateSyncState){
				connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, "failed to callback realtime heart rate data...", LogLevel.Program_Exception, null, Boolean.TRUE));
				return;
			}
			connection.getEventListener().onCharacteristicData(connection.deviceInfo, HexUtils.toHexString(result), serviceUUID, characUUID);
		}else if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)){
			connection.packetBuilder.onDataReceived(characUUID, result, null);
		}else if(serviceUUID.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID)){
			// The third byte is masked to unsigned, as in the other call handlers, so 0xA0, 4 and
			// 0xA1 compare correctly. The payload needs at least three bytes.
			if((result[2] & 0xFF) == 0xA0){
				connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, "request hang up now....",LogLevel.Warning_Message, null, Boolean.TRUE));
				// The response is built with the worker's sessionKey and sent at once as a call
				// response.
				byte[] response = DeviceCommandEncoder.buildCallResponse(result,connection.sessionKey);
				connection.sendPacket(response, true,PacketProfile.PACKET_RESPONSE_COMMAND,GattStatus.RESPONSE_CALL_MESSAGE);
			}else if((result[2] & 0xFF) == 4){
				connection.getPushCenter().onCallStateReceived(connection.macAddress,CallStateParser.parse(result));
			}else if((result[2] & 0xFF) == 0xA1){
				  // Every reply packet built for 0xA1 is sent in array order.
				  byte[][] data = CallResponseBuilder.getInstance().buildResponses(result);
				  for(int i=0;i<data.length;i++){
					  connection.sendPacket(data[i], true,PacketProfile.PACKET_RESPONSE_COMMAND,GattStatus.RESPONSE_CALL_MESSAGE);
				  }
			}
		}
	}

	@Override
	public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, final byte[] result,GattStatus status) {
		// A push response is reported with the current sequence before the upgrade check, so it
		// still reaches the push center during an upgrade.
		if(GattStatus.RESPONSE_PUSH_COMMAND == status){
			connection.getPushCenter().onPushResponse(connection.macAddress, result, serviceUUID, characteristicUUID, connection.sequence);
		}
		if(DeviceUpgradeStatus.UPGRADING == connection.upgradeStatus){
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, "undefine characteristic write event,status error >> " + connection.upgradeStatus, LogLevel.Upgrade_Message, null, Boolean.TRUE));
			return;
		}
		if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_A5)){
			// Completing the write of the A5 auth response marks the connection successful and
			// runs the next protocol step instead of sending a queued command.
			if(connection.operationState == OperationState.WRITE_AUTH_RESPONSE){
				connection.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
				connection.handleProtocolStep(connection.nextStep());
				return;
			}
			connection.executeNextCommand();//send next packet
		}else if(serviceUUID.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)){
			// Outside the WeChat auth-response step, a WeChat write completion just sends the next
			// queued command.
			if(connection.operationState != OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT){
				connection.executeNextCommand();
				return;
			}
			// When the pending message is still a WeChat auth response, it is sent first and the
			// step does not advance yet.
			GattMessage message = connection.getPendingMessage(Boolean.FALSE);
			if(message != null && message.getDataPacket() != null && GattStatus.RESPONSE_WECHAT_AUTH == message.getDataPacket().getResponseCommand()){
				connection.executeNextCommand();
				return;
			}
			// The step advances here, but it only runs when init is done and it is
			// WRITE_INIT_RESPONSE_FOR_WECHAT; otherwise it is just stored.
			connection.operationState = connection.nextStep();
			if(connection.initDone && connection.operationState == OperationState.WRITE_INIT_RESPONSE_FOR_WECHAT){
				connection.handleProtocolStep(connection.operationState);
				return;
			}
		}else if(serviceUUID.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID)){
			// On the call service, each write completion sends the next queued command.
			connection.executeNextCommand();
			return;
		}
	}

	@Override
	public void onCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] result) {
		if(DeviceUpgradeStatus.UPGRADING == connection.upgradeStatus){
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, "undefine characteristic read event,status error >> " + connection.upgradeStatus, LogLevel.Upgrade_Message, null, Boolean.TRUE));
			return;
		}
		if(BleUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(serviceUUID)){
			// hand the read result of the call service to the worker's handler
			Message msg = connection.handler.obtainMessage();
			msg.arg1 = 3;
			msg.obj = result;
			connection.handler.sendMessage(msg);
		}
		// The next command is sent after every read outside an upgrade, whatever the service.
		connection.executeNextCommand();
		
	}

}
