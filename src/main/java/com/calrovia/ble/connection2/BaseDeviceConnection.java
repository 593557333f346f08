/*
 * Holds one device's connection and work-flow state for the worker subclasses built on it.
 * connectDevice resets the session state, starts the 30-second connect timer and opens GATT. The
 * GATT callbacks from ConnectionController then update connectState, forward to the worker's
 * connectCallback and report to ConnectExceptionManager. Steps come off protocolQueue through
 * nextStep, which also builds the StepCommand for the new state. Characteristic reads, writes and
 * enables are queued and sent one at a time by processNextMessage. The timeout and reconnect
 * Runnables run on a ConnectionHandler that init creates on the main Looper.
 */
package com.calrovia.ble.connection2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.connect.session.StepCommand;
import com.calrovia.ble.connection.ConnectExceptionManager;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.connection.model.ConnectionPeriods;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.gatt.callback.ConnectionController;
import com.calrovia.ble.worker.packet.CharacteristicOperation;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The base of every device worker. It connects to one device with a queue of work-flow steps,
 * hands the GATT events to the worker's ConnectCallback, times the connect out, and keeps the
 * state a reconnect needs. The worker runs the steps and reports to its DeviceEventListener.
 */
public abstract class BaseDeviceConnection extends ConnectionController implements ProtocolHandler {

	/** How long a connect may take until the services are known. */
	static final long CONNECT_TIMEOUT = 30 * 1000L;

	/**
	 * Null after initConnection, which passes no device info, until it is set elsewhere; while it
	 * is null, onDataReceived and needsDeviceInfo do nothing.
	 */
	public LsDeviceInfo deviceInfo;
	/**
	 * Created by init. While it is null, startTimeout, cancelTimeout, stopReconnect and the
	 * null-data write shortcut do nothing.
	 */
	public ConnectionHandler handler;
	/**
	 * FREE means idle. clearSession, prepareReconnect, notifyDisconnect and a failed connectGatt
	 * all return it to FREE.
	 */
	public volatile OperatingStatus operatingStatus = OperatingStatus.FREE;
	public volatile DeviceConnectState connectState = DeviceConnectState.DISCONNECTED;
	/**
	 * connectDevice sets CONNECT_DEVICE, nextStep moves it on, and clearState resets it to FREE.
	 */
	public volatile OperationState operationState = OperationState.FREE;
	/**
	 * connectDevice replaces this with a copy of the queue it is given, so polling here never
	 * changes the caller's queue.
	 */
	public Queue<OperationState> protocolQueue = new LinkedList<OperationState>();
	/**
	 * Filled from the enable characteristics in onServicesReady; enableCharacteristics with null
	 * characteristics uses this list.
	 */
	public final GattProfile gattProfile = new GattProfile();
	public GattServiceType gattServiceType = GattServiceType.ALL;
	public DeviceEventListener eventListener;
	/**
	 * Compared with maxCount in isReconnectAllowed; nothing in this class changes it.
	 */
	public int reconnectCount;
	/**
	 * Set by stopReconnect and cleared by each connectDevice. While it is set, the reconnect
	 * Runnable does nothing, isReconnectAllowed returns false and isDisconnectRequested returns
	 * true.
	 */
	public volatile boolean reconnectCancelled;
	/** From a connect until the device's services are known. */
	public volatile boolean discovering;
	/**
	 * Set once updateCharacteristicStatus gets ENABLE_DONE. Cleared on a disconnect, on a new
	 * connect and by clearState.
	 */
	public boolean characteristicsEnabled;
	public String sessionKey;
	/** The command of the current step, which the step's write sends. */
	public StepCommand pendingCommand;
	public GattMessage pendingRequest;
	public int progress;
	/** Request, receive and frame state that CallPushWorker and PedometerSyncWorker reset; nothing else reads it. */
	public Object currentRequest;
	public boolean requestSent;
	public Object receivedData;
	public Object dataParser;
	public Object pendingFrame;
	/** The sequence of the last A5 packet received, which PedometerSyncWorker's acks carry. */
	public int sequence;
	/**
	 * Stamped by prepareReconnect; it reads 0 until the first call.
	 */
	private long reconnectTime;
	/**
	 * Reset to UNKNOWN on each connect and by clearState.
	 */
	private CharacteristicStatus characteristicStatus = CharacteristicStatus.UNKNOWN;
	/** Set when the work flow gets ready; the drop that ends the connection still finds it, a new connect clears it. */
	private volatile boolean workFlowReady;

