/*
 * Runs one BLE device session as a queue of operation states. connectByAddress resets the
 * per-session fields and passes a step queue to connectDevice. performOperation carries out each
 * state, mostly by writing that step's command bytes to the command characteristic.
 * runNextOperation, onCharacteristicStatus and storeRandomNumber advance the queue as writes
 * finish, notifications are enabled and the device's random number arrives; the
 * randomNumberReceived and characteristicsEnabled flags gate the move past notification setup.
 * Handler messages deliver start-measuring results and incoming characteristic data, and connect
 * timeouts release the link and schedule reconnects, which are capped at three before the sync is
 * reported as restarted.
 */
package com.calrovia.ble.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.OnStartMeasuringListener;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.connect.session.StepCommand;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.frame.DeviceDataParser;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;

import java.util.Queue;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class DeviceConnection extends BaseDeviceConnection {
	// Attempts made since the last finishWithStatus; reconnect stops trying once it reaches 3.
	private int reconnectCount;
	// Set by storeRandomNumber and cleared by resetSessionState; together with
	// characteristicsEnabled it decides when the flow moves past notification setup.
	private boolean randomNumberReceived;
	// Used once: handleMessage clears it after delivering a single result.
	private OnStartMeasuringListener startMeasuringListener;

	/** 连接事件监听 */
	private ConnectCallback connectCallback = new ConnectedSessionCallback(this);
	/** 蓝牙操作结构监听 */
	private final DataListener dataListener = new DeviceDataListener(this);

	// Rebuilt in resetSessionState for every session, so it stays null until a connectByAddress
	// call gets past its checks.
	private DeviceDataParser deviceDataParser;
	/** The command of the current write step. */
	private StepCommand stepCommand;
	private byte[] pendingData;
	// True from setStartMeasuringListener until a result is delivered; on A3_3 it decides whether
	// the start-measure write happens.
	private boolean measuringPending;
	/** 设备下发的随机数 */
	private byte[] randomNumber;
	// Package-visible; picks the branches in onCharacteristicStatus and the start-measure case of
	// performOperation.
	ProtocolType protocolType;
	// Reset to 0 for each session; a nonzero value overwrites byte 2 of the user-info command
	// during pairing.
	private int pairingCode;

	// Service under which commands and push messages are written; runNextOperation logs
	// substring(4, 8) of its string form, e.g. "0000abcd-..." gives "abcd", so it must be set
	// before pairing steps run.
	UUID serviceUuid;

	// Session fields such as randomNumber and the parser are not built here but in
	// connectByAddress through resetSessionState.
	public DeviceConnection(String mac, LsDeviceInfo deviceInfo, Context context) {
		super(mac);
		super.init(mac, deviceInfo, context);
		reconnectCount = 0;
		pendingData = null;
		this.stepCommand = null;
		measuringPending = false;
	}

	/** 建立连接之前，重置数据 */
	private void resetSessionState() {
		// A fresh 4-byte randomNumber is filled in place by storeRandomNumber, and a new parser
		// bound to dataListener keeps data from an earlier session out of this one.
		this.characteristicsEnabled = false;
		this.randomNumber = new byte[4];
		this.pairingCode = 0;
		this.randomNumberReceived = false;
		this.deviceDataParser = new DeviceDataParser(this.deviceInfo, this.dataListener);
	}

	/** 发送用户信息 */
	private void sendUserInfo() {
		// Only tells the listener which user info applies; it writes nothing itself. Type "04"
		// reports pedometer info from the SYNCING set, "01" and "02" report weight info and the
		// vibration-voice setting, and other types report nothing.
		DeviceEventListener callback = this.getEventListener();
		if (callback != null) {
			String deviceType = deviceInfo.getDeviceType();
			if (deviceType.equals("04")) {
				PedometerUserInfo pedometerUserInfo = DeviceUserInfoManager.getInstance().getPedometerUserInfo(deviceInfo, OperatingStatus.SYNCING);
				if (pedometerUserInfo != null) {
					callback.onDeviceUserInfoUpdated(deviceInfo, pedometerUserInfo.getDeviceId(), ProductUserInfoType.PEDOMETER_USER_INFO);
				}

			} else if (deviceType.equals("02") || deviceType.equals("01")) {
				WeightUserInfo weightUserInfo = DeviceUserInfoManager.getInstance().getWeightUserInfo(deviceInfo.getMacAddress());
				if (weightUserInfo != null) {
					callback.onDeviceUserInfoUpdated(deviceInfo, weightUserInfo.getDeviceId(), ProductUserInfoType.WEIGHT_USER_INFO);
				}
				if (DeviceUserInfoManager.getInstance().getVibrationVoiceSetting(deviceInfo.getMacAddress()) != null) {
					// Without weight user info, the vibration-voice report falls back to the
					// device's own id.
					callback.onDeviceUserInfoUpdated(deviceInfo, weightUserInfo != null ? weightUserInfo.getDeviceId() : deviceInfo.getDeviceId(), ProductUserInfoType.VIBRATION_VOICE);
				}
			}
		}
	}

	// Each branch first does the follow-up for the state just finished, then either performs the
	// next step or only records it so that a later event performs it.
	final void runNextOperation() {
		if (operationState == OperationState.WRITE_XOR_RESULTS) {
			OperationState nextOperation = this.nextStep();
			// For A3 pairing the bind step is only stored, because performOperation has no case
			// for it and would cancel the session through its default branch.
			if (nextOperation == OperationState.WRITE_BIND_USER_NUMBER) {
				Logger.log(this, "Pro(A3)-Pair,service uuid-" + this.serviceUuid.toString().substring(4, 8), 3);
				this.operationState = nextOperation;
			} else {
				Logger.log(this, "Pro(A2)-Pair,service uuid-" + this.serviceUuid.toString().substring(4, 8), 3);
				this.performOperation(nextOperation);
			}
		} else if (this.operationState == OperationState.WRITE_USER_INFO) {
			// Tells the listener about the user info that was just written.
			this.sendUserInfo();
			this.performOperation(this.nextStep());
		} else if (this.operationState == OperationState.WRITE_VIBRATION_VOICE) {
			this.sendUserInfo();
			this.performOperation(this.nextStep());
		} else if (this.operationState == OperationState.WRITE_ALARM_CLOCK) {
			PedometerAlarmClock pedometerAlarmClock = DeviceUserInfoManager.getInstance().getPedometerAlarmClock(this.deviceInfo, OperatingStatus.SYNCING);
			DeviceEventListener callback = this.getEventListener();
			if (callback != null && pedometerAlarmClock != null) {
				callback.onDeviceUserInfoUpdated(this.deviceInfo, pedometerAlarmClock.getDeviceId(), ProductUserInfoType.PEDOMETER_ALARM_CLOCK);
			}
			this.performOperation(this.nextStep());
		} else if (this.operationState == OperationState.WRITE_UTC_TIME) {
			// For the blood-pressure command-start protocol the next step is only stored; a later
			// event has to perform it.
			if (this.deviceInfo.getProtocolType().equals(ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.toString())) {
				this.operationState = this.nextStep();
			} else {
				this.performOperation(this.nextStep());
			}
		} else if (this.operationState == OperationState.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
			// arg1 = 1 with true makes handleMessage report a successful start to
			// startMeasuringListener on the handler thread.
			Message msg = this.handler.obtainMessage();
			msg.arg1 = 1;
			msg.obj = Boolean.valueOf(true);
			this.handler.sendMessage(msg);
			this.performOperation(this.nextStep());
		} else if (this.operationState == OperationState.WRITE_DISCONNECT) {
			// After the disconnect command the next state is only recorded; nothing more is
			// written.
			this.operationState = this.nextStep();
		} else {
			this.performOperation(this.nextStep());
		}
	}

	/** The next step, with the command its write sends. */
	@Override
	public OperationState nextStep() {
		// pendingCommand is read right after the superclass advances, so stepCommand belongs to
		// the returned state, and the write cases in performOperation call stepCommand.toBytes().
		OperationState state = super.nextStep();
		this.stepCommand = pendingCommand;
		return state;
	}

	// Write cases send bytes and return to wait for the next event. States with nothing to do
	// recurse through nextStep, so a run of skipped states is handled in one call chain, and
	// unknown states cancel the session.
	void performOperation(OperationState state) {
		switch (state) {
		case READ_DEVICE_INFO:
			// The device-info read happens only when the superclass reports it is needed;
			// otherwise the flow goes straight to the next step.
			if (super.needsDeviceInfo()) {
				super.readCharacteristics(BleUuids.READ_DEVICE_INFO_CHARACTERISTIC);
			} else {
				performOperation(this.nextStep());
			}
			break;
		case SET_NOTIFY_FOR_CHARACTERISTICS:
			// Cleared so that the gates in onCharacteristicStatus and storeRandomNumber wait for
			// this round of enabling.
			this.characteristicsEnabled = false;
			super.enableCharacteristics(null, gattProfile.getCharacteristics());
			break;
		case OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE:
			this.characteristicsEnabled = false;
			super.enableCharacteristics(null, gattProfile.getCharacteristics());
			break;
		case RECEIVE_RANDOM_NUMBER:
			// The random number arrives through storeRandomNumber rather than through a step, so
			// this state passes straight on.
			performOperation(this.nextStep());
			break;
		case WRITE_XOR_RESULTS:
			// Without a password or random number there is nothing to answer the pairing challenge
			// with, so the session ends with CANCEL.
			if (deviceInfo.getPassword() == null || randomNumber == null) {
				finishWithStatus(DisconnectStatus.CANCEL);
			} else {
				// The reply is built from the password and the four bytes copied in by
				// storeRandomNumber.
				byte[] arrayBytes = DeviceCommandEncoder.getXorResultCommand(deviceInfo.getPassword(), randomNumber);
				this.sendData(arrayBytes);
			}
			break;
		case WRITE_USER_INFO:
			byte[] userArrayBytes = this.stepCommand.toBytes();
			// Example: pairing with pairingCode 21 and an 8-byte command sets index 2 to 21. The
			// byte cast keeps only the low 8 bits, so 300 becomes 44.
			if (OperatingStatus.PAIRING == this.operatingStatus && userArrayBytes != null && userArrayBytes.length > 3 && pairingCode != 0) {
				userArrayBytes[2] = (byte) pairingCode;
			}
			this.sendData(userArrayBytes);
			break;
		case WRITE_ALARM_CLOCK:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_UTC_TIME:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_DISCONNECT:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_VIBRATION_VOICE:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_CURRENT_STATE_FOR_PEDOMETER_A2:
			// A2
			byte[] utcTimeData = this.stepCommand.toBytes();
			this.sendData(utcTimeData);
			break;
		case WRITE_START_MEASURE_COMMAND_TO_DEVICE:
			// Only A3_3 with a pending listener writes the one-byte command 88; in every other
			// case this step is skipped.
			if (ProtocolType.A3_3 == this.protocolType && measuringPending) {
				this.sendData(new byte[] { 88 });
			} else {
				this.performOperation(this.nextStep());
			}
			break;
		case WRITE_USER_MESSAGE_TO_PEDOMETER:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_CURRENT_STATE_TO_PEDOMETER:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_TARGET_STATE_TO_PEDOMETER:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_UNIT_CONVERSION_TO_PEDOMETER:
			this.sendData(this.stepCommand.toBytes());
			break;
		case WRITE_PEDOMETER_USER_INFO_DONE:
			this.sendUserInfo();
			performOperation(this.nextStep());
			break;
		case WRITE_BROADCAST_ID_ON_SYNC:
			// With a null or empty broadcast ID, midBytes stays null and sendData is called with
			// null.
			byte[] midBytes = null;
			if (this.deviceInfo.getBroadcastID() != null && this.deviceInfo.getBroadcastID().length() > 0)
				midBytes = DeviceCommandEncoder.getBroadcastIdCommand(this.deviceInfo.getBroadcastID());
			this.sendData(midBytes);
			break;
		case PROCESSING_UPLOADED_RESULTS:
			// Both state and status return to FREE, which connectByAddress requires before it
			// starts a new connection.
			Logger.log(this, "Done,data upload finish...", 1);
			this.operationState = OperationState.FREE;
			this.operatingStatus = OperatingStatus.FREE;
			break;
		case WAITING_TO_RECEIVE_DATA:
			// Nothing is written here; the session waits until data reaches the parser through
			// handleMessage.
			Logger.log(this, "waiting to receive the measure data ...", 2);
			break;
		default:
			// Any state without a case here, such as WRITE_BIND_USER_NUMBER, ends the session with
			// CANCEL.
			finishWithStatus(DisconnectStatus.CANCEL);
			break;
		}
	}

	void onCharacteristicStatus(CharacteristicStatus characteristicStatus) {
		// For the command-start protocol the queue is advanced once here, and a start-measure step
		// is only stored so it waits for a start.
		if (this.protocolType == ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL) {
			OperationState nextOperation = this.nextStep();
			if (nextOperation == OperationState.WRITE_START_MEASURE_COMMAND_TO_DEVICE) {
				Logger.log(this, "waiting for start to measuring,service uuid-" + UuidUtils.formatUuid(serviceUuid), 3);
				this.operationState = nextOperation;
			}
		}

		// Kitchen and generic fat protocols only record the next state. While syncing, the flow
		// continues only once both the random number and notifications are ready, and clearing the
		// flag first stops a repeat call from running the step twice.
		if (protocolType == ProtocolType.KITCHEN_PROTOCOL || protocolType == ProtocolType.GENERIC_FAT) {
			operationState = this.nextStep();
		} else if (this.operatingStatus == OperatingStatus.SYNCING && this.randomNumberReceived && this.characteristicsEnabled) {
			this.characteristicsEnabled = false;
			this.performOperation(this.nextStep());
		}
	}

	void storeRandomNumber(byte[] data) {
		// Copies bytes 1 to 4, skipping byte 0, so data needs at least 5 bytes and randomNumber
		// must already be allocated. Whichever of this and onCharacteristicStatus comes second
		// moves the flow on, since each checks both flags.
		randomNumber[0] = data[1];
		randomNumber[1] = data[2];
		randomNumber[2] = data[3];
		randomNumber[3] = data[4];
		this.randomNumberReceived = true;
		if (OperatingStatus.SYNCING == this.operatingStatus && this.operationState == OperationState.SET_NOTIFY_FOR_CHARACTERISTICS
				&& this.randomNumberReceived && this.characteristicsEnabled) {
			this.performOperation(this.nextStep());
		}
	}

	/** 通知连接状态 */
	void notifyConnectState(DeviceConnectState connectStatus) {
		// The state is always recorded. A failure or disconnect during sync while connecting or
		// setting notifications is not reported, and reports use the broadcast ID in place of the
		// MAC when one is set.
		updateConnectState(connectStatus);
		if ((DeviceConnectState.CONNECTED_FAILED == connectStatus || DeviceConnectState.DISCONNECTED == connectStatus)
				&& OperatingStatus.SYNCING == this.operatingStatus
				&& (this.operationState == OperationState.SET_NOTIFY_FOR_CHARACTERISTICS || this.operationState == OperationState.CONNECT_DEVICE)) {
			return;
		}
		if (DeviceConnectState.CONNECTED_SUCCESS == connectStatus || DeviceConnectState.DISCONNECTED == connectStatus || DeviceConnectState.CONNECTED_FAILED == connectStatus) {
			if (getEventListener() != null) {
				String deviceAddress = getDeviceAddress();
				if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getBroadcastID())) {
					deviceAddress = deviceInfo.getBroadcastID();
				}
				getEventListener().onConnectStateChanged(deviceAddress, connectStatus, this);
			}
		}
	}

	// The write to the command characteristic with default write type and the executeNextCommand
	// call sit under this object's lock, so two sendData calls cannot interleave.
	@SuppressLint("InlinedApi")
	private void sendData(final byte[] arrayBytes) {
		synchronized (this) {
			writeCharacteristic(arrayBytes, this.serviceUuid, BleUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, PacketProfile.UNKNOWN,
					GattStatus.UNKNOWN);
			executeNextCommand();
		}
	}

	/** 停止操作计时并上报断开状态 */
	@SuppressLint("NewApi")
	void finishWithStatus(DisconnectStatus disconnectStatus) {
		// Stops the timer and restores the reconnect budget. REQUEST means the stop was asked for,
		// so no disconnect notification is sent.
		super.cancelTimeout();
		this.reconnectCount = 0;
		if (DisconnectStatus.REQUEST != disconnectStatus) {
			this.notifyDisconnect(disconnectStatus);
		}
	}

	@Override
	public void disconnect() {
		// The timeout is cancelled first so it cannot trigger a reconnect while the session is
		// being cleared and closed.
		this.cancelTimeout();
		this.clearSession();
		this.closeConnection();
		this.finishWithStatus(DisconnectStatus.REQUEST);
	}

	@Override
	public String getDeviceAddress() {
		return macAddress;
	}

	/** 重连设备 */
	@Override
	protected void reconnect() {
		// With Bluetooth off, no attempt is made and the count is unchanged.
		if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to reconnect device,bluetooth status error..", LogLevel.Reconnect_Message, null, false));
			return;
		}

		// Example: once the count reaches 3, the session is finished and cleared and the listener
		// is told through onDataSyncRestarted.
		if (this.reconnectCount >= 3) {
			String outputLogs = "no permission to reconnect=" + macAddress + "; count=" + this.reconnectCount;
			printLogMessage(getGeneralLogInfo(macAddress, outputLogs, LogLevel.Reconnect_Message, null, true));
			this.finishWithStatus(DisconnectStatus.REQUEST);
			this.clearSession();
			if (getEventListener() != null) {
				getEventListener().onDataSyncRestarted(this.deviceInfo, this);
			}
			return;
		}
		super.prepareReconnect();
		// connectByAddress rejects any status other than FREE. The fresh queue from
		// StepQueueFactory restarts the full step sequence in SYNCING.
		this.operatingStatus = OperatingStatus.FREE;
		++this.reconnectCount;
		String message = "reconnect device with count=" + this.reconnectCount;
		printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Reconnect_Message, null, true));
		Queue<OperationState> operationQueue = StepQueueFactory.createQueue(this.deviceInfo);
		connectByAddress(this.macAddress, operationQueue, OperatingStatus.SYNCING);
	}

	/** 断开连接 */
	@Override
	protected void onConnectTimeout() {
		// With Bluetooth off, the timeout is ignored.
		if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
			printLogMessage(getGeneralLogInfo(macAddress, "unhandle connection request,bluetooth status error..", LogLevel.Reconnect_Message, null, false));
			return;
		}
		// A link that is already connected is kept.
		if (DeviceConnectState.CONNECTED_SUCCESS == this.connectState) {
			String outputLogs = "no permission to cancel device connection,state=" + this.connectState;
			printLogMessage(getGeneralLogInfo(macAddress, outputLogs, LogLevel.Warning_Message, null, true));
			return;
		}
		super.release();
		super.cancelTimeout();
		// FREE lets the reconnect's connectByAddress get past its status check.
		this.operatingStatus = OperatingStatus.FREE;
		// reconnectRunnable runs 5 seconds after the release.
		this.handler.postDelayed(this.reconnectRunnable, 5000L);
	}

	public void setStartMeasuringListener(OnStartMeasuringListener startMeasuringListener) {
		// Any earlier listener is replaced without being told, and measuringPending makes the A3_3
		// start write happen.
		this.startMeasuringListener = null;
		this.measuringPending = true;
		this.startMeasuringListener = startMeasuringListener;
	}

	/** ==========================================================实现接口================================================================ */

	/** 发现服务 */
	@Override
	protected void onEnableCharacteristicTimeout(GattMessage message) {

	}

	/** 已经读取特征 */
	@Override
	protected void onReadCharacterTimeout(GattMessage message) {

	}

	/** 连接状态 */
	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	/** 重连次数 */
	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

	/** 处理消息 */
	@Override
	protected void handleMessage(Message msg) {
		// arg1 1 hands a Boolean start result to the listener once, and drops it if there is no
		// listener; arg1 2 passes a HandlerMessage's bytes to the parser. Other values and a null
		// obj are ignored.
		if (msg != null && msg.obj != null) {
			if (1 == msg.arg1) {
				boolean startSuccess = (Boolean) msg.obj;
				if (startMeasuringListener != null) {
					this.measuringPending = false;
					startMeasuringListener.onStartMeasuringResults(macAddress, startSuccess);
					startMeasuringListener = null;
				}
			} else if (2 == msg.arg1) {
				HandlerMessage handlerMessage = (HandlerMessage) msg.obj;
				byte[] data = (byte[]) handlerMessage.getData();
				UUID characterName = handlerMessage.getCharacteristicName();
				// deviceDataParser is created in resetSessionState(), so connect() must have run
				// first.
				this.deviceDataParser.parseDeviceData(data, characterName);
			}
		}
	}

	/** 特征写入状态 */
	@Override
	protected void onWriteTimeout(GattMessage message) {

	}

	/** 设置回调 */
	@Override
	public void setEventListener(DeviceEventListener callback) {
		this.eventListener = callback;
	}

	@Override
	public void connect(BluetoothDevice device, Queue operationQueue, boolean paired, OperatingStatus operatingStatus) {

	}

	@Override
	public void handlePushMessage(BasePushMessage message) {
		// Push settings go to the same service and command characteristic that sendData uses.
		writeSetting(message, this.serviceUuid, BleUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID);
	}

	
	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}

	/** 连接设备 */
	@Override
	public void connectByAddress(String deviceMac, Queue protocolQuene, OperatingStatus operatingStatus) {

		// reconnect and onConnectTimeout set FREE before calling, and any other status is only
		// logged.
		if (OperatingStatus.FREE != this.operatingStatus) {
			String outputLogs = "failed to send connect device request,status error=" + this.operatingStatus;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), outputLogs, LogLevel.Warning_Message, null, false));
			return;
		}
		boolean available = BluetoothAdapter.checkBluetoothAddress(deviceMac);
		// An invalid MAC or a null queue is rejected before any session state is reset.
		if (!available || (protocolQuene == null)) {
			String outputLogs = "failed to send connect device request with address=" + deviceMac;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), outputLogs, LogLevel.Warning_Message, null, false));
			return;
		}
		this.resetSessionState();
		BluetoothDevice bluetoothDevice = BluetoothConnectionManager.getInstance().getRemoteDevice(deviceMac);
		// Only devices that support binding are registered with the manager.
		if (bluetoothDevice != null && deviceInfo != null && deviceInfo.isSupportedBinding()) {
			BluetoothConnectionManager.getInstance().registerDevice(bluetoothDevice);
		}
		// connectCallback receives the connection events for this session.
		this.connectDevice(deviceMac, protocolQuene, connectCallback, operatingStatus);
	}

}
