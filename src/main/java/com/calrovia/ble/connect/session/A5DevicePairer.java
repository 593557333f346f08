/*
 * Runs one pairing as a state machine over the queue given to connectByAddress. gattCallback and
 * runState move through the queued OperationState steps, and fields such as authReceived and
 * randomReceived record what the device has sent so far. The base class supplies the GATT link,
 * the step cursor (nextStep and operationState) and the timeouts. Every way out goes through
 * disconnectWithCode, which reports one result and closes the link. A connect is refused unless
 * the status is FREE.
 */
package com.calrovia.ble.connect.session;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.packet.GattStatus;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Pairs an A5 pedometer: the device logs in and gets the auth response, then sends a random number,
 * which the app is asked to show (OperationCommand.CMD_RANDOM_NUMBER), and the pair confirm once
 * the user accepts on the device. Each device packet is answered with a data confirm.
 * A5PairingPacketListener takes the decoded packets.
 */
public class A5DevicePairer extends BaseDeviceConnection {

	/**
	 * This class only resets these fields, in connectByAddress, and never sets them otherwise;
	 * packetHeader is not reset at all. runState reads them to decide whether a step can proceed.
	 */
	String packetHeader;
	String randomNumber;
	boolean randomReceived;
	boolean confirmReceived;
	/**
	 * Must be set before WRITE_AUTH_RESPONSE runs, because that step takes the session key from
	 * its frame type.
	 */
	DataPacket loginPacket;
	boolean authReceived;
	/**
	 * Makes onPairResults fire at most once per connect; only connectByAddress clears it.
	 */
	private boolean resultReported;
	/**
	 * A copy of the steps as first given, so each reconnect starts from the first step. reconnect
	 * copies it again, leaving this copy whole for later attempts.
	 */
	private Queue<OperationState> pendingQueue;
	private A5ProtocolWorker protocolWorker;
	private final A5PairingPacketListener packetListener = new A5PairingPacketListener(this);

	private final ConnectCallback gattCallback = new ConnectCallback() {
		@Override
		public void onConnectStateChanged(String mac, DeviceConnectState state) {
			notifyConnectState(state);
			// A drop that follows disconnect() returns here, because disconnectWithCode has
			// already set the status to FREE.
			if (DeviceConnectState.DISCONNECTED != state || OperatingStatus.PAIRING != operatingStatus) {
				return;
			}
			if (isDisconnectRequested()) {
				disconnectWithCode(DisconnectStatus.REQUEST, 4);
			} else if (reconnectCount < 2 && BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
				closeGatt();
				// The old GATT is closed now, and the retry waits 1 s through reconnectRunnable.
				handler.postDelayed(reconnectRunnable, 1000L);
			} else {
				disconnectWithCode(DisconnectStatus.CANCEL, -1);
			}
		}

		@Override
		public void onServicesDiscovered(GattServiceInfo serviceInfo) {
			notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
			runState(nextStep());
		}

		@Override
		public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID service, UUID characteristic) {
			if (CharacteristicStatus.ENABLE_DONE != status) {
				return;
			}
			// The success flag is not consulted; any ENABLE_DONE marks the characteristics as
			// enabled.
			characteristicsEnabled = true;
			// A login that came before the indications were on is answered now.
			if (authReceived && OperationState.SET_INDICATE_FOR_CHARACTERISTICS == operationState) {
				runState(nextStep());
			}
		}

		@Override
		public void onCharacteristicChanged(UUID service, UUID characteristic, byte[] data) {
			// protocolWorker is created in connectByAddress before the link opens, so it is set by
			// the time notifications arrive; it decodes the bytes for packetListener.
			protocolWorker.onDataReceived(characteristic, data, null);
		}