	/**
	 * The flag is checked when the Runnable runs, not when it is posted, so stopReconnect also
	 * stops a run that is already queued.
	 */
	public final Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if (!reconnectCancelled) {
				reconnect();
			}
		}
	};
	/**
	 * A single instance, so the removeCallbacks in startTimeout finds the earlier post and at most
	 * one timeout is pending on the handler.
	 */
	final Runnable timeoutRunnable = new ConnectTimeoutTask(this);

	public BaseDeviceConnection(String macAddress) {
		super(macAddress);
	}

	public void init(String macAddress, LsDeviceInfo deviceInfo, Context context) {
		this.macAddress = macAddress;
		this.deviceInfo = deviceInfo;
		// The application context is kept when there is one; otherwise the given context is kept,
		// even if that is null.
		this.context = context != null ? context.getApplicationContext() : null;
		if (this.context == null) {
			this.context = context;
		}
		// The handler uses the main Looper, so the connect timeout and the reconnect run on the
		// main thread.
		this.handler = new ConnectionHandler(this, Looper.getMainLooper());
	}

	/** As init, for a task built with its steps: the queue is kept until the task connects with it. */
	public void initConnection(Context context, String macAddress, Queue<OperationState> queue) {
		init(macAddress, null, context);
		this.protocolQueue = queue;
	}

	@Override
	public abstract void connect(BluetoothDevice device, Queue<OperationState> queue, boolean autoConnect, OperatingStatus status);

	@Override
	public abstract void connectByAddress(String macAddress, Queue<OperationState> queue, OperatingStatus status);

	@Override
	public abstract void handlePushMessage(BasePushMessage message);

	protected abstract void reconnect();

	protected abstract void handleMessage(Message msg);

	protected abstract void onReadCharacterTimeout(GattMessage message);

	protected abstract void onEnableCharacteristicTimeout(GattMessage message);

	protected abstract void onWriteTimeout(GattMessage message);

	/** Starts a connection with the step queue and the worker's callback. */
	protected boolean connectDevice(String macAddress, Queue<OperationState> queue, ConnectCallback callback, OperatingStatus status) {
		// Fails without touching any state when there is no remote device or no callback.
		BluetoothDevice device = BluetoothConnectionManager.getInstance().getRemoteDevice(macAddress);
		if (device == null || callback == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to connect device,no device for " + macAddress, LogLevel.Warning_Message, null, false));
			return false;
		}
		this.macAddress = macAddress;
		this.operatingStatus = status;
		// The caller's queue is copied, and a leading CONNECT_DEVICE is dropped because
		// operationState already holds that step. For example, [CONNECT_DEVICE, A, B] leaves [A,
		// B], so the first nextStep gives A.
		this.protocolQueue = queue != null ? new LinkedList<OperationState>(queue) : new LinkedList<OperationState>();
		this.operationState = OperationState.CONNECT_DEVICE;
		if (protocolQueue.peek() == OperationState.CONNECT_DEVICE) {
			protocolQueue.poll();
		}
		// Each attempt starts with the flags a previous session left cleared: reconnects allowed
		// again, discovery pending, work flow not ready, characteristics off.
		this.reconnectCancelled = false;
		this.discovering = true;
		this.workFlowReady = false;
		this.characteristicsEnabled = false;
		this.characteristicStatus = CharacteristicStatus.UNKNOWN;
		this.connectState = DeviceConnectState.CONNECTING;
		printLogMessage(getGeneralLogInfo(macAddress, "connect device,status=" + status + "; count=" + reconnectCount, LogLevel.Connect_Device, null, true));
		callback.onConnecting(macAddress);
		// The timer starts before connectGatt so that it covers the whole attempt; a synchronous
		// failure cancels it at once.
		startTimeout();
		if (!connectGatt(device, callback)) {
			cancelTimeout();
			connectState = DeviceConnectState.CONNECTED_FAILED;
			operatingStatus = OperatingStatus.FREE;
			// On failure the callback hears CONNECTED_FAILED directly, and ConnectExceptionManager
			// is not told of the attempt.
			callback.onConnectStateChanged(macAddress, DeviceConnectState.CONNECTED_FAILED);
			return false;
		}
		// Only attempts whose connectGatt returned true are handed to ConnectExceptionManager.
		ConnectExceptionManager.getInstance().handleConnectionStart(deviceInfo, bluetoothGatt, this);
		return true;
	}

	@Override
	protected void onGattConnected(BluetoothGatt gatt, int status) {
		// The exception manager hears of the state change before the callback does.
		ConnectExceptionManager.getInstance().onGattStatusChanged(gatt, status, BluetoothProfile.STATE_CONNECTED, this);
		connectState = DeviceConnectState.CONNECTED_GATT;
		if (connectCallback != null) {
			connectCallback.onConnectStateChanged(macAddress, DeviceConnectState.CONNECTED_GATT);
			// The device name is forwarded only when the platform reports one.
			if (gatt.getDevice() != null && gatt.getDevice().getName() != null) {
				connectCallback.onNameChanged(gatt.getDevice().getName());
			}
		}
	}

	@Override
	protected void onServicesReady(GattServiceInfo info) {
		// The connect counts as finished once the services are known, so the timer is cancelled
		// here and not at GATT connect.
		cancelTimeout();
		// The working list and the discovered list both start as the same enable characteristics.
		gattProfile.setCharacteristics(info.getEnableCharacteristics());
		gattProfile.setDiscoveredCharacteristics(info.getEnableCharacteristics());
	}

	/** The platform answers the disconnect with a state change, which the worker handles. */
	@Override
	protected void onServicesFailed() {
		disconnectGatt();
	}

	@Override
	protected void onGattDisconnected(BluetoothGatt gatt, int status, int newState) {
		ConnectExceptionManager.getInstance().onGattStatusChanged(gatt, status, newState, this);
		// A drop cancels the connect timer, so a late timeout does not report a second disconnect.
		cancelTimeout();
		connectState = DeviceConnectState.DISCONNECTED;
		characteristicsEnabled = false;
		if (connectCallback != null) {
			connectCallback.onConnectStateChanged(macAddress, DeviceConnectState.DISCONNECTED);
		}
	}

	/** The connect did not finish in time: the link is dropped and the worker told. */
	protected void onConnectTimeout() {
		// A connection already counted as CONNECTED_SUCCESS is left alone even if the timer fires.
		if (DeviceConnectState.CONNECTED_SUCCESS == connectState) {
			return;
		}
		disconnectGatt();
		// The gatt is closed right after the disconnect. The callback then hears onConnectTimeout
		// before the DISCONNECTED state change.
		closeGatt();
		connectState = DeviceConnectState.DISCONNECTED;
		if (connectCallback != null) {
			connectCallback.onConnectTimeout(macAddress);
			connectCallback.onConnectStateChanged(macAddress, DeviceConnectState.DISCONNECTED);
		}
	}

	@Override
	protected void onGattTimeout(GattMessage message) {
		// The status of the timed-out message picks the handler; any status other than read or
		// enable counts as a write timeout.
		CharacteristicStatus status = message.getStatus();
		if (CharacteristicStatus.READ_CHARACTERISTIC == status) {
			onReadCharacterTimeout(message);
		} else if (CharacteristicStatus.ENABLE_CHARACTERISTIC == status) {
			onEnableCharacteristicTimeout(message);
		} else {
			onWriteTimeout(message);
		}
	}

	/** Writes a setting while connected (else it fails with 7); its write's answer reaches the push centre. */
	protected void writeSetting(BasePushMessage message, UUID serviceUuid, UUID characteristicUuid) {
		if (DeviceConnectState.CONNECTED_SUCCESS != connectState) {
			getPushCenter().onPushFailure(macAddress, message.getPushType(), DeviceUserInfoManager.NOT_CONNECTED);
			return;
		}
		// The push type goes in as the write's profile, and RESPONSE_SETTING_WRITE marks the
		// answer for handleCharacteristicWrite.
		writePacket(message.getPushData(), serviceUuid, characteristicUuid, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, message.getPushType(), GattStatus.RESPONSE_SETTING_WRITE);
	}

	/** A setting's write is answered to its listener; it is no step of the work flow, whose write may wait behind it. */
	@Override
	protected void handleCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattStatus status) {
		if (GattStatus.RESPONSE_SETTING_WRITE == status) {
			// Success is reported without a push type. executeNextCommand then runs the next
			// queued operation, which may be a work-flow write that waited behind the setting.
			getPushCenter().onPushSuccess(macAddress, null);
			executeNextCommand();
			return;
		}
		// Every other write's answer is handled by ConnectionController.
		super.handleCharacteristicWrite(serviceUuid, characteristicUuid, data, status);
	}

	@Override
	protected boolean isDataLoggable(UUID characteristicUuid, int type, byte[] value) {
		return filterNotification(characteristicUuid, type, value);
	}

	/** Whether a received value is logged; a worker leaves out its bulk transfers. */
	protected boolean filterNotification(UUID characteristicUuid, int type, byte[] value) {
		// By default every received value is logged.
		return true;
	}

	/** Takes the next step off the queue; FREE when none is left. */
	public OperationState nextStep() {
		// A null queue and an empty queue both give FREE. For example, a queue [A] gives A, then
		// FREE on the next call.
		OperationState next = protocolQueue != null ? protocolQueue.poll() : null;
		operationState = next != null ? next : OperationState.FREE;
		// A new StepCommand is built on every call, even for FREE, whose toBytes gives null.
		pendingCommand = new StepCommand(operationState, deviceInfo, operatingStatus);
		return operationState;
	}

	/** Runs the next queued GATT operation unless one is in flight. */
	public void executeNextCommand() {
		processNextMessage();
	}

	/** Keeps what a Device Information read returned (model, serial, firmware) in the device info. */
	public void onDataReceived(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (deviceInfo == null || characteristicUuid == null || data == null) {
			return;
		}
		// The bytes are decoded with the platform's default charset and trimmed.
		String value = new String(data).trim();
		// Characters 4 to 8 of the UUID text are its 16-bit short form:
		// 00002a24-0000-1000-8000-00805f9b34fb gives 2A24.
		String name = characteristicUuid.toString().substring(4, 8).toUpperCase();
		if ("2A24".equals(name)) {
			deviceInfo.setModelNumber(value);
		} else if ("2A25".equals(name)) {
			deviceInfo.setDeviceSn(value);
		} else if ("2A26".equals(name)) {
			deviceInfo.setFirmwareVersion(value);
		}
	}

	public boolean needsDeviceInfo() {
		// True only when read characteristics exist and the model or the firmware is still
		// unknown; a missing serial alone does not count.
		return serviceInfo != null && serviceInfo.hasReadCharacteristics() && deviceInfo != null
				&& (deviceInfo.getModelNumber() == null || deviceInfo.getFirmwareVersion() == null);
	}

	/** Whether the device offers characteristics to read (device information, feature). */
	public boolean isReadInfoRequired() {
		return serviceInfo != null && serviceInfo.hasReadCharacteristics();
	}

	public boolean readCharacteristic(UUID characteristicUuid) {
		// When queueRead refuses, nothing is run and false is returned.
		boolean queued = queueRead(findCharacteristic(characteristicUuid));
		if (queued) {
			processNextMessage();
		}
		return queued;
	}

	/** Reads the characteristics named by short UUID ("2A24"), or every readable one for null. */
	public boolean readCharacteristics(List names) {
		if (serviceInfo == null) {
			return false;
		}
		boolean queued = false;
		// Every readable characteristic is tried. One queued read is enough for true, and a single
		// processNextMessage starts the queued reads.
		for (Object item : serviceInfo.getReadCharacteristics()) {
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) item;
			if (matches(names, characteristic) && queueRead(characteristic)) {
				queued = true;
			}
		}
		if (queued) {
			processNextMessage();
		}
		return queued;
	}

	/**
	 * Switches on notifications or indications for the characteristics given (characteristic
	 * objects, UUIDs or short UUID strings; null: those picked at discovery), limited to the names
	 * listed unless names is null.
	 */
	public boolean enableCharacteristics(List names, Collection characteristics) {
		return switchCharacteristics(names, characteristics != null ? characteristics : gattProfile.getCharacteristics(), true);
	}

	public boolean enableCharacteristics(List names, BluetoothGattCharacteristic characteristic) {
		List<BluetoothGattCharacteristic> one = new LinkedList<BluetoothGattCharacteristic>();
		one.add(characteristic);
		return switchCharacteristics(names, one, true);
	}

	/** Switches notifications off for the named characteristics among those given. */
	public boolean switchCharacteristics(List<String> names, Collection characteristics) {
		return switchCharacteristics(names, characteristics, false);
	}

	/**
	 * With no gatt, nothing is queued and false is returned, so this cannot be used before a
	 * connect.
	 */
	private boolean switchCharacteristics(List names, Collection characteristics, boolean enable) {
		if (characteristics == null || bluetoothGatt == null) {
			return false;
		}
		boolean queued = false;
		for (Object item : characteristics) {
			BluetoothGattCharacteristic characteristic = toCharacteristic(item);
			if (characteristic != null && matches(names, characteristic) && queueEnable(characteristic, enable)) {
				queued = true;
			}
		}
		if (queued) {
			processNextMessage();
		}
		return queued;
	}

	private BluetoothGattCharacteristic toCharacteristic(Object item) {
		if (item instanceof BluetoothGattCharacteristic) {
			return (BluetoothGattCharacteristic) item;
		}
		if (item instanceof UUID) {
			return findCharacteristic((UUID) item);
		}
		// A short-name string is resolved by searching every service of the live gatt. The first
		// match wins, and without a gatt the result is null.
		if (item instanceof String && bluetoothGatt != null) {
			List<String> name = new LinkedList<String>();
			name.add((String) item);
			for (android.bluetooth.BluetoothGattService service : bluetoothGatt.getServices()) {
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					if (matches(name, characteristic)) {
						return characteristic;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Null names match everything. Otherwise the short form is compared without case, so "a621"
	 * matches A621; entries that are not strings are skipped.
	 */
	private static boolean matches(List names, BluetoothGattCharacteristic characteristic) {
		if (names == null) {
			return true;
		}
		String uuid = characteristic.getUuid().toString();
		for (Object name : names) {
			if (name instanceof String && uuid.substring(4, 8).equalsIgnoreCase((String) name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues a write; executeNextCommand sends it. A step with nothing to write (null, as for a
	 * user who is not stored) counts as written: the callback hears of it and the flow goes on.
	 */
	protected void writeCharacteristic(final byte[] data, final UUID serviceUuid, final UUID characteristicUuid, int writeType, PacketProfile profile, final GattStatus response) {
		// The null-data shortcut posts the callback rather than calling it, so this method returns
		// before the flow moves on.
		if (data == null && handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (connectCallback != null) {
						connectCallback.onCharacteristicWrite(serviceUuid, characteristicUuid, null, response);
					}
				}
			});
			return;
		}
		// Reaching here with null data means there is no handler; the write is then only logged as
		// failed.
		if (data == null || !queueWrite(new CharacteristicOperation(data, serviceUuid, characteristicUuid, writeType, profile, response))) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to queue write,no characteristic " + characteristicUuid, LogLevel.Warning_Message, null, false));
		}
	}

	/** Queues a write and sends it unless an operation is in flight. */
	protected void writePacket(byte[] data, UUID serviceUuid, UUID characteristicUuid, int writeType, PacketProfile profile, GattStatus response) {
		writeCharacteristic(data, serviceUuid, characteristicUuid, writeType, profile, response);
		executeNextCommand();
	}

	/** Queues a write given as hex text ("0102A0", spaces allowed). */
	protected void writeCharacteristic(String hex, UUID serviceUuid, UUID characteristicUuid, int writeType, PacketProfile profile, GattStatus response) {
		String digits = hex == null ? "" : hex.replaceAll("\\s", "");
		// An odd digit count drops the last digit: "0102A" gives two bytes, 0x01 and 0x02. Text
		// that is not hex throws NumberFormatException.
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		writeCharacteristic(data, serviceUuid, characteristicUuid, writeType, profile, response);
	}

	/** Drops the session's state: timers, queued operations, steps; the connection is FREE again. */
	public void clearSession() {
		clearState();
		operatingStatus = OperatingStatus.FREE;
	}

	/** Drops timers, queued operations and steps, but keeps the operating status, which a result report still reads. */
	public void clearState() {
		// Characteristic status and the enabled flag are reset too, so notifications must be
		// enabled again in the next session.
		cancelTimeout();
		clearPendingQueue();
		if (protocolQueue != null) {
			protocolQueue.clear();
		}
		operationState = OperationState.FREE;
		characteristicsEnabled = false;
		characteristicStatus = CharacteristicStatus.UNKNOWN;
	}

	public void stopReconnect() {
		reconnectCancelled = true;
		if (handler != null) {
			handler.removeCallbacks(reconnectRunnable);
		}
	}

	public void startTimeout() {
		if (handler != null) {
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(timeoutRunnable, CONNECT_TIMEOUT);
		}
	}

	public void cancelTimeout() {
		if (handler != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/** Stops a connect attempt: its timer and the link. */
	public void cancelConnection() {
		cancelTimeout();
		disconnectGatt();
		closeGatt();
		// A connection counted as CONNECTED_SUCCESS keeps that state after the link is closed.
		if (DeviceConnectState.CONNECTED_SUCCESS != connectState) {
			connectState = DeviceConnectState.DISCONNECTED;
		}
	}

	/** Keeps the new state; the work flow is ready once the device counts as connected. */
	public void updateConnectState(DeviceConnectState state) {
		this.connectState = state;
		// Only CONNECTED_SUCCESS marks the flow ready. workFlowReady then stays set through later
		// states until the next connectDevice clears it.
		if (DeviceConnectState.CONNECTED_SUCCESS == state) {
			workFlowReady = true;
			onDeviceReady();
		}
	}

	/** The Device Information characteristics (model, serial, firmware, hardware, software, maker). */
	public List<String> getDeviceInfoCharacteristics() {
		List<String> names = new LinkedList<String>();
		// The six Device Information short UUIDs, in this order; onDataReceived stores only 2A24
		// to 2A26.
		for (String name : new String[] { "2A24", "2A25", "2A26", "2A27", "2A28", "2A29" }) {
			names.add(name);
		}
		return names;
	}

	/** Drops the link and closes its gatt: no answer, and so no reconnect, comes after it. */
	public void closeConnection() {
		disconnectGatt();
		closeGatt();
	}

	/** Closes the link and frees the session, with no reconnect afterwards. */
	public void release() {
		// stopReconnect comes first so that the drop cannot start a reconnect; the link is closed
		// and the session cleared afterwards.
		stopReconnect();
		disconnectGatt();
		closeGatt();
		clearSession();
		connectState = DeviceConnectState.DISCONNECTED;
	}

	/** Readies a new connect: the old gatt is closed and the connection is FREE. */
	public void prepareReconnect() {
		cancelTimeout();
		closeGatt();
		operatingStatus = OperatingStatus.FREE;
		connectState = DeviceConnectState.DISCONNECTED;
		// The stamp is taken when the old gatt is closed, before any new connect.
		reconnectTime = System.currentTimeMillis();
	}

	/** Tells the listener the link is gone and the connection FREE. */
	public void notifyDisconnect(DisconnectStatus status) {
		connectState = DeviceConnectState.DISCONNECTED;
		operatingStatus = OperatingStatus.FREE;
		printLogMessage(getGeneralLogInfo(macAddress, "disconnected,status=" + status, LogLevel.Cancel_Connection, null, true));
		if (eventListener != null) {
			// The listener gets getDeviceKey, which is the MAC address, together with this
			// connection.
			eventListener.onConnectStateChanged(getDeviceKey(), DeviceConnectState.DISCONNECTED, this);
		}
		// The hook runs only after the listener has been told.
		onConnectionClosed();
	}

	/** Runs once the connection has been reported closed. */
	protected void onConnectionClosed() {
	}

	/** Runs when the worker's work flow is ready. */
	protected void onDeviceReady() {
	}

	@Override
	public void disconnect() {
		// Going through release, a disconnect also stops reconnects and clears the session.
		release();
	}

	/** Stops an upgrade this connection runs: no reconnect, link and session closed. */
	public void cancelUpgrade() {
		// Any other operating status leaves the connection untouched.
		if (OperatingStatus.UPGRADING == operatingStatus || OperatingStatus.ENTER_UPGRADE_MODE == operatingStatus) {
			release();
		}
	}

	/**
	 * A reconnect is allowed while the count is under maxCount, and after that only while the
	 * device was seen by a scan within the last minutes.
	 */
	public boolean isReconnectAllowed(int maxCount, int minutes) {
		if (reconnectCancelled) {
			return false;
		}
		if (reconnectCount < maxCount) {
			return true;
		}
		long cacheTime = getLastCacheTime();
		// For example, with maxCount 3, 5 minutes and a count of 3, a scan is needed within the
		// last 300000 ms. A cache time of 0 or less always refuses.
		return cacheTime > 0 && System.currentTimeMillis() - cacheTime < minutes * 60 * 1000L;
	}

	public long getLastCacheTime() {
		return BluetoothConnectionManager.getInstance().getCacheTime(macAddress);
	}

	public long getReconnectTime() {
		return reconnectTime;
	}

	/** How long the link has been (or was) up, as a period. */
	public TimePeriod getTimePeriod() {
		return ConnectionPeriods.getPeriod(getConnectedTime());
	}

	public boolean isDisconnectRequested() {
		return reconnectCancelled;
	}

	/** Whether the task is still active, holding its session, when a stop was asked. */
	public boolean isActive() {
		return reconnectCancelled && OperatingStatus.FREE != operatingStatus;
	}

	public DeviceEventListener getEventListener() {
		return eventListener;
	}

	@Override
	public void setEventListener(DeviceEventListener listener) {
		this.eventListener = listener;
	}

	public DeviceUserInfoManager getPushCenter() {
		return DeviceUserInfoManager.getInstance();
	}

	public String getDeviceKey() {
		return macAddress;
	}

	@Override
	public String getDeviceAddress() {
		return macAddress;
	}

	public String getLogTag() {
		// Reads as "[mac] " followed by the current operationState.
		return "[" + macAddress + "] " + getCommandName();
	}

	/** The current step, for log lines. */
	public String getCommandName() {
		return String.valueOf(operationState);
	}

	@Override
	public LsDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public boolean isDeviceReady() {
		return workFlowReady;
	}

	@Override
	public CharacteristicStatus getCharacteristicStatus() {
		return characteristicStatus;
	}

	@Override
	protected void updateCharacteristicStatus(CharacteristicStatus status) {
		// Only ENABLE_DONE sets characteristicsEnabled, and no later status clears it; only a
		// disconnect, a new connect or clearState does.
		if (CharacteristicStatus.ENABLE_DONE == status) {
			characteristicsEnabled = true;
		}
		characteristicStatus = status;
	}

	@Override
	public DeviceConnectState getConnectState() {
		return connectState;
	}

	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}
}
