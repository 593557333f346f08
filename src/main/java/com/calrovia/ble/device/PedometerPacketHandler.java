/*
 * Handles packets decoded by the worker's packetBuilder. It records each packet's sequence on the
 * worker and answers packets that fail the CRC check with a "00" acknowledgement instead of
 * processing them. Valid data packets are handled by the worker and also posted to its handler. A
 * valid login request sets authRequested and, once the characteristics are enabled, advances the
 * worker to WRITE_AUTH_RESPONSE. Login replies are passed to handleLoginReply.
 */
package com.calrovia.ble.device;

import android.os.Message;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;

import java.util.Collection;

class PedometerPacketHandler extends DataListener{

	
	final PedometerSyncWorker connection;
	
	PedometerPacketHandler(PedometerSyncWorker connection){
		this.connection = connection;
	}

	@Override
	public void onPacketReceived(String macAddress, DataPacket packet) {
		if (packet != null) {
			Logger.log(this, "receive data package="+ packet.toString(), 3);
			// The sequence is saved before the CRC check, so even an error ack carries the
			// sequence of the packet it answers.
			connection.sequence = packet.getSequence();//赋值序列号
			String packetId = packet.getCommand();
			if(!packet.isCrcValid()){
				Logger.log(this, "Error! failed to receive data packet...reason crc error.",1);
				//校验失败默认返回数据
				byte[] ack = DeviceCommandEncoder.buildDataAck("00", packetId);
				ack = connection.packetBuilder.buildResponsePacket(packet.getPacketType(),ack,connection.sequence);
				connection.sendPacket(ack, false,PacketProfile.PACKET_RESPONSE_COMMAND,GattStatus.RESPONSE_A5_DATA_CONFIRM);
				return;
			}
			// The worker handles the packet first, and then the same packet is posted to the
			// handler with arg1 set to 1.
			connection.handleReceivedPacket(packet);
			Message msg = connection.handler.obtainMessage();
			msg.arg1 = 1;
			msg.obj = packet;
			connection.handler.sendMessage(msg);
		}
	}

	@Override
	public void onUntreatedPacket(String macAddress, Collection packet) {
		// Untreated packets are only logged, and nothing is sent back.
		if (packet != null){
			Logger.log(this, "PedometerProtocolHandler Warning....receive untreated packet" + packet.toString(), 3);
		}
	}

	@Override
	public void onLoginRequest(String macAddress, DataPacket packet) {
		if (packet == null) {
			Logger.log(this, "Error ,failed to parse login request package="+ packet, 3);
			// A null login request cannot be answered, so the session is reset with CANCEL.
			connection.resetSession(DisconnectStatus.CANCEL);
		}else{
    		connection.lastPacket = packet;
    		connection.sequence = connection.lastPacket.getSequence();//赋值序列号
    		//验证数据包
			if(!packet.isCrcValid()){//登录鉴权	
				Logger.log(this, "Error,failed to receive auth request packet...reason crc error",1);
				// Unlike the data ack, the auth ack is keyed by the sequence, not by a command id.
				byte[] ack = DeviceCommandEncoder.buildAuthAck("00",connection.sequence);
				ack = connection.packetBuilder.buildResponsePacket(packet.getPacketType(),ack,connection.sequence);
				connection.sendPacket(ack, false,PacketProfile.PACKET_RESPONSE_COMMAND,GattStatus.RESPONSE_A5_AUTH);
				return;
			}		
			Logger.log(this, "receive login request package="+ packet.toString(), 3);
			// authRequested is set only after the CRC passes. The GATT callback reads it when call
			// notifications get enabled.
			connection.authRequested = true;
			// The auth step runs only when the characteristics are enabled and the worker is still
			// at SET_INDICATE_FOR_CHARACTERISTICS; otherwise the request is only recorded. Any
			// step other than WRITE_AUTH_RESPONSE after it resets the session with CANCEL.
			if(connection.characteristicsEnabled && connection.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS){
				connection.operationState = connection.nextStep();
				if (connection.operationState == OperationState.WRITE_AUTH_RESPONSE) {
					connection.handleProtocolStep(connection.operationState);
				} else {
					connection.resetSession(DisconnectStatus.CANCEL);
				}
			}
		}
	}

	@Override
	public void onLoginReply(String macAddress, DataPacket packet) {
		// A null reply is ignored without logging.
		if (packet == null) {
			return;
		}
		connection.handleLoginReply(packet); 
	}
	
	
}
