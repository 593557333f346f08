/*
 * Handles the packets of an A6 pairing session for DevicePairer: acks for the packets the session
 * writes, the login request carrying the auth key, and the register, bind and unbind results.
 * Outgoing packets wait in the session's packetQueue. A success ack removes the head, writes the
 * next packet and advances the flow, while a fail ack writes the same head again. Every received
 * packet cancels the session's resend timer and records its sequence, and valid results are stored
 * on the session with packetArrived set. The session's operationState decides whether a result
 * also moves the flow on.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.connect.frame.AckState;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.device.DataPackage;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.HexUtils;

import java.util.Collection;

class A6PairingPacketListener extends DataListener{
	
	/**
	 * The pairer whose queue, flow state and results each callback updates directly.
	 */
	final DevicePairer session;
	
	
	A6PairingPacketListener(DevicePairer pairer){
		this.session=pairer;
	}
	
	@Override
	public void onAckReceived(String mac, DataPacket pakcet) {
		
		// Any ack stops the resend timer, including the error flows and unknown states below, so
		// nothing is resent for those.
		session.cancelResend();
		
		switch (session.operationState) {
		
		/**
		 * register data can not receive ack
		 */
		case RECEIVE_REGISTER_RESULT:
		// In these flows the device sends result data, not acks, so an ack is only logged.
		case RECEIVE_BIND_RESULT:
		case RECEIVE_UNBIND_RESULT:

			Logger.log(this, "Error,receive flow , can not receive ack...", 1);
	
			break;
		default:
			
			// The status is taken from the payload through extractHex, hexToBytes and bytesToInt,
			// then compared with the SUCCESS and FAIL values of AckState.
			String content=pakcet.getPayload();
            String dataContent = HexUtils.extractHex(content, 8);
            byte[] dataBytes = HexUtils.hexToBytes(dataContent);
            int state = HexUtils.bytesToInt(dataBytes);
            
            if(AckState.SUCCESS.getValue() == state){
            	// The queue head is the package just acked. It must be polled before peek so the
            	// next package is written. Peek returns null once the queue is empty.
            	session.packetQueue.poll();
    			DataPackage nextPackage=(DataPackage) session.packetQueue.peek();
    			session.sendQueuedPacket(nextPackage);
    			// The flow moves on after each acked package, whether or not another package was
    			// left to write.
    			session.runFlow(session.nextStep());
            }else if(AckState.FAIL.getValue() == state){
            	// On failure the head stays queued and is written again.
            	session.sendQueuedPacket((DataPackage) session.packetQueue.peek());
    			Logger.log(this,"Error,failed to ack packet...resend command" , 1);
            }else{
            	Logger.log(this, new StringBuilder().append("Error,ack packet state ...").append(state).toString(), 1);
            }
			break;
		}
	}

	@Override
	public void onLoginRequest(String mac, DataPacket pakcet) {
		// A null request ends the session as CANCEL with the FAIL result.
		if(pakcet==null){
			Logger.log(this, new StringBuilder().append("Error ,failed to parse login request package=").append(pakcet).toString(), 3);
			session.disconnectWithResult(DisconnectStatus.CANCEL,PairingResult.FAIL);
		}else{
			// The sequence is stored before the CRC check, so a corrupt request still updates
			// lastSequence.
			session.loginPacket = pakcet;
			session.lastSequence=session.loginPacket.getSequence();
			/**
			 * 取消超时重发,只要收到正确数据包就可以
			 */
			session.cancelResend();
			if(pakcet.isCrcValid()){
				
				Logger.log(this, new StringBuilder().append("receive login request package=").append(pakcet.toString()).toString(), 3);
				// This takes 12 hex characters and throws if the payload is shorter than 16.
				session.authKey =  pakcet.getPayload().substring(4,16);
				// The device id is the auth key combined by xorHexValues with the session's MAC
				// address, and it is stored in the session's device info.
				String deviceId =session.xorHexValues(session.authKey,session.macAddress);
				session.deviceInfo.setDeviceId(deviceId);
				// authReceived is set in every flow state. Only RECEIVE_AUTH and
				// RECEIVE_REGISTER_RESULT go further; in any other state the key is kept without
				// packetArrived or a step.
				session.authReceived=true;
				
				/**
				 * waiting for auth: done; waiting for register result: go on with the next flow
				 */
				if(session.operationState==OperationState.RECEIVE_AUTH){
					session.packetArrived=true;
				}else if(session.operationState==OperationState.RECEIVE_REGISTER_RESULT){
					session.runFlow(session.nextStep());
				}
				
			}else{
				Logger.log(this, "Error,failed to receive auth request packet...reason crc error", 1);
				// A CRC failure clears packetArrived, but the resend timer was already cancelled above.
				session.packetArrived=false;
			}
		}
		
	}

	@Override
	public void onPacketReceived(String mac, DataPacket receivedPakcet) {
		if(receivedPakcet != null){
			
			Logger.log(this, new StringBuilder().append("receive data package=").append(receivedPakcet.toString()).toString(), 3);
			
			// The sequence is recorded even when the CRC check below fails.
			session.lastSequence=receivedPakcet.getSequence();
			String commandCode=receivedPakcet.getCommand();
			
			// Cancelled for every packet, including one that then fails the CRC check or carries
			// an unhandled command.
			session.cancelResend();
			
			if(receivedPakcet.isCrcValid()){
				
				// The command code is read as hex, and a non-hex code throws
				// NumberFormatException.
				int command=Integer.parseInt(commandCode, 16);
			
				// Each result command sets packetArrived. A valid packet with any other command
				// changes nothing beyond the sequence and the cancelled timer.
				if(command==PacketProfile.DEVICE_REGISTE_RESULT.getCommndValue()){
					// packetArrived is set even when the flow does not match.
					session.packetArrived=true;
					if(session.operationState==OperationState.RECEIVE_REGISTER_RESULT){
						String content=receivedPakcet.getPayload();
			            String dataContent = HexUtils.extractHex(content, 8);
			            byte[] dataBytes = HexUtils.hexToBytes(dataContent);
			            session.registerResult= HexUtils.bytesToInt(dataBytes);
					}
					/**
					 * may be the write register flow
					 */
					else if(session.operationState==OperationState.WRITE_REGISTER){
						// The result arrived before the write step finished, so the flow moves on
						// without storing registerResult.
						session.operationState = session.nextStep();
					}else{
						// In any other state the result is only logged as a warning, and
						// registerResult keeps its old value.
						String info = "Error! failed to receive registe data err! reason currentWorkingflow err,"+session.operationState;
						session.printLogMessage(session.getGeneralLogInfo(session.deviceInfo.getMacAddress(), info, LogLevel.Warning_Message,null,true));
					}
					
				}else if(command == PacketProfile.DEVICE_A6_BIND_RESULT.getCommndValue()){
					
					String content=receivedPakcet.getPayload();
		            String dataContent = HexUtils.extractHex(content, 8);
		            byte[] dataBytes = HexUtils.hexToBytes(dataContent);
		            // bindResult is stored whatever the current flow.
		            session.bindResult= HexUtils.bytesToInt(dataBytes);
					/**
					 * 可能为已配对的,会直接收到此通知,所以直接跳过写通知
					 */
					if(session.operationState == OperationState.WRITE_BIND_NOTICE){
						session.operationState = session.nextStep();
					}
					session.packetArrived=true;
					
				}else if(command == PacketProfile.DEVICE_A6_UNBIND_RESULT.getCommndValue()){
					
					String content=receivedPakcet.getPayload();
		            String dataContent = HexUtils.extractHex(content, 8);
		            byte[] dataBytes = HexUtils.hexToBytes(dataContent);
		            // Unbind mirrors bind: the result is kept in every state, and a pending
		            // WRITE_UNBIND_NOTICE step is skipped.
		            session.unbindResult= HexUtils.bytesToInt(dataBytes);
					/**
					 * 可能为已配对的,会直接收到此通知,所以直接跳过写通知
					 */
					if(session.operationState == OperationState.WRITE_UNBIND_NOTICE){
						session.operationState = session.nextStep();
					}
					session.packetArrived=true;
					
				}
			}else{
				Logger.log(this, "Error! failed to receive data packet...reason crc error.", 1);
				// A corrupt packet clears packetArrived, so a flag set by an earlier result packet
				// no longer shows.
				session.packetArrived=false;
			}
		}
	}


	@Override
	public void onUntreatedPacket(String mac, Collection packet) {
		// Untreated packets are only logged; the session is not touched.
		if(packet!=null){
			Logger.log(this, new StringBuilder().append("PedometerProtocolHandler Warning....receive untreated packet").append(packet.toString()).toString(), 3);
		}
	}

}
