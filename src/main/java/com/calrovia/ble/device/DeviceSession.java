/*
 * Drives one scale connection through a fixed login, then relays its measurements.
 * connectByAddress resets the login flags and starts the GATT link with a step queue, and
 * handleOperationState runs each step. handleMeasureData, fed by the frame parser, records the
 * device's requests and can move operationState on by itself when a request arrives after its step
 * was reached. Data frames are acknowledged on the write characteristic and posted to the
 * session's handler, whose handleMessage calls the event listener. disconnectStatus decides
 * whether closeConnection reports the drop.
 */
package com.calrovia.ble.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.frame.BaseFrameHandler;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.packet.PushPacketBuilder;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.worker.packet.GattStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Sync session for WeChat-framed scales (service FEE7, indicate FEC8, write FEC7). The device's
 * auth request (10001) is answered once indications are on, its init request (10003) after the
 * auth response; each data frame (10002) is acknowledged and handed to the event listener.
 */
public class DeviceSession extends BaseDeviceConnection {

	/**
	 * Command ids as read from characters 8–12 of a frame's hex in base 16: 10001 appears there as
	 * "2711", 10002 as "2712" and 10003 as "2713".
	 */
	private static final int CMD_AUTH = 10001;
	private static final int CMD_DATA = 10002;
	private static final int CMD_INIT = 10003;

	ProtocolType protocolType;
	/** Joins FEC8 indications into whole WeChat frames for WechatDataCallback. */
	BaseFrameHandler wechatDataParser;
	private final DataListener dataCallback = new WechatDataCallback(this);
	/** Indications on the WeChat service are enabled. */
	boolean indicateEnabled;
	/** The auth request arrived: its response goes out as soon as the flow reaches it. */
	boolean autoAuthResponse;
	/** The init request arrived: its response goes out as soon as the flow reaches it. */
	boolean autoInitResponse;
	/**
	 * The four hex characters of the request frame's sequence field, echoed in the matching
	 * response and cleared by resetFlags.
	 */
	private String authSequence;
	private String initSequence;
	/**
	 * The reason for the coming close. Null means none was set since the last connect;
	 * closeConnection reports only values other than null and REQUEST.
	 */
	private DisconnectStatus disconnectStatus;
	private final ConnectCallback connectCallback = new WechatConnectionCallback(this);

	public DeviceSession(String deviceMac, LsDeviceInfo deviceInfo, Context context) {
		super(deviceMac);
		super.init(deviceMac, deviceInfo, context);
		this.reconnectCount = 0;
	}

	@Override
	public void connect(BluetoothDevice device, Queue<OperationState> queue, boolean callServiceEnabled,
			OperatingStatus status) {
		if (device == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to connect device,is null", LogLevel.Warning_Message, null, false));
			return;
		}
		connectByAddress(device.getAddress(), queue, status);
	}

