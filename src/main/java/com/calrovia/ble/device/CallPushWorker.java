/*
 * Keeps a Bluetooth LE link to one device and pushes phone call and notification packets to it
 * through one fixed service and write characteristic. A connection starts from either connect or
 * connectByAddress, which reset the request state and hand one shared callback object to
 * connectDevice. executeNextStep then asks for indication on the call-service characteristic, and
 * onConnectStateChanged and onDisconnected report the state to the event listener. A push passes
 * through handlePushMessage, which forwards it only while connected, and then through
 * handlePushCommand, which checks protocol support and characteristicEnabled. Timeouts and failed
 * reconnects all end in completeMessageProcess.
 */
package com.calrovia.ble.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 
 * @Title: 手机端消息推送工作类
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class CallPushWorker extends BaseDeviceConnection {
	/**
	 * 自动连接标识
	 */
	private boolean autoConnect;
	/**
	 * 是否通过设备连接
	 */
	private boolean connectByDevice;
	/**
	 * 协议类型，只针对设备固定的<br>
	 */
	ProtocolType protocolType;
	// Set on every connect call by ProtocolType.valueOf on the device info's protocol name, which
	// throws IllegalArgumentException if the name matches no constant.
	ProtocolType resolvedProtocolType;
	// Gates both ANCS and call pushes in handlePushCommand; it is cleared on each connect call,
	// before indication is requested, and in onDisconnected.
	boolean characteristicEnabled;

	// Disconnects through onDisconnected(REQUEST), so reconnect state is reset and a
	// caller-service UNAVAILABLE may be sent, but notifyDisconnect is not called.
	@Override
	public void release() {
		super.cancelTimeout();
		disconnectGatt();
		super.release();
		this.onDisconnected(DisconnectStatus.REQUEST);
	}

	/**
	 * 设备信息对象
	 */
	private BluetoothDevice bluetoothDevice;
	// Reconnects made since the last onDisconnected; reconnect refuses once this reaches 2.
	private int reconnectCount;
	// One callback bound to this worker and passed to every connectDevice call, so all connections
	// report back to the same object.
	private ConnectCallback connectCallback = new CallServiceGattCallback(this);

	public CallPushWorker(String macAddress, LsDeviceInfo deviceInfo, Context context) {
		super(macAddress);
		super.init(macAddress, deviceInfo, context);
		this.reconnectCount = 0;
		this.autoConnect = false;
		this.connectByDevice = false;
		this.receivedData = null;
		this.dataParser = null;
		this.characteristicEnabled = false;
	}

	// Messages delivered to this worker are ignored.
	@Override
	protected void handleMessage(Message msg) {
	}

	
	// Both branches end the process through completeMessageProcess; only when Bluetooth is still
	// available is the pending connection cancelled first and the event logged as a connect
	// timeout.
	@Override
	protected void onConnectTimeout() {
        if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {
			String remark = "connection timeout[%s]; bluetooth unavailiable:%s";
			remark = String.format(remark, macAddress, LsBleManager.currentBluetoothState);
			printLogMessage(getGeneralLogInfo(this.macAddress, remark, LogLevel.Reconnect_Message, null, false));
			this.completeMessageProcess();
		} else {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to create message worker,connection timeout", LogLevel.Connect_Timeout, null, true));
			cancelConnection();
			this.completeMessageProcess();
		}
	}

	// Checks are made in order: Bluetooth off, stop requested, retry limit, then retry. For
	// example, the first call moves reconnectCount from 0 to 1, the second from 1 to 2, and a
	// third sees 2 and ends the process.
	@Override
	protected void reconnect() {
		if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {
			String msg = "failed to reconnect message worker,bluetooth unavailiable:%s";
			msg = String.format(msg, LsBleManager.currentBluetoothState);
			printLogMessage(getGeneralLogInfo(macAddress, msg, LogLevel.Reconnect_Message, null, false));
			this.completeMessageProcess();
		} else {
			// A stop request ends the process instead of reconnecting. REQUEST keeps
			// onDisconnected from calling notifyDisconnect.
			if (isDisconnectRequested()) {
				this.onDisconnected(DisconnectStatus.REQUEST);
				disconnectGatt();
				this.completeMessageProcess();
			} else {
				if (reconnectCount >= 2) {
					String msg = "no permission to reconnect message worker >>%s";
					msg = String.format(msg, reconnectCount);
					printLogMessage(getGeneralLogInfo(macAddress, msg, LogLevel.Reconnect_Message, null, true));
					this.completeMessageProcess();
				} else {
					this.prepareReconnect();
					this.reconnectCount++;
					String msg = "reconnect message worker[%s]; count=%s";
					msg = String.format(msg, macAddress, reconnectCount);
					printLogMessage(getGeneralLogInfo(macAddress, msg, LogLevel.Reconnect_Message, null, true));
					// A fresh step queue is built from deviceInfo for each attempt and passed to
					// the connect call.
					Queue upgradeQueue = StepQueueFactory.createQueue(deviceInfo);
					// Reconnects the same way the last connection was made. connectByDevice is
					// true only after connect(BluetoothDevice...). connectByAddress and
					// onDisconnected clear it. The address path always uses SYNCING rather than
					// the current operatingStatus.
					if (connectByDevice) {
						this.connect(bluetoothDevice, upgradeQueue, autoConnect, operatingStatus);
					} else {
						this.connectByAddress(macAddress, upgradeQueue, OperatingStatus.SYNCING);
					}
				}
			}
		}
	}

	// Refuses, with only a log line, unless operatingStatus is FREE, so a second connect during an
	// active one is dropped; the device is kept for reconnects that go back through this method.
	@Override
	public void connect(BluetoothDevice bluetoothDevice, Queue upgradeQueue, boolean autoConnect, OperatingStatus operatingStatus) {
		if (OperatingStatus.FREE != this.operatingStatus) {
			String remark = "failed to send connect device request,status error=%s";
			remark = String.format(remark, this.operatingStatus);
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), remark, LogLevel.Warning_Message, null, false));
			return;
		}
		if (bluetoothDevice == null || bluetoothDevice.getAddress() == null || upgradeQueue == null) {
			String strLog = "failed to send connect device request with BluetoothDevice=%s";
			strLog = String.format(strLog, bluetoothDevice);
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), strLog, LogLevel.Warning_Message, null, false));
			return;
		}
		this.gattServiceType = GattServiceType.CALL_SERVICE;
		this.autoConnect = autoConnect;
		this.currentRequest = null;
		this.requestSent = false;
		this.bluetoothDevice = bluetoothDevice;
        // If this throws, autoConnect and bluetoothDevice are already overwritten but
        // connectByDevice and characteristicEnabled still hold their old values.
        this.resolvedProtocolType = ProtocolType.valueOf(this.deviceInfo.getProtocolType());
		this.connectByDevice = true;
		this.characteristicEnabled = false;
		super.connectDevice(bluetoothDevice.getAddress(), upgradeQueue, this.connectCallback, operatingStatus);
	}

	// Same checks as connect, but the address must pass checkBluetoothAddress, which accepts only
	// upper-case colon-separated hex such as 00:11:22:AA:BB:CC; autoConnect and the stored device
	// are left as they were.
	@Override
	public void connectByAddress(String deviceAddress, Queue upgradeQueue, OperatingStatus operatingStatus) {
		if (OperatingStatus.FREE != this.operatingStatus) {
			String remark = "failed to send connect device request,status error=%s";
			remark = String.format(remark, this.operatingStatus);
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), remark, LogLevel.Warning_Message, null, false));
			return;
		}
		if (BluetoothAdapter.checkBluetoothAddress(deviceAddress) == false || upgradeQueue == null) {
			String strLog = "failed to send connect device request with address=%s";
			strLog = String.format(strLog, deviceAddress);
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), strLog, LogLevel.Warning_Message, null, false));
			return;
		}
		this.gattServiceType = GattServiceType.CALL_SERVICE;
		this.currentRequest = null;
		this.requestSent = false;
		this.connectByDevice = false;
		this.characteristicEnabled = false;
        this.resolvedProtocolType = ProtocolType.valueOf(this.deviceInfo.getProtocolType());
		super.connectDevice(deviceAddress, upgradeQueue, this.connectCallback, operatingStatus);
	}

	@Override
	public String getDeviceAddress() {
		return this.macAddress;
	}

	@Override
	public int getReconnectCount() {
		return this.reconnectCount;
	}

	@Override
	public DeviceConnectState getConnectState() {
		return this.connectState;
	}

	@Override
	public void setEventListener(DeviceEventListener listener) {
		this.eventListener = listener;
	}

	// A null message or push type is dropped with no failure callback; when not connected, the
	// push center gets NOT_CONNECTED for that push type.
	@Override
	public void handlePushMessage(BasePushMessage pushMessage) {
		if (pushMessage == null || pushMessage.getPushType() == null)
			return;
		String strLog = "on push command notify with obj >>%s";
		strLog = String.format(strLog, pushMessage.toString());
		this.printLogMessage(getPrintLogInfo(strLog, 3));
		if (DeviceConnectState.CONNECTED_SUCCESS == this.connectState) {
			this.handlePushCommand(pushMessage);
		} else {
			this.getPushCenter().onPushFailure(macAddress, pushMessage.getPushType(), DeviceUserInfoManager.NOT_CONNECTED);
		}
	}

	/**
	 * 发送数据包到设备
	 * 
	 * @param data
	 * @param enableWriteResponse
	 */
	@SuppressLint("InlinedApi")
	void sendPacket(byte[] data, boolean enableWriteResponse,PacketProfile profile,GattStatus responseStatus) {
		// Holds the same monitor as handlePushCommand, which already holds it when calling here;
		// Java monitors are reentrant, so this does not block. The write always uses the ANCS
		// service and the default write type.
		synchronized (this) {
			UUID serviceUUID = BleUuids.PEDOMETER_ANCS_SERVICE_UUID;
			UUID characteristicUUID = BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
			int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			this.writeCharacteristic(data, serviceUUID, characteristicUUID, writeType,profile,responseStatus);
			executeNextCommand();
		}
	}

	/**
	 * 手机来电，未接电话消息推送
	 * @param callNumber
	 * @param phoneState
	 */
	private void sendCallMessage(String callNumber, PhoneState phoneState){
		// Uses the same characteristic, profile and response status for every packet it writes.
		UUID serviceUUID = BleUuids.PEDOMETER_ANCS_SERVICE_UUID;
		UUID characteristicUUID = BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
		int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		PacketProfile profile=PacketProfile.PUSH_CALL_MESSAGE;
		GattStatus responseStatus=GattStatus.RESPONSE_CALL_MESSAGE;
		// A ringing state sends the packets built from the number, each hex string turned into
		// bytes and written in list order; every other phone state sends the one fixed packet
		// below.
		if(phoneState==PhoneState.RINGING){
			List<String> cmds=A5ProtocolWorker.buildCallMessagePackets(callNumber);
			// A null packet list returns before executeNextCommand, so nothing is written for this
			// push.
			if(cmds==null){
				Logger.log(this, "Warning,failed to send telephony call message to device..reason call message"+cmds, 1);
				return;
			}
			for(String cmd:cmds){
				byte[] data=HexUtils.hexToBytes(cmd.toCharArray());
				this.writeCharacteristic(data, serviceUUID, characteristicUUID, writeType,profile,responseStatus);
			}
		}else{
			byte[] data=new byte[]{0x01,0x04,0x01,0x02,0x00,0x03};
			this.writeCharacteristic(data, serviceUUID, characteristicUUID, writeType, profile, responseStatus);
		}
		// Called once, after all packets of this push have been passed to writeCharacteristic.
		executeNextCommand();
	}
	
	/**
	 * 写数据到设备
	 * 
	 * @param pushMessage
	 */
	private void handlePushCommand(BasePushMessage pushMessage) {
		// Reached only from handlePushMessage while connected. A supported push type other than
		// ANCS or call is accepted but nothing is sent, and a push blocked by
		// characteristicEnabled is only logged; neither reports a failure to the push center.
		synchronized (this) {
			PacketProfile pProfile = pushMessage.getPushType();
			// Support is checked against the protocolType field, the current gattServiceType and the
			// push type. Unsupported pushes get result 8.
			if (ProtocolResolver.isPushSupported(protocolType,gattServiceType, pProfile)) {
				if (PacketProfile.PUSH_ANCS_MESSAGE == pProfile) {
					if (!characteristicEnabled) {
						String strLog = "no permission to send ancs message to device,characteristic no enable...";
						printLogMessage(getGeneralLogInfo(macAddress, strLog, LogLevel.Warning_Message, null, true));
					} else {
						this.sendPacket(pushMessage.getPushData(), true,pProfile,GattStatus.RESPONSE_CALL_MESSAGE);
					}
				} else if (PacketProfile.PUSH_CALL_MESSAGE == pProfile) {
					if (!characteristicEnabled) {
						String strLog = "no permission to send call message to device,characteristic no enable...";
						printLogMessage(getGeneralLogInfo(macAddress, strLog, LogLevel.Warning_Message, null, true));
					} else {
						// Call pushes must carry a phone state message; a null here throws
						// NullPointerException.
						PhoneStateMessage phoneStateMessage=pushMessage.getPhoneStateMessage();
						this.sendCallMessage(phoneStateMessage.getCallNumber(), phoneStateMessage.getPhoneState());
					}
				}
			} else {
				String remark = "no permission to write push command to device with protocol =";
				remark = remark + this.protocolType;
				printLogMessage(getPrintLogInfo(remark, 1));
				getPushCenter().onPushFailure(macAddress, pProfile, 8);
			}
		}
	}

	// These three GATT timeouts do nothing in this class.
	@Override
	protected void onEnableCharacteristicTimeout(GattMessage msg) {

	}

	@Override
	protected void onReadCharacterTimeout(GattMessage msg) {

	}

	@Override
	protected void onWriteTimeout(GattMessage msg) {

	}

	// Reconnecting is stopped before the session is cleared, and the listener always gets a false
	// result; with no listener, the result is only logged.
	private void completeMessageProcess() {
		stopReconnect();
		clearSession();
		if (this.eventListener == null) {
			String remark = "failed to callback message process result...";
			printLogMessage(getGeneralLogInfo(macAddress, remark, LogLevel.Warning_Message, null, true));
		} else {
			eventListener.onCallMessageResult(this, false);
		}
	}

	/**
	 * 执行下个步骤
	 * 
	 * @param nextStep
	 */
	void executeNextStep(OperationState nextStep) {
		// A null step is logged and ignored, with no state change.
		if (nextStep == null) {
			String remark = "failed to execute next step,is null..";
			printLogMessage(getGeneralLogInfo(null, remark, LogLevel.Warning_Message, null, true));
			return;
		}
		switch (nextStep) {
		case READ_DEVICE_INFO:
			readCharacteristics(getDeviceInfoCharacteristics());
			break;
		case WAITING_TO_RECEIVE_DATA:
			Logger.log(this, "waiting to receive the measure data ...",2);
			break;
		// Request state and characteristicEnabled are reset before asking for indication.
		// gattServiceType becomes ALL, and the call-service characteristic is looked up among the
		// discovered ones.
		case SET_INDICATE_FOR_CHARACTERISTICS: { // 启用特征服务
			this.currentRequest = null;
			this.characteristicEnabled = false;
			this.requestSent = false;
			this.gattServiceType = GattServiceType.ALL;
			List<BluetoothGattCharacteristic> characteristics = gattProfile.getCharacteristics();
			// The characteristic is taken from gattProfile, so this step needs service discovery
			// to have filled it.
			BluetoothGattCharacteristic characteristic = UuidUtils.findCharacteristic(characteristics, GattServiceType.CALL_SERVICE);
			this.enableCharacteristics(null, characteristic);
			break;
		}
		// Any other step ends the connection with CANCEL. Only REQUEST disconnects skip
		// notifyDisconnect, so this one is reported.
		default:
			String remark = "undefine next step:%s";
			remark = String.format(remark, nextStep());
			printLogMessage(getGeneralLogInfo(macAddress, remark, LogLevel.Warning_Message, null, true));
			onDisconnected(DisconnectStatus.CANCEL);
			break;
		}
	}

	/**
	 * 设备连接状态处理
	 * 
	 * @param newState
	 */
	void onConnectStateChanged(DeviceConnectState newState) {
		// The new state is stored before anything is reported. On failure or disconnect the
		// listener first gets caller-service UNAVAILABLE, even when the early return below then
		// skips the connection-state callback.
		this.updateConnectState(newState);
		//当连接失败或断开的时候：如果是同步状态并且当前步骤为设置特征通知或连接设备，直接返回，不作任何处理。
		if(DeviceConnectState.CONNECTED_FAILED==newState||DeviceConnectState.DISCONNECTED==newState){
			if (getEventListener() != null){
				getEventListener().onCallerServiceStateChanged(macAddress,CallerServiceState.UNAVAILABLE);
			}
			
			if(OperatingStatus.SYNCING == this.operatingStatus && (OperationState.SET_INDICATE_FOR_CHARACTERISTICS==this.operationState || OperationState.CONNECT_DEVICE == this.operationState) ){
				return;
			}
		}
		// For example, DISCONNECTED while SYNCING in step CONNECT_DEVICE returns above, so only
		// UNAVAILABLE is sent; the same state while FREE also reaches onConnectStateChanged. Other
		// states are stored but not reported.
		if (DeviceConnectState.CONNECTED_SUCCESS == newState || DeviceConnectState.DISCONNECTED == newState || DeviceConnectState.CONNECTED_FAILED == newState) {
			if (getEventListener() != null)
				getEventListener().onConnectStateChanged(getDeviceKey(), newState, this);
		}
	}

	/**
	 * 断开连接回调
	 */
	@SuppressLint("NewApi")
	void onDisconnected(DisconnectStatus disconnectStatus) {
        // Clears connectByDevice and the retry count, so the next reconnect starts from zero and
        // uses the address path.
        super.cancelTimeout();
		this.connectByDevice = false;
		this.reconnectCount = 0;
		// With no listener, characteristicEnabled is left true here, and no UNAVAILABLE is sent.
		if(this.characteristicEnabled && getEventListener() != null){
			this.characteristicEnabled = false;
			getEventListener().onCallerServiceStateChanged(macAddress,CallerServiceState.UNAVAILABLE);
		}
		// Disconnects the caller asked for, from release and from a stop during reconnect, are not
		// reported through notifyDisconnect.
		if (DisconnectStatus.REQUEST != disconnectStatus) {
			this.notifyDisconnect(disconnectStatus);
		}
	}

	// No upgrade status is kept, so callers always get null.
	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}
}