		@Override
		public void onCharacteristicWrite(UUID service, UUID characteristic, byte[] data, GattStatus status) {
			// Only the write of the auth response moves the steps on here. Data-confirm writes
			// carry RESPONSE_A5_DATA_CONFIRM and are not waited on.
			if (GattStatus.RESPONSE_A5_AUTH == status && OperationState.WRITE_AUTH_RESPONSE == operationState) {
				runState(nextStep());
			}
		}
	};

	public A5DevicePairer(String macAddress, LsDeviceInfo deviceInfo, Context context) {
		super(macAddress);
		super.init(macAddress, deviceInfo, context);
	}

	/** The random number the device sent for the user to compare, null before it came. */
	public String getRandomNumber() {
		return randomNumber;
	}

	@Override
	public void connectByAddress(String address, Queue<OperationState> queue, OperatingStatus status) {
		// A refused connect only logs a warning: no result reaches the listener and no state is
		// reset.
		if (OperatingStatus.FREE != operatingStatus || !BluetoothAdapter.checkBluetoothAddress(address) || queue == null) {
			String message = "failed to send connect device request,status=" + operatingStatus + ",address=" + address;
			printLogMessage(getGeneralLogInfo(address, message, LogLevel.Warning_Message, null, false));
			return;
		}
		protocolWorker = new A5ProtocolWorker(address, packetListener);
		// reconnect also passes through here, so each attempt starts with no login, random number
		// or confirm received.
		authReceived = false;
		randomReceived = false;
		confirmReceived = false;
		randomNumber = null;
		loginPacket = null;
		resultReported = false;
		// Kept so that a reconnect replays the same steps.
		pendingQueue = new LinkedList<OperationState>(queue);
		super.connectDevice(address, queue, gattCallback, status);
	}

	@Override
	public void connect(BluetoothDevice device, Queue<OperationState> queue, boolean connectWithBroadcastData, OperatingStatus status) {
		connectByAddress(device.getAddress(), queue, status);
	}

	@Override
	protected void reconnect() {
		// connectByAddress refuses unless the status is FREE, so the status is dropped first; the
		// call below passes PAIRING again.
		operatingStatus = OperatingStatus.FREE;
		reconnectCount++;
		printLogMessage(getGeneralLogInfo(macAddress, "reconnect device with count=" + reconnectCount, LogLevel.Reconnect_Message, null, true));
		connectByAddress(macAddress, new LinkedList<OperationState>(pendingQueue), OperatingStatus.PAIRING);
	}

	void runState(OperationState state) {
		if (state == null) {
			// A null step ends the run with code 3, the same as an unhandled step.
			disconnectWithCode(DisconnectStatus.CANCEL, 3);
			return;
		}
		switch (state) {
			case READ_DEVICE_INFO:
				// Nothing is read in this mode; the step is passed over at once.
				runState(nextStep());
				break;
			case SET_INDICATE_FOR_CHARACTERISTICS:
				// Cleared first so that a true left from an earlier link is not taken as this
				// link's ENABLE_DONE.
				characteristicsEnabled = false;
				// The next step follows from onCharacteristicStatus once ENABLE_DONE arrives and
				// the login has been received; until then the run waits here.
				enableCharacteristics(null, gattProfile.getCharacteristics());
				break;
			case WRITE_AUTH_RESPONSE:
				// loginPacket must not be null here. Its frame type becomes sessionKey, which
				// every later encodePacket uses.
				sessionKey = loginPacket.getFrameType();
				byte[] authData = DeviceCommandEncoder.buildAuthResponse("01", sessionKey);
				sendPacket(protocolWorker.encodePacket(packetHeader, authData, sessionKey), GattStatus.RESPONSE_A5_AUTH);
				break;
			case RECEIVE_RANDOM_NUMBER:
				// Until the random number has arrived, this returns and leaves the step current.
				if (randomReceived) {
					// The cursor moves before sendCommand, whose final runState(operationState)
					// runs the step after this one.
					operationState = nextStep();
					sendCommand(macAddress, OperationCommand.CMD_RANDOM_NUMBER);
				}
				break;
			case RECEIVE_CONFIRM_PAIR:
				if (confirmReceived) {
					operationState = nextStep();
					sendPairConfirm(macAddress);
				}
				break;
			case PROCESSING_PAIRED_RESULTS:
				// Reaching this step is the success path: the result is code 0, then the link is
				// closed with CLOSE.
				disconnectWithCode(DisconnectStatus.CLOSE, 0);
				break;
			default:
				printLogMessage(getPrintLogInfo("failed to handle pairing step " + state, 1));
				disconnectWithCode(DisconnectStatus.CANCEL, 3);
				break;
		}
	}

	/** Confirms the random-number packet, asks the app to show the number and goes on. */
	void sendCommand(String mac, OperationCommand command) {
		// The device gets its confirm before the app is asked. The run then goes on without
		// waiting for the app.
		sendDataConfirm(PacketProfile.PEDOMETER_PAIRING_RANDOM);
		if (getEventListener() != null) {
			getEventListener().onPairingModeRequest(mac, command);
		}
		runState(operationState);
	}

	/** Confirms the pair-confirm packet and goes on with the steps after it. */
	void sendPairConfirm(String mac) {
		sendDataConfirm(PacketProfile.PEDOMETER_PAIRING_CONFIRM);
		runState(operationState);
	}

	private void sendDataConfirm(PacketProfile profile) {
		// The confirmed command goes as two hex digits: 0x5A becomes "5A" and 0x5B becomes "5B".
		// It is encoded with sessionKey, which the auth step sets.
		byte[] data = DeviceCommandEncoder.buildDataConfirm("01", String.format("%02X", profile.getCommndValue()));
		sendPacket(protocolWorker.encodePacket(packetHeader, data, sessionKey), GattStatus.RESPONSE_A5_DATA_CONFIRM);
	}

	private void sendPacket(byte[] data, GattStatus response) {
		writeCharacteristic(data, BleUuids.PEDOMETER_SERVICE_UUID_A5, BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, PacketProfile.PACKET_RESPONSE_COMMAND, response);
		executeNextCommand();
	}

	private void notifyConnectState(DeviceConnectState state) {
		connectState = state;
		// CONNECTING and CONNECTED_GATT are kept in connectState but not forwarded.
		if ((DeviceConnectState.CONNECTED_SUCCESS == state || DeviceConnectState.DISCONNECTED == state
				|| DeviceConnectState.CONNECTED_FAILED == state) && getEventListener() != null) {
			getEventListener().onConnectStateChanged(macAddress, state, this);
		}
	}

	/**
	 * Ends the pairing: while it runs, the result code goes to the listener once (0 success, 3 a
	 * step out of order, 4 cancelled, -1 failed); the link is then closed.
	 */
	void disconnectWithCode(DisconnectStatus status, int code) {
		// The status is set to FREE before the listener runs, so the callback sees the pairer
		// idle.
		if (OperatingStatus.PAIRING == operatingStatus && !resultReported) {
			resultReported = true;
			printLogMessage(getGeneralLogInfo(macAddress, "call back paired results >> " + code, LogLevel.Pair_Results, null, code == 0));
			operatingStatus = OperatingStatus.FREE;
			if (getEventListener() != null) {
				getEventListener().onPairResults(deviceInfo, code);
			}
		}
		// Set again for the paths that report nothing, such as a second end or an end outside
		// pairing.
		operatingStatus = OperatingStatus.FREE;
		cancelTimeout();
		// Pending retries are dropped and the count is reset, so the next connect gets two fresh
		// retries.
		handler.removeCallbacks(reconnectRunnable);
		reconnectCount = 0;
		closeGatt();
		// A requested disconnect closes quietly; CANCEL and CLOSE also go to notifyDisconnect.
		if (DisconnectStatus.REQUEST != status) {
			notifyDisconnect(status);
		}
	}

	@Override
	public void disconnect() {
		disconnectGatt();
		// While pairing, this reports code 4; the DISCONNECTED callback that follows returns early
		// because the status is now FREE.
		disconnectWithCode(DisconnectStatus.REQUEST, 4);
	}

	@Override
	public void handlePushMessage(BasePushMessage message) {
		printLogMessage(getPrintLogInfo("no push while pairing", 1));
	}

	@Override
	protected void handleMessage(Message message) {
	}

	@Override
	protected void onReadCharacterTimeout(GattMessage message) {
		// Each GATT timeout ends the run as failed, with code -1 and no retry.
		disconnectWithCode(DisconnectStatus.CANCEL, -1);
	}

	@Override
	protected void onEnableCharacteristicTimeout(GattMessage message) {
		disconnectWithCode(DisconnectStatus.CANCEL, -1);
	}

	@Override
	protected void onWriteTimeout(GattMessage message) {
		disconnectWithCode(DisconnectStatus.CANCEL, -1);
	}

	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		// Pairing has no upgrade phase, so this returns null rather than UNKNOWN.
		return null;
	}
}
