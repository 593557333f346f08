/*
 * Runs one BLE device's GATT link for a subclass, which supplies the hooks: connectGatt opens the
 * link, the static handlers and handle methods take the platform's answers, and results go on to
 * the ConnectCallback. Reads, writes and notification switches are first queued with the queue
 * methods, then started one at a time by processNextMessage. The operation in flight sits in
 * GattQueue with a main-thread timeout. An answer, a timeout or clearing the queue ends it, and
 * only then can processNextMessage start the next one. The pending list is guarded by its own
 * monitor.
 */
package com.calrovia.ble.gatt.callback;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.gatt.GattUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.packet.CharacteristicOperation;
import com.calrovia.ble.worker.packet.GattStatus;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT side of a connection: opens the BluetoothGatt, runs its operations (reads, writes,
 * descriptor writes) one at a time, and hands every result to the connection's ConnectCallback.
 * GattCallback drives it from the platform's callbacks.
 */
@SuppressLint("MissingPermission")
public abstract class ConnectionController extends BaseLogger {

	/** How long one GATT operation may take before its timeout hook runs. */
	static final long OPERATION_TIMEOUT = 5000L;

	/**
	 * Updated by handleDeviceAddress whenever a non-null address arrives, and used as the key of
	 * every log line.
	 */
	public String macAddress;
	public BluetoothDevice targetDevice;
	/**
	 * Set by onGattCreated and again on connect; execute, findCharacteristic and disconnectGatt
	 * read it once into a local, and closeGatt clears it.
	 */
	public BluetoothGatt bluetoothGatt;
	protected Context context;
	protected ConnectCallback connectCallback;
	public GattServiceInfo serviceInfo;

	BluetoothGatt createdGatt;
	BluetoothGatt activeGatt;
	boolean awaitingData;
	long connectedTime;
	final GattQueue gattQueue = new GattQueue(this);
	/**
	 * FIFO of operations waiting to run; every access in this class locks on the list itself.
	 */
	private final LinkedList<GattMessage> pendingMessages = new LinkedList<GattMessage>();
	/**
	 * Main-looper handler: it posts operation timeouts and, on API 26 and up, also carries the
	 * platform's GATT callbacks.
	 */
	private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
	/**
	 * Response command of the last write started, taken from its operation, or UNKNOWN when it had
	 * none; read back through getWriteStatus.
	 */
	private GattStatus writeStatus = GattStatus.UNKNOWN;
	private final GattCallback gattCallback = new GattCallback(this);

	public ConnectionController(String macAddress) {
		this.macAddress = macAddress;
	}

