/*
 * Handles each kind of incoming protocol packet for a device session and drives the session's
 * connect and data flow from them. Every handler works directly on the shared session fields:
 * pendingPacket, packetSeq, operationState, commandQueue and the UI handler. The head of
 * commandQueue is the command in flight. A success ack removes it and writes the next head, while
 * a failed ack writes the same head again. Request packets with a bad CRC are answered with a
 * negative ack and go no further. Null request packets close the connection.
 */
package com.calrovia.ble.device;

import android.os.Message;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.connect.frame.AckState;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;

import java.util.Collection;

/**
 * 数据通讯的主要收包处理
 */
class ProtocolPacketHandler extends DataListener {
	final A6DeviceSession connection;

	ProtocolPacketHandler(A6DeviceSession manager) {
		this.connection = manager;
	}

	@Override
	public void onLoginRequest(String address, DataPacket dataPackage) {
		if (dataPackage == null) {
			Logger.log(this, "Error ,failed to parse login request package=" + dataPackage, 3);
			connection.disconnect(DisconnectStatus.CANCEL);
			return;
		}
		// The packet and its sequence are stored before the CRC check, so they are updated even
		// for a packet that is then rejected.
		connection.pendingPacket = dataPackage;
		connection.packetSeq = connection.pendingPacket.getSequence();

		if (!dataPackage.isCrcValid()){
			Logger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
			connection.writeAck(false);
			return;
		}
		Logger.log(this, "receive login request package=" + dataPackage.toString(), 3);
		// Takes payload hex characters 4 to 15, that is 12 hex characters or 6 bytes. These are
		// combined with the MAC address to build the device id.
		connection.logonUser = dataPackage.getPayload().substring(4, 16);
		String deviceId = connection.xorHex(connection.logonUser, connection.macAddress);
		connection.deviceInfo.setDeviceId(deviceId);
		connection.authorized = true;
		// Authorization is recorded in any state, but the login is only acknowledged when the flow
		// is waiting for it.
		if (connection.operationState == OperationState.RECEIVE_AUTH) {
			// 应答 验证包
			connection.writeAck(true);
		}
	}

	@Override
	public void onAckReceived(String address, DataPacket dataPackage) {
		// Any ack stops the pending resend timer, even in a state where an ack is not expected.
		connection.cancelResend();
		switch (connection.operationState) {
		case RECEIVE_INIT:
			Logger.log(this, "Error,receive flow , can not receive ack..." + connection.operationState, 1);
			break;
		default:
			Logger.log(this, "receive ack request package=" + dataPackage.toString(), 3);
			String state = HexUtils.extractHex(dataPackage.getPayload(), 8);
			byte[] stateValue = HexUtils.hexToBytes(state);
			int value = HexUtils.bytesToInt(stateValue);
			if (AckState.SUCCESS.getValue() == value) {
				// A success ack in WRITE_AUTH_RESPONSE is the point where the connection is
				// reported as established.
				switch (connection.operationState) {
				case WRITE_AUTH_RESPONSE:
					connection.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
					break;
				default:
					break;

				}
				// Drops the command just acknowledged and sends the next queued one.
				connection.commandQueue.poll();
				connection.writeCommand((DataPackage) connection.commandQueue.peek());
				// While waiting for data the flow does not advance on acks. Data packets move it
				// on instead.
				if (connection.operationState != OperationState.WAITING_TO_RECEIVE_DATA) {

					OperationState nextState = connection.nextStep();

					connection.handleFlowStep(nextState);
				}
			} else if (AckState.FAIL.getValue() == value) {
				// The head is left in the queue, so the same command is written again.
				connection.writeCommand((DataPackage) connection.commandQueue.peek());
				Logger.log(this, "Error,failed to ack packet...", 1);
			} else {
				Logger.log(this, "Error,ack packet state ..." + value, 1);
			}
		}
	}
	
	
	@Override
	public void onPacketReceived(String address, DataPacket dataPackage) {
		if(dataPackage!=null){
			
			Logger.log(this, "receive data package=" + dataPackage.toString(), 3);
			connection.packetSeq = dataPackage.getSequence();
			if (!dataPackage.isCrcValid()) {
				Logger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
				connection.writeAck(false);
				return;
			}
			// The first valid packet in START_MEASURE_DATA moves the flow on before the packet is
			// acknowledged.
			if (connection.operationState == OperationState.START_MEASURE_DATA) {
				OperationState nextState = connection.nextStep();
				connection.handleFlowStep(nextState);
			}
			// 应答 数据包
			connection.writeAck(true);
			Message msg = connection.handler.obtainMessage();
			// arg1 value 1 marks a data packet for the session handler.
			msg.arg1 = 1;
			msg.obj = dataPackage;
			connection.handler.sendMessage(msg);
		}
	}