	@Override
	public void connectByAddress(String address, Queue<OperationState> queue, OperatingStatus status) {
		// A session that is already busy (operatingStatus not FREE), a null queue or a badly
		// formed address is refused with only a log entry, and no state changes.
		if (OperatingStatus.FREE != operatingStatus || queue == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			String message = "failed to send connect device request,status=" + operatingStatus + "; address=" + address;
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Warning_Message, null, false));
			return;
		}
		// Each connection starts with cleared login state, no pending close reason and its own
		// A5ProtocolWorker feeding dataCallback.
		resetFlags();
		disconnectStatus = null;
		wechatDataParser = new A5ProtocolWorker(address, dataCallback);
		updateConnectState(DeviceConnectState.CONNECTING);
		super.connectDevice(address, queue, connectCallback, status);
	}

	@Override
	public void disconnect() {
		// Reconnects are stopped first and REQUEST is set, so the close that follows neither
		// retries nor reports the drop.
		super.stopReconnect();
		setDisconnectStatus(DisconnectStatus.REQUEST);
		super.disconnectGatt();
		closeConnection();
	}

	@Override
	protected void reconnect() {
		if (isDisconnectRequested() || !BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {
			printLogMessage(getGeneralLogInfo(macAddress, "no permission to reconnect device", LogLevel.Reconnect_Message, null, true));
			return;
		}
		// The count goes up before each attempt, and the step queue is rebuilt from deviceInfo,
		// connecting as SYNCING.
		prepareReconnect();
		reconnectCount++;
		printLogMessage(getGeneralLogInfo(macAddress, "reconnect device, count=" + reconnectCount, LogLevel.Reconnect_Message, null, true));
		connectByAddress(macAddress, StepQueueFactory.createQueue(deviceInfo), OperatingStatus.SYNCING);
	}

	/**
	 * Every push is answered at once with failure code 8 through the push centre; a null message
	 * is ignored.
	 */
	@Override
	public void handlePushMessage(BasePushMessage message) {
		// a scale session takes no settings
		if (message != null)
			getPushCenter().onPushFailure(macAddress, message.getPushType(), 8);
	}

	@Override
	protected void handleMessage(Message msg) {
		// arg1 1: a decoded measurement, handed to the listener off the GATT thread
		if (msg == null || msg.arg1 != 1 || !(msg.obj instanceof Object[]) || getEventListener() == null)
			return;
		Object[] result = (Object[]) msg.obj;
		// result[0] is the decoded content and result[1] its profile, as parseData packs them.
		getEventListener().onMeasureDataReceived(deviceInfo, (String) result[0], (PacketProfile) result[1]);
	}

	@Override
	protected void onReadCharacterTimeout(GattMessage message) {
		// A read that times out is treated like one that completed, so the flow goes on without
		// that value.
		handleNextStep();
	}

	@Override
	protected void onEnableCharacteristicTimeout(GattMessage message) {
		printLogMessage(getGeneralLogInfo(macAddress, "failed to enable characteristic,timeout", LogLevel.Warning_Message, null, true));
		// CANCEL, unlike REQUEST, makes closeConnection report the drop.
		setDisconnectStatus(DisconnectStatus.CANCEL);
		closeConnection();
	}

	@Override
	protected void onWriteTimeout(GattMessage message) {
		// A write that times out is not retried; the queue just moves on.
		executeNextCommand();
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}

	/** The next queued GATT operation; once the device-info reads are done, the next step. */
	void handleNextStep() {
		// In any state other than READ_DEVICE_INFO, an empty operation queue leaves the flow where
		// it is.
		if (getPendingMessage(false) != null) {
			executeNextCommand();
		} else if (operationState == OperationState.READ_DEVICE_INFO) {
			handleOperationState(nextStep());
		}
	}

	void handleOperationState(OperationState state) {
		if (state == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to handle step,is null", LogLevel.Warning_Message, null, true));
			return;
		}
		switch (state) {
		case READ_DEVICE_INFO:
			// If no device info is needed, or no read could be started, the step is skipped by
			// recursing into the next one.
			if (!needsDeviceInfo() || !readCharacteristics(null))
				handleOperationState(nextStep());
			break;
		case SET_INDICATE_FOR_CHARACTERISTICS:
			// The flag is cleared before enabling, and only FEC8 is enabled, taken from the
			// characteristics found on the GATT profile.
			indicateEnabled = false;
			List<String> names = new ArrayList<String>();
			names.add("FEC8");
			enableCharacteristics(names, gattProfile.getCharacteristics());
			break;
		case WRITE_AUTH_RESPONSE:
		case WRITE_AUTH_RESPONSE_FOR_WECHAT:
			// Both auth states send the same response, built from the sequence the auth request
			// carried.
			sendPacket(PushPacketBuilder.buildQueryPackets(authSequence), GattStatus.RESPONSE_WECHAT_AUTH);
			break;
		case WRITE_INIT_RESPONSE_FOR_WECHAT:
			// Before the init request arrives nothing is sent; handleMeasureData calls this step
			// again when that request comes in.
			if (autoInitResponse)
				sendPacket(PushPacketBuilder.buildTimePackets(initSequence), GattStatus.RESPONSE_WECHAT_INIT);
			break;
		case WAITING_TO_RECEIVE_DATA:
			Logger.log(this, "waiting to receive the measure data ...", 2);
			break;
		default:
			// Any other step closes the session with CANCEL, so the drop is reported.
			printLogMessage(getGeneralLogInfo(macAddress, "undefined step >> " + getCommandName(), LogLevel.Warning_Message, null, true));
			setDisconnectStatus(DisconnectStatus.CANCEL);
			closeConnection();
			break;
		}
	}

	/** A whole WeChat frame: fe01, length, command id, sequence, payload. */
	void handleMeasureData(String frame) {
		// The first 16 hex characters are the 8-byte header, with 2 bytes each for magic, length,
		// command id and sequence. For example, "fe01" + "0010" + "2711" + "0001" + payload gives
		// command 10001 and sequence "0001". Shorter frames are logged and dropped.
		if (frame.length() < 16) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to handle frame >> " + frame, LogLevel.Warning_Message, null, true));
			return;
		}
		int command = Integer.parseInt(frame.substring(8, 12), 16);
		String sequence = frame.substring(12, 16);
		String payload = frame.substring(16);
		if (CMD_AUTH == command) {
			authSequence = sequence;
			autoAuthResponse = true;
			// with indications already on, the response need not wait for the enable event
			if (indicateEnabled && operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS) {
				operationState = nextStep();
				handleOperationState(operationState);
			}
		} else if (CMD_INIT == command) {
			initSequence = sequence;
			autoInitResponse = true;
			// The init request is taken as the end of login: the state becomes CONNECTED_SUCCESS,
			// which also zeroes reconnectCount.
			updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
			if (operationState == OperationState.WRITE_INIT_RESPONSE_FOR_WECHAT)
				handleOperationState(operationState);
		} else if (CMD_DATA == command) {
			// A data frame that arrives in WRITE_INIT_RESPONSE_FOR_WECHAT moves the state on by
			// one step before the check below.
			if (operationState == OperationState.WRITE_INIT_RESPONSE_FOR_WECHAT)
				operationState = nextStep();
			// A data frame in any other step closes the session with CANCEL, so the drop is
			// reported.
			if (operationState != OperationState.WAITING_TO_RECEIVE_DATA) {
				printLogMessage(getGeneralLogInfo(macAddress, "no login packet were received,reject >> " + getCommandName(), LogLevel.Warning_Message, null, false));
				setDisconnectStatus(DisconnectStatus.CANCEL);
				closeConnection();
				return;
			}
			parseData(payload, sequence);
		}
	}

	/** Acknowledges a data frame and hands its decoded content on. */
	protected void parseData(String dataHex, String packetId) {
		// The payload hex is turned into bytes and decoded. A null result, or one shorter than two
		// characters, is logged and gets no acknowledgement.
		byte[] bytes = HexUtils.hexToBytes(dataHex);
		String content = bytes == null ? null : PushPacketBuilder.decodeBytesToHex(bytes);
		if (content == null || content.length() < 2) {
			Logger.log(this, "Error,failed to parse wechat data..." + dataHex, 1);
			return;
		}
		String profileCode = content.substring(0, 2);
		// The acknowledgement echoes the frame's sequence and the profile code, which is the first
		// two characters of the decoded content.
		sendPacket(PushPacketBuilder.buildFlagPackets(packetId, true, profileCode), GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		msg.obj = new Object[] { content, PushPacketBuilder.profileFromCode(profileCode) };
		// Posting with arg1 1 makes handleMessage deliver the result from the handler's looper
		// rather than from here.
		handler.sendMessage(msg);
	}

	/** Queues the hex packets on the WeChat write characteristic and starts the queue. */
	void sendPacket(List<String> packets, GattStatus responseType) {
		if (packets == null || packets.isEmpty())
			return;
		// Synchronized so the packets of one call are queued together, not interleaved with
		// another call's, before the queue starts.
		synchronized (this) {
			for (String packet : packets) {
				writeCharacteristic(HexUtils.hexToBytes(packet), BleUuids.PEDOMETER_SERVICE_UUID_WECHAT,
						BleUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, PacketProfile.PACKET_RESPONSE_COMMAND, responseType);
			}
			executeNextCommand();
		}
	}

	@Override
	public void updateConnectState(DeviceConnectState state) {
		super.updateConnectState(state);
		// a finished login counts the reconnects from zero again
		if (DeviceConnectState.CONNECTED_SUCCESS == state)
			reconnectCount = 0;
		if (getEventListener() == null)
			return;
		// Only these three final states reach the listener; CONNECTING and any other state are not
		// forwarded.
		if (DeviceConnectState.CONNECTED_SUCCESS == state || DeviceConnectState.DISCONNECTED == state
				|| DeviceConnectState.CONNECTED_FAILED == state) {
			getEventListener().onConnectStateChanged(getDeviceKey(), state, this);
		}
	}

	/** A Device Information read (model, serial, firmware) is kept on the device info. */
	void handleDeviceInfo(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		storeDeviceInfo(deviceInfo, characteristicUuid, data);
	}

	static void storeDeviceInfo(LsDeviceInfo device, UUID characteristicUuid, byte[] data) {
		if (device == null || characteristicUuid == null || data == null)
			return;
		String value = new String(data).trim();
		// Characters 4–8 of the UUID string are the 16-bit id:
		// "00002a24-0000-1000-8000-00805f9b34fb" gives "2A24". Any other id is ignored.
		String name = characteristicUuid.toString().substring(4, 8).toUpperCase();
		if ("2A24".equals(name)) {
			device.setModelNumber(value);
		} else if ("2A25".equals(name)) {
			device.setDeviceSn(value);
		} else if ("2A26".equals(name)) {
			device.setFirmwareVersion(value);
		}
	}

	/** Connect timeout: retried after 5 s within the limits, else the sync is restarted. */
	void handleConnectionFailed() {
		if (DeviceConnectState.CONNECTED_SUCCESS == connectState)
			return;
		closeGatt();
		// operatingStatus goes back to FREE so that the retry's connectByAddress is not refused.
		operatingStatus = OperatingStatus.FREE;
		if (isReconnectAllowed(3, 2)) {
			handler.postDelayed(reconnectRunnable, 5000L);
			return;
		}
		// Past the limits, the close is marked REQUEST so no drop is reported; the listener gets
		// onDataSyncRestarted instead.
		setDisconnectStatus(DisconnectStatus.REQUEST);
		closeConnection();
		if (getEventListener() != null)
			getEventListener().onDataSyncRestarted(deviceInfo, this);
	}

	void setDisconnectStatus(DisconnectStatus status) {
		this.disconnectStatus = status;
	}

	/** Ends the session; a drop that was not asked for is reported. */
	@Override
	public void closeConnection() {
		// Timeouts are cancelled before the GATT link closes, and the flags are cleared so a later
		// connection starts its login afresh.
		super.cancelTimeout();
		closeGatt();
		clearSession();
		resetFlags();
		if (disconnectStatus != null && DisconnectStatus.REQUEST != disconnectStatus)
			notifyDisconnect(disconnectStatus);
	}

	private void resetFlags() {
		indicateEnabled = false;
		autoAuthResponse = false;
		autoInitResponse = false;
		authSequence = null;
		initSequence = null;
	}
}
