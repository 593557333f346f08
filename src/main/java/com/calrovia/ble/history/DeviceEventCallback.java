/*
 * Turns device events from the BLE layer into Android Handler messages on the owning
 * DataReceiveManager. The handler's looper thread then processes them in order. Each callback puts
 * its data, usually a HandlerMessage, in msg.obj and tags msg.arg1 with a code the handler reads:
 * 2 measurement data, 4 caller service state, 5 connection state, 7 device info, 12 user info
 * update, 16 device property, 17 raw device message. Some callbacks also act directly: cancelling
 * a history timeout, storing user info or marking sync as restarted.
 */
package com.calrovia.ble.history;

import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.scan.ScanResultManager;

import java.util.UUID;

class DeviceEventCallback extends DeviceEventListener{

	/**
	 * Supplies the handler, historyReceiver, callServiceKeys-free logging helpers and sync state
	 * that the callbacks use.
	 */
	final DataReceiveManager owner;
	
	DeviceEventCallback(DataReceiveManager owner) {
		this.owner = owner;
	}

	@Override
	public void onCharacteristicData(LsDeviceInfo lsDevice,String content,UUID serviceUuid, UUID characteristicUuid) {
		// TextUtils.isEmpty treats null and "" alike, so both drop the event.
		if(lsDevice==null ||  TextUtils.isEmpty(content))
			return ;
		// This callback skips posting when the owner has no handler set.
		if(owner.handler!=null){
			HandlerMessage  hmessage=new HandlerMessage();
			hmessage.setData(content);
			hmessage.setLsDevice(lsDevice);
			hmessage.setPacketType(PacketProfile.REAL_TIME_MEASURE_DATA);
			hmessage.setServiceName(serviceUuid);
			hmessage.setCharacteristicName(characteristicUuid);
			Message msg = owner.handler.obtainMessage();
			msg.obj = hmessage;
			// Shares arg1 code 2 with onMeasureDataReceived, but arg2 holds UNKNOWN's command
			// value; the real type, REAL_TIME_MEASURE_DATA, travels inside the HandlerMessage
			// together with the service and characteristic UUIDs.
			msg.arg1 = 2;
			msg.arg2 = PacketProfile.UNKNOWN.getCommndValue();
			owner.handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onCallMessageResult(ProtocolHandler worker,boolean isSuccess){
	  String message="incoming call message process result:"+isSuccess;
	  owner.logInfo(message);
	}
	
	@Override
	public void onCallerServiceStateChanged(String address, CallerServiceState serviceState){
		synchronized (this) {
			// arg2 flag: UNAVAILABLE gives 1, and any other state gives 0.
			int result = 0;
			if(serviceState==CallerServiceState.UNAVAILABLE)
				result = 1;
			Message msg = owner.handler.obtainMessage();
			msg.obj = address;
			msg.arg2 = result;
			msg.arg1 = 4;
			owner.handler.sendMessage(msg);		
		}
		
	}

	@Override
	public void onConnectStateChanged(String mac,DeviceConnectState connectionState, ProtocolHandler worker) {
		synchronized (this) {
			// On disconnect, the history timeout for this MAC is cancelled before the state change
			// is posted.
			if (connectionState == DeviceConnectState.DISCONNECTED) {
				owner.historyReceiver.cancelTimeout(mac);
			}
			HandlerMessage hmessage = new HandlerMessage();
			hmessage.setConnectState(connectionState);
			hmessage.setMacAddress(mac);
			hmessage.setProtocolHandler(worker);
			Message msg = owner.handler.obtainMessage();
			msg.arg1 = 5;
			msg.obj = hmessage;
			owner.handler.sendMessage(msg);
		}
	}

	@Override
	public void onDeviceInfoChanged(LsDeviceInfo lsDevice) {
		synchronized (this) {
			// A null device is ignored without a log entry.
			if(lsDevice!=null){
				Message msg = owner.handler.obtainMessage();
				msg.obj = lsDevice;
				msg.arg1 = 7;
				owner.handler.sendMessage(msg);				
			}
		}
	}
	
	@Override
	public void onDataSyncRestarted(LsDeviceInfo lsDevice,ProtocolHandler worker) {
		synchronized (this) {
			// With no device or MAC there is nothing to restart, so a warning is logged and the
			// syncing flag is left as it was.
			if(lsDevice==null || lsDevice.getMacAddress()==null){
				String message="failed to restart data sync,no device:"+lsDevice;
				owner.printLogMessage(owner.getGeneralLogInfo(null, message, LogLevel.Warning_Message, null, true));
				return;
			}
			// The scan cache is keyed by MAC, while the owner's restart handling takes the
			// broadcast ID; the syncing flag is set only after both.
			ScanResultManager.getInstance().removeScanResult(lsDevice.getMacAddress());
			owner.onSyncRestarted(lsDevice.getBroadcastID());
			owner.setDataSyncing(true);
		}
	}

	@Override
	public void onMeasureDataReceived(LsDeviceInfo lsDevice, String content,
			PacketProfile commandType) {
		synchronized (this) {
			// Logged before validation, so rejected data also appears here.
			Logger.log(this, "Data Results: CommandType=" + commandType+ "; sourceData=" + content, 3);
			// Null device, null content or empty content is reported as a warning to both the
			// dispatcher and the local logger, then dropped.
			if(lsDevice==null || content==null || content.length()<=0){
				String message="failed to return measure data,is null; device="+lsDevice+";data="+content;
				LogDispatcher.getInstance().dispatch(null,LogLevel.Warning_Message,true,message,null);
				Logger.log(this, message, 1);
				return;
			}
			HandlerMessage hmessage = new HandlerMessage();
			hmessage.setData(content);
			hmessage.setLsDevice(lsDevice);
			hmessage.setPacketType(commandType);
			Message msg = owner.handler.obtainMessage();
			msg.obj = hmessage;
			msg.arg1 = 2;
			// arg2 repeats the packet type as its command value, next to the HandlerMessage in
			// obj.
			msg.arg2 = commandType.getCommndValue();
			owner.handler.sendMessage(msg);
		}
	}

	@Override
	public void onDeviceProperty(LsDeviceInfo lsDevice, BaseDeviceProperty lsDeviceProperty,PacketProfile packetType) {
		// No null checks and no lock here; the device, property and type are posted as given.
		HandlerMessage hmessage = new HandlerMessage();
		hmessage.setLsDevice(lsDevice);
		hmessage.setData(lsDeviceProperty);
		hmessage.setPacketType(packetType);
		Message msg = owner.handler.obtainMessage();
		msg.arg1 = 16;msg.obj = hmessage;
		owner.handler.sendMessage(msg);
	}

	@Override
	public void onDeviceMessage(LsDeviceInfo lsDevice, Object obj) {
		// Only obj is posted; the lsDevice argument is not forwarded.
		Message msg = owner.handler.obtainMessage();
		msg.obj = obj;
		msg.arg1 = 17;
		owner.handler.sendMessage(msg);
	}
	
	@Override
	public void onDeviceUserInfoUpdated(LsDeviceInfo lsDevice,String content,ProductUserInfoType userInfoType) {
		synchronized (this) {
			if(lsDevice==null){
				String message="failed to handle user info update result,is null...";
				owner.printLogMessage(owner.getGeneralLogInfo(null, message, LogLevel.Warning_Message, null, true));
				return;
			}
			// Any call with a device is logged as a success; content is not checked.
			String message="update device user info="+userInfoType+"; success!";
			owner.printLogMessage(owner.getGeneralLogInfo(lsDevice.getMacAddress(), message, LogLevel.Push_Message, null, true));
			// The stored user info, keyed by type and MAC, is updated before the handler hears of
			// it.
			DeviceUserInfoManager.getInstance().updateUserInfo(userInfoType,lsDevice.getMacAddress(),content);
			HandlerMessage hmessage = new HandlerMessage();
			hmessage.setLsDevice(lsDevice);
			hmessage.setUserInfoType(userInfoType);
			Message msg = owner.handler.obtainMessage();
			msg.obj = hmessage;
			msg.arg1 = 12;
			owner.handler.sendMessage(msg);
			}
		}
	
}