	@Override
	public void onSettingRequest(String address, DataPacket dataPackage) {
		if (dataPackage == null) {
			Logger.log(this, "Error ,failed to parse login request package=" + dataPackage, 3);
			connection.disconnect(DisconnectStatus.CANCEL);
			return;
		}
		// Here the resend timer is cancelled before the CRC check. Unlike the login and init
		// handlers, packetSeq is not updated.
		connection.cancelResend();
		if (!dataPackage.isCrcValid()){
			Logger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
			connection.writeAck(false);
			return;
		}
		
		Logger.log(this, "receive setting request package=" + dataPackage.toString(), 3);
		String payload = dataPackage.getPayload();
		// 取cmd字段
		int cmd = Integer.parseInt(payload.substring(4, 8), 16);
		// 应答配置数据包
		connection.writeAck(true);
		PacketProfile packetProfile = PacketProfile.getPacketCmd(cmd);
		String messType = payload.substring(8, 10); // 用来区分是设准备接收设置,还是开始接受设置
		switch (Integer.parseInt(messType, 16)) {
		case 0: // 表示准备
			// Type 0 means the device is getting ready to receive the setting. It is reported
			// through the push center with status 9.
			connection.getPushCenter().sendSettingStatus(address, packetProfile, 9);
			break;
		case 1:
			// Type 1 means the setting was accepted and is reported as a successful push.
			connection.getPushCenter().onPushSuccess(address, packetProfile);
			break;
		}
		

	}

	@Override
	public void onInitRequest(String address, DataPacket dataPackage) {
		if (dataPackage == null) {
			Logger.log(this, "Error ,failed to parse login request package=" + dataPackage, 3);
			connection.disconnect(DisconnectStatus.CANCEL);
			return;
		}
		connection.pendingPacket = dataPackage;
		connection.packetSeq = connection.pendingPacket.getSequence();
		connection.cancelResend();

		if (!dataPackage.isCrcValid()){
			Logger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
			connection.writeAck(false);
			return;
		}
		Logger.log(this, "receive init request package=" + dataPackage.toString(), 3);
		// The whole payload is decoded and stored as the session's initial weight data.
		connection.weightInit = FeatureParser.parseWeightInit(HexUtils.hexToBytes(dataPackage.getPayload()));
		// An init request that arrives after the auth response drops that command, sends the next
		// one and advances the state. This is done without calling handleFlowStep.
		if (connection.operationState == OperationState.WRITE_AUTH_RESPONSE) {
			connection.commandQueue.poll();
			connection.writeCommand((DataPackage) connection.commandQueue.peek());
			connection.operationState = connection.nextStep();
		}
		// 应答 初始化数据包
		connection.writeAck(true);
		
	}

	@Override
	public void onUserInfoRequest(String address, DataPacket dataPackage) {
		if (dataPackage == null) {
			Logger.log(this, "Error ,failed to parse login request package=" + dataPackage, 3);
			connection.disconnect(DisconnectStatus.CANCEL);
			return;
		}
		if (!dataPackage.isCrcValid()){
			Logger.log(this, "Error,failed to receive user info or settings packet...reason crc error", 1);
			connection.writeAck(false);
			return;
		}
		Logger.log(this, "receive user info request package=" + dataPackage.toString(), 3);
		// 应答 用户信息包
		connection.writeAck(true);
		Message msg = connection.handler.obtainMessage();
		// arg1 value 4 marks a user-info packet for the session handler. This path does not cancel
		// the resend timer or record the sequence.
		msg.arg1 = 4;
		msg.obj = dataPackage;
		connection.handler.sendMessage(msg);
		
	}

	@Override
	public void onUntreatedPacket(String address, Collection dataPackages) {
		if (dataPackages != null) {
			Logger.log(this, "PedometerProtocolHandler Warning....receive untreated packet" + dataPackages.toString(), 3);
		}
	}
}