	/** Opens the GATT link to the device; results arrive through the callback given. */
	protected boolean connectGatt(BluetoothDevice device, ConnectCallback callback) {
		// Without a device or an already set context nothing is opened and false is returned.
		if (device == null || context == null) {
			return false;
		}
		// A gatt left from an earlier attempt is closed first: the platform allows few at a time.
		closeGatt();
		this.targetDevice = device;
		this.connectCallback = callback;
		this.connectedTime = 0;
		// The address goes to the callback before connectGatt so that answers arriving on the
		// handler already carry it; the gatt is attached only once connectGatt has returned one.
		gattCallback.handleAddress(device.getAddress());
		// The answers are handled on the main thread (API 26 takes a handler), so an answer comes
		// after the call that asked for it has returned, as a worker expects.
		BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, timeoutHandler)
				: device.connectGatt(context, false, gattCallback);
		if (gatt == null) {
			return false;
		}
		gattCallback.attachGatt(gatt, device.getAddress());
		return true;
	}

	/** Disconnects the link; the platform answers with a state change. */
	public void disconnectGatt() {
		// Read once into a local so that a closeGatt nulling the field in between cannot lead to a
		// null dereference.
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	/** Closes the GATT object and drops everything queued on it. */
	public void closeGatt() {
		BluetoothGatt gatt = bluetoothGatt;
		// The fields are cleared before close so nothing started afterwards sees the closed
		// object; clearPendingQueue also ends the operation in flight and cancels its timeout.
		bluetoothGatt = null;
		activeGatt = null;
		createdGatt = null;
		clearPendingQueue();
		if (gatt != null) {
			gatt.close();
		}
	}

	public LinkedList<GattMessage> getPendingQueue() {
		return pendingMessages;
	}

	public void clearPendingQueue() {
		synchronized (pendingMessages) {
			pendingMessages.clear();
		}
		// Also ends the operation in flight: complete accepts the current message and ignores
		// null, so its timeout is removed and the next processNextMessage may start.
		gattQueue.complete(gattQueue.current);
	}

	/** The next queued operation; remove takes it off the queue. */
	public GattMessage getPendingMessage(boolean remove) {
		synchronized (pendingMessages) {
			// Both poll and peek give null on an empty queue.
			return remove ? pendingMessages.poll() : pendingMessages.peek();
		}
	}

	protected void addPendingMessage(GattMessage message) {
		synchronized (pendingMessages) {
			pendingMessages.add(message);
		}
	}

	/** Runs the next queued operation unless one is still in flight. */
	public void processNextMessage() {
		// Only one GATT operation may be outstanding on the platform, so the next one waits until
		// complete clears current.
		if (gattQueue.current != null) {
			return;
		}
		GattMessage message = getPendingMessage(true);
		if (message == null) {
			return;
		}
		// On failure the message is made current so that complete accepts it, whether or not
		// execute got as far as start; onOperationTimeout then cancels any posted timeout and
		// reports through onGattTimeout, just as a real timeout does.
		if (!execute(message)) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to run gatt operation >> " + message.describe(), LogLevel.Gatt_Message, null, false));
			gattQueue.current = message;
			onOperationTimeout(message);
		}
	}

	private boolean execute(GattMessage message) {
		BluetoothGatt gatt = bluetoothGatt;
		BluetoothGattCharacteristic characteristic = message.getCharacteristic();
		// Without a gatt or a characteristic nothing starts, and no timeout is posted.
		if (gatt == null || characteristic == null) {
			return false;
		}
		// Started before the platform call, so the timeout also covers a request that is accepted
		// but never answered.
		gattQueue.start(message);
		CharacteristicStatus status = message.getStatus();
		if (CharacteristicStatus.READ_CHARACTERISTIC == status) {
			return gatt.readCharacteristic(characteristic);
		}
		if (CharacteristicStatus.WRITE_CHARACTERISTIC == status) {
			CharacteristicOperation operation = message.getDataPacket();
			// With no operation the value written is an empty array and the status is UNKNOWN;
			// either way writeStatus holds until the next write starts.
			writeStatus = operation != null ? operation.getResponseCommand() : GattStatus.UNKNOWN;
			characteristic.setValue(operation != null ? operation.getData() : new byte[0]);
			return gatt.writeCharacteristic(characteristic);
		}
		if (CharacteristicStatus.ENABLE_CHARACTERISTIC == status) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.DESCRIPTOR_UUID);
			// The local notification switch is set first; if the characteristic has no descriptor
			// at BleUuids.DESCRIPTOR_UUID, or the switch fails, the operation fails before any
			// descriptor write.
			if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, message.isEnabled())) {
				return false;
			}
			byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			if (message.isEnabled()) {
				// Indication wins when the characteristic supports it, even if it also supports
				// notify; switching off writes the same value for both.
				value = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
						? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			}
			descriptor.setValue(value);
			return gatt.writeDescriptor(descriptor);
		}
		// Any other status counts as an operation that could not start.
		return false;
	}

	void onOperationTimeout(GattMessage message) {
		// Completed before the hook, so current is null and onGattTimeout may queue and start
		// further work.
		gattQueue.complete(message);
		onGattTimeout(message);
	}

	/** A GATT operation got no answer in time (or could not be started). */
	protected abstract void onGattTimeout(GattMessage message);

	/** Queues a read of the characteristic (or the first characteristic with that UUID). */
	protected boolean queueRead(BluetoothGattCharacteristic characteristic) {
		// Only queues the read; nothing runs until processNextMessage. A characteristic without
		// the read property is refused.
		if (characteristic == null || !GattUtils.isReadable(characteristic)) {
			return false;
		}
		// The message is given whichever gatt is current when it is queued.
		GattMessage message = new GattMessage(bluetoothGatt);
		message.setCharacteristic(characteristic);
		message.setStatus(CharacteristicStatus.READ_CHARACTERISTIC);
		addPendingMessage(message);
		return true;
	}

	/** Queues a descriptor write that switches notifications or indications on or off. */
	protected boolean queueEnable(BluetoothGattCharacteristic characteristic, boolean enable) {
		// Refused unless the characteristic can notify or indicate; enable false queues a
		// switch-off.
		if (characteristic == null || !GattUtils.isNotifiable(characteristic)) {
			return false;
		}
		GattMessage message = new GattMessage(bluetoothGatt);
		message.setCharacteristic(characteristic);
		message.setStatus(CharacteristicStatus.ENABLE_CHARACTERISTIC);
		message.setEnabled(enable);
		addPendingMessage(message);
		return true;
	}

	/** Queues a write; it runs on the next processNextMessage. */
	protected boolean queueWrite(CharacteristicOperation operation) {
		GattMessage message = new GattMessage(bluetoothGatt, operation);
		// The message resolves its characteristic from the operation; when it finds none the write
		// is refused and nothing is queued.
		if (message.getCharacteristic() == null) {
			return false;
		}
		message.setStatus(CharacteristicStatus.WRITE_CHARACTERISTIC);
		addPendingMessage(message);
		return true;
	}

	protected BluetoothGattCharacteristic findCharacteristic(UUID characteristicUuid) {
		BluetoothGatt gatt = bluetoothGatt;
		if (gatt == null || characteristicUuid == null) {
			return null;
		}
		// Searches the gatt's discovered services, so before discovery has completed nothing is
		// found.
		return GattUtils.findCharacteristic(gatt.getServices(), characteristicUuid);
	}

	private boolean hasPending(CharacteristicStatus status) {
		// Peeks only, so the queue is left unchanged; an empty queue counts as nothing pending.
		GattMessage next = getPendingMessage(false);
		return next != null && next.getStatus() == status;
	}

	void onGattCreated(BluetoothGatt gatt) {
		this.bluetoothGatt = gatt;
	}

	void handleDeviceAddress(String mac) {
		if (mac != null) {
			this.macAddress = mac;
		}
	}

	void handleCallbackMessage(String message) {
		printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Gatt_Message, null, true));
	}

	/** When the link last came up, 0 before that. */
	protected long getConnectedTime() {
		return connectedTime;
	}

	GattStatus getWriteStatus() {
		return writeStatus;
	}

	/** Whether a received value is worth a log line (overridden to leave out bulk transfers). */
	protected boolean isDataLoggable(UUID characteristicUuid, int type, byte[] value) {
		return true;
	}

	void handleCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		if (connectCallback != null) {
			connectCallback.onCharacteristicChanged(serviceUuid, characteristicUuid, data);
		}
	}

	void handleCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		// Reads run back to back; the end of the run is reported once. Whether this read ends it is
		// known before the worker's callback, which may start the next read.
		boolean more = hasPending(CharacteristicStatus.READ_CHARACTERISTIC);
		if (connectCallback != null) {
			connectCallback.onCharacteristicRead(serviceUuid, characteristicUuid, data);
		}
		// Example: reads A and B are queued behind the read in flight; the answers to that read
		// and to A each start the next read, and the answer to B finds no read at the head and
		// reports READ_DONE once, first to the subclass and then to the callback.
		if (more) {
			processNextMessage();
		} else {
			updateCharacteristicStatus(CharacteristicStatus.READ_DONE);
			if (connectCallback != null) {
				connectCallback.onCharacteristicStatus(CharacteristicStatus.READ_DONE, true, serviceUuid, characteristicUuid);
			}
		}
	}

	protected void handleCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattStatus status) {
		if (connectCallback != null) {
			connectCallback.onCharacteristicWrite(serviceUuid, characteristicUuid, data, status);
		}
	}

	void handleServicesDiscovered(BluetoothGatt gatt, int status, GattServiceInfo info) {
		// A null info or a failed discovery goes only to the log and onServicesFailed; the
		// callback hears nothing of it, and status is used only for the log.
		if (info == null || !info.isDiscoveredSucceed()) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to discover services,status=" + status, LogLevel.Discover_Service, null, false));
			onServicesFailed();
			return;
		}
		onServicesReady(info);
		if (connectCallback != null) {
			connectCallback.onServicesDiscovered(info);
		}
	}

	/** Discovery succeeded; runs before the callback hears of it. */
	protected abstract void onServicesReady(GattServiceInfo info);

	/** A run of reads or descriptor writes has ended with this status. */
	protected abstract void updateCharacteristicStatus(CharacteristicStatus status);

	/** Discovery gave nothing usable. */
	protected abstract void onServicesFailed();

	/** The link is up (before discovery). */
	protected abstract void onGattConnected(BluetoothGatt gatt, int status);

	/** The link is down or could not be made. */
	protected abstract void onGattDisconnected(BluetoothGatt gatt, int status, int newState);

	static GattMessage getCurrentMessage(ConnectionController owner) {
		return owner.gattQueue.current;
	}

	static void handleConnected(ConnectionController owner, BluetoothGatt gatt, int status, int newState) {
		// The gatt is recorded before onGattConnected so the hook and any later queue calls use
		// it; discovery then starts at once.
		owner.bluetoothGatt = gatt;
		owner.onGattConnected(gatt, status);
		// A discovery that cannot be started is treated like a failed discovery.
		if (!gatt.discoverServices()) {
			owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "failed to start service discovery", LogLevel.Discover_Service, null, false));
			owner.onServicesFailed();
		}
	}

	static void handleDisconnected(ConnectionController owner, BluetoothGatt gatt, int status, int newState) {
		// The queue is emptied and the operation in flight ended before the hook, so no timeout
		// fires for the lost link.
		owner.clearPendingQueue();
		owner.onGattDisconnected(gatt, status, newState);
	}

	static void handleDescriptorWrite(ConnectionController owner, CharacteristicStatus status, UUID serviceUuid, UUID characteristicUuid) {
		ConnectCallback callback = owner.connectCallback;
		if (callback == null) {
			return;
		}
		// Taken from the last enable operation GattQueue started; true before any has started.
		boolean enabled = owner.lastDescriptorEnabled;
		// A run ends with its last queued switch, known before the callback may start the next one;
		// a callback with no operation in flight ends none.
		boolean last = !owner.hasPending(CharacteristicStatus.ENABLE_CHARACTERISTIC);
		// Each switch's own status is passed on only when it switched something on; a switch-off
		// is reported only through the end-of-run DISABLE_DONE.
		if (enabled) {
			callback.onCharacteristicStatus(status, true, serviceUuid, characteristicUuid);
		}
		// Example: two switches are queued behind the one in flight; its answer and the next each
		// find a switch at the head and report only their status, and the last finds none and
		// reports ENABLE_DONE to the subclass and then to the callback.
		if (CharacteristicStatus.ENABLE_CHARACTERISTIC == status && last) {
			CharacteristicStatus done = enabled ? CharacteristicStatus.ENABLE_DONE : CharacteristicStatus.DISABLE_DONE;
			owner.updateCharacteristicStatus(done);
			callback.onCharacteristicStatus(done, true, serviceUuid, characteristicUuid);
		}
	}

	/**
	 * Defaults to true, so a descriptor answer that arrives before any enable operation counts as
	 * an enable.
	 */
	boolean lastDescriptorEnabled = true;

	/** Resets what discovery builds, before the new service list is read. */
	static void prepareServices(ConnectionController owner) {
		owner.awaitingData = true;
	}

	/**
	 * The operation in flight and its timeout. Only one GATT operation runs at a time; complete()
	 * ends it, next() starts the following one.
	 */
	static final class GattQueue {
		final ConnectionController owner;
		GattMessage current;
		private Runnable timeout;

		GattQueue(ConnectionController owner) {
			this.owner = owner;
		}

		void start(final GattMessage message) {
			current = message;
			// Saved here so that handleDescriptorWrite can tell an enable run from a disable run.
			if (CharacteristicStatus.ENABLE_CHARACTERISTIC == message.getStatus()) {
				owner.lastDescriptorEnabled = message.isEnabled();
			}
			timeout = new Runnable() {
				@Override
				public void run() {
					// The runnable captures its own message, so a timeout left over from an
					// operation that was already completed and replaced does nothing.
					if (current == message) {
						owner.onOperationTimeout(message);
					}
				}
			};
			// OPERATION_TIMEOUT is in milliseconds, so an operation left unanswered for five
			// seconds ends through onOperationTimeout.
			owner.timeoutHandler.postDelayed(timeout, OPERATION_TIMEOUT);
		}

		void complete(GattMessage message) {
			// A late completion of an earlier operation, or null, is ignored, so it cannot end the
			// operation now in flight.
			if (message == null || message != current) {
				return;
			}
			current = null;
			if (timeout != null) {
				owner.timeoutHandler.removeCallbacks(timeout);
				timeout = null;
			}
		}

		/**
		 * Starts the following operation only if none is current.
		 */
		void next() {
			owner.processNextMessage();
		}
	}
}
