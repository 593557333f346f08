/*
 * Turns GATT events for a call-push connection into actions on the CallPushWorker it wraps,
 * reading and writing that worker's fields directly. Service discovery resolves the protocol,
 * builds the characteristic queue and runs the first protocol step. Later ENABLE_DONE and
 * READ_DONE events move the connection on, and enabling the call service completes the connect.
 * Notifications on the call service are answered or forwarded according to their third byte, and
 * write completions drain pending messages before push success is reported. An unrequested
 * disconnect closes the GATT and schedules a reconnect, while a requested one releases the worker.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.message.CallResponseBuilder;
import com.calrovia.ble.message.call.CallStateParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.Queue;
import java.util.UUID;

/**
 * Holds no state of its own; every decision reads or changes fields of the worker passed in.
 */
class CallServiceGattCallback extends ConnectCallback {

	/**
	 * Shared with the worker, so flags set here, such as characteristicsEnabled and
	 * operationState, are the ones the worker's own steps read.
	 */
	final CallPushWorker connection;
	
	CallServiceGattCallback(CallPushWorker connection){
		this.connection = connection;
	}

	@Override
	public void onCharacteristicStatus(CharacteristicStatus status, boolean isEventDone, UUID serviceUUID, UUID characteristicUUID) {
		
		// ENABLE_DONE on any service sets characteristicsEnabled, but only the call service marks
		// the connection as connected and reports the caller service as AVAILABLE.
		if(CharacteristicStatus.ENABLE_DONE == status) {
			connection.characteristicsEnabled = true;
			if(serviceUUID.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID)){
				connection.characteristicEnabled = true;
				connection.operationState = OperationState.WAITING_TO_RECEIVE_DATA;
				connection.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
				if(this.connection.getEventListener() != null){
					this.connection.getEventListener().onCallerServiceStateChanged(connection.macAddress, CallerServiceState.AVAILABLE);
				}
			}
		} else if (CharacteristicStatus.READ_DONE == status && OperationState.READ_DEVICE_INFO == connection.operationState) {
			// The device info is read: the flow goes on to the call service's indication.
			connection.executeNextStep(connection.nextStep());
		}
	}

	@Override
	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
		// The pending queue is cleared before anything else, so commands queued before this
		// discovery are not written into the new session.
		connection.clearPendingQueue();
		connection.protocolType = ProtocolResolver.getInstance().getProtocolType(serviceInfo.getGattServices());
		// A null or UNKNOWN protocol logs the discovered services and disconnects with CANCEL; the
		// return keeps a characteristic queue from being built for an unknown device.
		if(connection.protocolType == null || connection.protocolType == ProtocolType.UNKNOWN){
			String des = "failed to parse device's protocol,services=";
			if(serviceInfo.getGattServices() == null) des += "null";
			else des += serviceInfo.getGattServices().toString();
			connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, des, LogLevel.Warning_Message, null, Boolean.TRUE));
			connection.onDisconnected(DisconnectStatus.CANCEL);
			return;
		}
		// When a WeChat protocol was expected but the device turns out to be A5, the step queue is
		// rebuilt for A5 so that the steps match the device actually found.
		if(ProtocolType.WECHAT_CALL_PEDOMETER == connection.resolvedProtocolType || ProtocolType.WECHAT_PEDOMETER == connection.resolvedProtocolType){
			if(ProtocolType.A5 == connection.protocolType){
				connection.protocolQueue = StepQueueFactory.createProtocolQueue(connection.protocolType);
				Logger.log(this, "Warning,reset the protocol process queue  >>>>", 3);
			}
		}
		// The enable list is turned into a queue for the resolved protocol and stored on
		// gattProfile, which is what the enable steps then work through.
		Queue characteristics = UuidUtils.toCharacteristicQueue(serviceInfo.getEnableCharacteristics(), connection.protocolType);
		connection.gattProfile.setCharacteristics(characteristics);
		
		StringBuilder content = new StringBuilder();
		content.append("protocol=").append(connection.protocolType).append("; ")
				.append("enable list{").append(UuidUtils.formatServices(characteristics)).append("}");
		String message = content.toString();
		connection.printLogMessage(connection.getGeneralLogInfo(connection.macAddress, message, LogLevel.Data_Parse, null, Boolean.TRUE));
		// Only the first step is started here; later steps are started from onCharacteristicStatus
		// and the read and write callbacks.
		OperationState indicateState = connection.nextStep();
		connection.executeNextStep(indicateState);
	}

	@Override
	public void onConnectTimeout(String macAddress) {
		connection.onConnectTimeout();
	}

	@Override
	public void onConnectStateChanged(String macAddress, DeviceConnectState event) {
		// The state is forwarded before any cleanup, so the worker sees DISCONNECTED even when no
		// reconnect follows.
		connection.onConnectStateChanged(event);
		if(DeviceConnectState.DISCONNECTED == event) {
			
			// A disconnect the worker asked for is reported as REQUEST and the worker is released;
			// no reconnect is scheduled.
			if(connection.isDisconnectRequested()){
				connection.onDisconnected(DisconnectStatus.REQUEST);
				connection.release();
				return;
			}
			// With no GATT left there is nothing to close, and this path schedules no reconnect.
			if(null == connection.bluetoothGatt){
				return;
			}
			connection.closeGatt();
			LogDispatcher.getInstance().dispatch(connection.macAddress, LogLevel.Abnormal_Disconnect, true, connection.getLogTag(), null);
			//设备断开后,修改为空闲状态
			connection.operatingStatus = OperatingStatus.FREE;
			// 5 * 1000l gives a delay of 5000 ms as a long before reconnectRunnable runs on the
			// worker's handler.
			connection.handler.postDelayed(connection.reconnectRunnable, 5 * 1000l);
		}
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUUID, UUID characUUID, byte[] result) {
		// Notifications from other services are ignored. The mask makes the third byte unsigned: a
		// byte 0xA0 is -96 as a Java byte, and -96 & 0xFF is 160, which equals 0xA0. The payload
		// must hold at least three bytes.
		if(serviceUUID.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID)){
			if((result[2] & 0xFF) == 0xA0){
				
				Logger.log(this, "Receive data << " +HexUtils.toHexString(result) + " >> from：" + UuidUtils.formatUuid(characUUID),3);
				// The reply is derived from the received bytes and the worker's sessionKey, then
				// sent at once as a call response.
				byte[] response = DeviceCommandEncoder.buildCallResponse(result,connection.sessionKey);
				connection.sendPacket(response, true,PacketProfile.PACKET_RESPONSE_COMMAND,GattStatus.RESPONSE_CALL_MESSAGE);
			}else if((result[2] & 0xFF) == 4){
				
				Logger.log(this, "data:" + HexUtils.toHexString(result), 3);
				// Third byte 4: the packet is parsed into a call state and handed to the push
				// center for this address.
				connection.getPushCenter().onCallStateReceived(connection.macAddress, CallStateParser.parse(result));
			}else if((result[2] & 0xFF) == 0xA1){
				  // Third byte 0xA1 can produce several reply packets, and they are sent in array
				  // order.
				  byte[][] data = CallResponseBuilder.getInstance().buildResponses(result);
				  System.err.println("response:"+data);
				  for(int i=0;i<data.length;i++){
					  System.err.println("response["+i+"]:" +HexUtils.toHexString(data[i]));
					  connection.sendPacket(data[i], true,PacketProfile.PACKET_RESPONSE_COMMAND,GattStatus.RESPONSE_CALL_MESSAGE);
				  }
			}
		}
		
	}

	@Override
	public void onCharacteristicWrite(UUID serviceUUID, UUID characUUID, byte[] result, GattStatus status) {
		if(serviceUUID.equals(BleUuids.PEDOMETER_ANCS_SERVICE_UUID)){
			// A null pending message means the last packet of the push has been written, so the
			// push counts as done.
			GattMessage message = connection.getPendingMessage(Boolean.FALSE);
			if(message == null){
				if(connection.handler != null){
					// When a handler exists, success is reported after 600 ms; without one it is
					// reported at once.
					connection.handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							connection.getPushCenter().onPushSuccess(connection.macAddress, PacketProfile.PUSH_CALL_MESSAGE);
						}
					}, 600);
					return;
				}
				connection.getPushCenter().onPushSuccess(connection.macAddress, PacketProfile.PUSH_CALL_MESSAGE);
				return;
			}
			// Messages are still pending, so each write completion sends the next packet, one
			// write at a time.
			connection.executeNextCommand();//send next packet
		}
	}

	@Override
	public void onCharacteristicRead(UUID serviceUUID, UUID characUUID, byte[] result) {
		// Only device-info reads are handled: the data goes to the worker and then the next queued
		// command is sent.
		if(BleUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)){
			connection.onDataReceived(serviceUUID, characUUID, result);
			connection.executeNextCommand();//send next packet
		}
	}
}
