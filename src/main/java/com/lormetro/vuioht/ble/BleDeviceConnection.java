/*
 * Manages one BLE GATT connection at a time. connect opens the link with an optional timeout and
 * retries on status 133 while that timeout runs; a successful link starts service discovery. GATT
 * operations are queued as Command objects, and processQueue starts them one at a time, guarded by
 * the busy flag. That flag starts true, is first cleared when discovery succeeds, and is cleared
 * again by each completion callback or bond broadcast. Results go both to registered GattListener
 * objects and out as local broadcasts. Disconnect and timeout empty the queue and set busy again;
 * close drops the GATT client and device so connect can run again.
 */
package com.lormetro.vuioht.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.lormetro.vuioht.VUBleDevice;
import com.lormetro.vuioht.utility.AppContext;
import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * @Description: 将BLE设备连接相关接口封装该类中，使连接操作更简洁明了
 */
public class BleDeviceConnection {

	/**
	 * Receives connection, bond and GATT events; every registered listener gets each call, made
	 * from gattCallback, bondReceiver, startPairing, the timeout runnable or handleDisconnected.
	 */
	public interface GattListener {

		/** 该服务的蓝牙连接成功 */
		void onGattConnected();

		/** 该服务的蓝牙连接注销（主动断开或蓝牙被关闭） */
		void onGattDisconnected();

		/** 该服务的蓝牙配对状态改变 */
		void onBondStateChanged(final boolean bonded);

		/** 成功发现当前连接服务的BLE服务 */
		void onGattServicesDiscovered(final List<BluetoothGattService> service);

		/**
		 * Called only when a queued read completes with GATT_SUCCESS; the characteristic then
		 * holds the value just read.
		 */
		void onGattCharacteristicRead(final BluetoothGattCharacteristic characteristic);

		/**
		 * Called only when a write completes with GATT_SUCCESS.
		 */
		void onGattCharacteristicWrite(final BluetoothGattCharacteristic characteristic);

		/**
		 * Chosen by onCharacteristicChanged when the configuration descriptor is missing, has no
		 * two-byte value, or its first byte is 1.
		 */
		void onGattNotification(final BluetoothGattCharacteristic characteristic);

		/**
		 * Chosen when that descriptor holds two bytes and the first is not 1, such as the {2, 0}
		 * that enableIndicationsNow writes.
		 */
		void onGattIndication(final BluetoothGattCharacteristic characteristic);

	}

	/**
	 * One pending GATT operation held in commandQueue; processQueue switches on its type and
	 * passes the characteristic or descriptor to the matching method.
	 */
	protected static final class Command {
		private enum CommandType {
			/** Pair/Create bond */
			CREATE_BOND,

			/** Write characteristic */
			WRITE_CHARACTERISTIC,

			/** Read characteristic */
			READ_CHARACTERISTIC,

			/** Write descriptor */
			WRITE_DESCRIPTOR,

			/** Read descriptor */
			READ_DESCRIPTOR,

			/** Enable notifications */
			ENABLE_NOTIFICATIONS,

			/** Enable indications */
			ENABLE_INDICATIONS
		}

		private final CommandType type;

		private final BluetoothGattCharacteristic characteristic;

		private final BluetoothGattDescriptor descriptor;

		/**
		 * Copied into descriptor by the WRITE_DESCRIPTOR branch of processQueue just before the
		 * write.
		 */
		private final byte[] value;

		// 重试次数
		private int attempts;

		/**
		 * Used for CREATE_BOND, which needs no target; characteristic, descriptor and value stay
		 * null.
		 */
		private Command(CommandType type) {
			this.type = type;
			this.characteristic = null;
			this.descriptor = null;
			this.value = null;
			this.attempts = 0;
		}

		/**
		 * Used by the characteristic commands; descriptor and value stay null.
		 */
		private Command(CommandType type, BluetoothGattCharacteristic characteristic) {
			this.type = type;
			this.characteristic = characteristic;
			this.descriptor = null;
			this.value = null;
			this.attempts = 0;
		}
	}

	private static final String TAG = "VMManager";

	/**
	 * Standard Client Characteristic Configuration Descriptor UUID: the enable methods write it to
	 * turn on notifications or indications, and onCharacteristicChanged reads its cached value to
	 * tell the two apart.
	 */
	private final static String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

	/**
	 * Device of the current connection, set by connect and nulled by close; callbacks and
	 * handleDisconnected dereference it for its id and state.
	 */
	private VUBleDevice device;

	private BluetoothManager bluetoothManager;

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Resolved from the address in connect and reused by reconnect and startPairing.
	 */
	private BluetoothDevice bluetoothDevice;

	/**
	 * Current GATT client; reconnect replaces it and close sets it to null, so every operation and
	 * bondReceiver checks it first.
	 */
	private BluetoothGatt gatt;

	/**
	 * Set in connect and read only by the bonding log in bondReceiver.
	 */
	private String connectingAddress;

	/**
	 * connect refuses to run unless this is DISCONNECTED, and the 133 retry in gattCallback
	 * applies only while it is not CONNECTED.
	 */
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

	/**
	 * Built in the constructor on that thread's Looper; it runs connectTimeoutRunnable.
	 */
	private Handler handler;

	private ArrayList<GattListener> listeners;

	/**
	 * Timeout in seconds from the last connect; a value above 0 also enables the status 133 retry.
	 */
	private int connectTimeout = 0;

	private LocalBroadcastManager broadcastManager;

	/**
	 * FIFO of commands waiting for the GATT; emptied on disconnect and timeout, so commands left
	 * from one connection are dropped.
	 */
	private final Queue<Command> commandQueue = new LinkedList<>();

	/**
	 * True while an operation is in flight, and from construction or a disconnect until the next
	 * successful service discovery, so commands queued while connecting wait.
	 */
	private boolean busy = true;

    /**
     * Registers bondReceiver on the application context, so release must be called to unregister
     * it; a failed initialize is only logged, and connect then returns false because the adapter
     * is null.
     */
    public BleDeviceConnection() {
		AppContext.getContext().registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		
		listeners = new ArrayList<GattListener>();
		handler = new Handler();
		
		if (!initialize()) {
			Log.e(TAG, "BLE Not Initialize");
		}
	}

    /**
     * Drops all listeners and unregisters bondReceiver; it does not disconnect or close the GATT
     * client.
     */
    public void release() {
		listeners.clear();
    	AppContext.getContext().unregisterReceiver(bondReceiver);
    }

	/**
	 * Ignores null, and the contains check keeps a listener from being added twice and so from
	 * hearing an event twice.
	 */
	public void addListener(GattListener listener) {
		if (listener == null) {
			return;
		}
		
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(GattListener listener) {
		if (listener == null) {
			return;
		}

		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Read, write and descriptor callbacks, and successful service discovery, clear busy and call
	 * processQueue so the next command can start; onCharacteristicChanged answers no command and
	 * does not.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, final int status, int newState) {

			Log.v(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
			// Uses the stored device's id, not the gatt argument, for logs and for
			// handleDisconnected.
			String address = device.getId();

			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:

				// The link is up, so the pending timeout must not fire and tear it down.
				cancelTimeout();

				Log.v(TAG, address + " device connected");

				connectionState = BluetoothProfile.STATE_CONNECTED;

				sendStatusBroadcast("com.lormetro.managermentsdk.ACTION_GATT_CONNECTED", status);

				Log.i(TAG, "Connected to GATT server.");
				for (GattListener listener : listeners) {
					listener.onGattConnected();
				}

				// Discovery completes in onServicesDiscovered, which is what first lets queued
				// commands run.
				Log.v(TAG, "attempting to start service discovery:" + BleDeviceConnection.this.gatt.discoverServices());

				break;

			case BluetoothProfile.STATE_DISCONNECTED:

				// 连接失败（133）且设置了超时，未曾连上时重新连接
				if (status == 133 && connectTimeout > 0 && connectionState != BluetoothProfile.STATE_CONNECTED) {
					// Example: with a 10 s timeout, a first attempt failing with 133 after 2 s is
					// retried here; the timeout stays posted, so if no attempt connects by 10 s it
					// ends the attempt.
					reconnect();
				} else {
					// A real disconnect, or a failure with no retry: cancel the timeout and reset
					// everything.
					cancelTimeout();
					// 断开连接
					handleDisconnected(address, status);
				}

				break;
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast("com.lormetro.managermentsdk.ACTION_GATT_SERVICES_DISCOVERED");

				// The device counts as ready only now that its services are known, not at link-up.
				device.setConnectionState(VUBleDevice.STATE_CONNECT_READY);

				// 成功发现服务中的Characteristic
				for (GattListener listener : listeners) {
					listener.onGattServicesDiscovered(getServices());
				}

				// 完成当前操作
				busy = false;
				// Releases the flag set at construction or by the last disconnect, so commands
				// queued during connecting start now.
				processQueue();
			} else {
				// On failure busy is left unchanged and no listener is told.
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {

			Log.v(TAG, "onCharacteristicRead " + characteristic.getUuid().toString() + " " + status);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendCharacteristicBroadcast("com.lormetro.managermentsdk.ACTION_GATT_ON_CHARACTERISTIC_READ", characteristic);

				for (GattListener listener : listeners) {
					listener.onGattCharacteristicRead(characteristic);
				}
			}

			// busy is cleared whatever the status, so a failed read still lets the queue move on.
			busy = false;
			processQueue();
		}

		// 只有在enable characteristic之后，才会调用这个函数，读characteristic的时候，不会调用
		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			Log.v(TAG, "onCharacteristicChanged " + characteristic.getUuid().toString());
			
			// Example: after enableIndicationsNow the cached value is {2, 0}, first byte 2, so
			// this is reported as an indication; {1, 0}, a missing descriptor or a value not two
			// bytes long counts as a notification.
			boolean isNotify = false;
			
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
			if (descriptor != null && descriptor.getValue() != null && descriptor.getValue().length == 2) {
				if (descriptor.getValue()[0] == 1) {
					isNotify = true;
				}
			} else {
				isNotify = true;
			}

			if (isNotify) {
				sendCharacteristicBroadcast("com.lormetro.managermentsdk.ACTION_GATT_CHAR_NOTIFICATION", characteristic);
				for (GattListener listener : listeners) {
					listener.onGattNotification(characteristic);
				}
			} else {
				sendCharacteristicBroadcast("com.lormetro.managermentsdk.ACTION_GATT_CHAR_INDICATION", characteristic);
				for (GattListener listener : listeners) {
					listener.onGattIndication(characteristic);
				}
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.v(TAG, "onCharacteristicWrite " + characteristic.getUuid().toString() + " " + status);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				// As with reads, only success is reported, but busy is cleared either way below.
				sendCharacteristicBroadcast("com.lormetro.managermentsdk.ACTION_GATT_ON_CHARACTERISTIC_WRITE", characteristic);

				for (GattListener listener : listeners) {
					listener.onGattCharacteristicWrite(characteristic);
				}
			}

			busy = false;
			processQueue();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			Log.v(TAG, "onDescriptorWrite " + descriptor.getUuid().toString() + " " + status);

			// Completes an ENABLE_NOTIFICATIONS or ENABLE_INDICATIONS command; success is
			// broadcast only, as listeners have no descriptor method.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendDescriptorBroadcast("com.lormetro.managermentsdk.ACTION_GATT_ON_DESCRIPTOR_WRITE", device, descriptor);
			}

			busy = false;
			processQueue();
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status) {

			Log.v(TAG,
					"on Descriptor read " + descriptor.getUuid() + ", value: " + Utility.byte2Hex(descriptor.getValue()));

			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendDescriptorBroadcast("com.lormetro.managermentsdk.ACTION_GATT_ON_DESCRIPTOR_READ", device, descriptor);
			}

			busy = false;
			processQueue();
		}
	};


	/**
	 * Posted by connect and removed by cancelTimeout on connection or disconnect; if it runs, the
	 * attempt is abandoned and state reset much as handleDisconnected does, but with its own
	 * broadcast action.
	 */
	private final Runnable connectTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (device == null) {
				Log.w(TAG, "connect timeout expired, device unknown");
				return;
			}

			Log.v(TAG, device.getId() + " timeout expired");

			// Set to DISCONNECTED first, so disconnect below takes its gatt.disconnect branch
			// rather than handleDisconnected, and listeners are told only once, by the loop here.
			connectionState = BluetoothProfile.STATE_DISCONNECTED;
			device.setConnectionState(VUBleDevice.STATE_DISCONNECTED);
			// Dropping pending commands and setting busy keeps anything from starting until a
			// later connection discovers services.
			commandQueue.clear();
			busy = true;

			disconnect();

			sendBroadcast("com.lormetro.managermentsdk.ACTION_CONNECT_TIMEOUT_EXPIRED");

			// Iterates over a copy so a listener may remove itself in onGattDisconnected without
			// breaking the loop.
			for (GattListener listener : new ArrayList<>(listeners)) {
				listener.onGattDisconnected();
			}

			// Runs last because it nulls device, used above; it also returns the state to
			// DISCONNECTED.
			close();
		}
	};
	
	/**
	 * Finishes a CREATE_BOND command by clearing busy when the bond completes or a pairing attempt
	 * falls back to none.
	 */
	private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final BluetoothDevice deviceFromIntent = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// -1 marks a missing extra, which matches none of the cases below.
			final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
			final int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			// Broadcasts for other devices, or arriving while no gatt is open, are ignored.
			if (gatt == null || !deviceFromIntent.getAddress().equals(gatt.getDevice().getAddress())) {
				return;
			}

			Log.i(TAG, "Bond state changed for: " + deviceFromIntent.getName() + " new state: " + bondState + " previous: " + prevBondState);

			switch (bondState) {
			case BluetoothDevice.BOND_BONDING:
				Log.v(TAG, "BOND_BONDING " + connectingAddress);
				break;

			case BluetoothDevice.BOND_BONDED:
				// Listeners hear true here after already hearing it from startPairing when
				// createBond started.
				for (GattListener listener : listeners) {
					listener.onBondStateChanged(true);
				}

				// 完成当前操作
				busy = false;
				processQueue();
				break;

			case BluetoothDevice.BOND_NONE:
				// A pairing that fails returns to none: the bond command is over.
				if (prevBondState == BluetoothDevice.BOND_BONDING) {
					busy = false;
					processQueue();
				}
				break;
			}
		}
	};
	
	/**
	 * Returns true only when createBond started, which leaves busy set until bondReceiver ends the
	 * command; false for no device, an existing bond or a failed createBond lets the queue move on
	 * at once.
	 */
	private boolean startPairing() {
		int bondState;
		
		if (bluetoothDevice == null) {
			return false;
		}
		// BOND_NONE, BOND_BONDING, BOND_BONDED.
		bondState = bluetoothDevice.getBondState();

		// Already bonded: listeners hear true, and false is returned since no bond broadcast will
		// follow.
		if (bondState == BluetoothDevice.BOND_BONDED) {
			for (GattListener listener : listeners) {
				listener.onBondStateChanged(true);
			}
			return false;
		}

		Log.v(TAG, "starting pairing");
		// Bond the device
		boolean success = bluetoothDevice.createBond();
		if (!success) {
			Log.w(TAG, "Creating bond failed");
		}
		
		// Listeners hear whether pairing started, not whether it finished; the outcome comes later
		// through bondReceiver.
		for (GattListener listener : listeners) {
			listener.onBondStateChanged(success);
		}

		return success;
	}

	// 蓝牙底层连接断开
	private void handleDisconnected(final String address, final int status) {
		Log.v(TAG, address + " disConnected, status " + status);
		
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
		device.setConnectionState(VUBleDevice.STATE_DISCONNECTED);
		// Dropping pending commands and setting busy means nothing runs until the next connection
		// discovers services.
		commandQueue.clear();
		busy = true;
		
		sendStatusBroadcast("com.lormetro.managermentsdk.ACTION_GATT_DISCONNECTED", status);
		
		// 通知断开连接状态
		for (GattListener listener : new ArrayList<>(listeners)) {
			listener.onGattDisconnected();
		}
		
		// Needed on the disconnect path while connecting; the callback path has already cancelled
		// it.
		cancelTimeout();
		// Last, because close nulls device, which the steps above still use.
		close();
	}

	/**
	 * Carries the device and the raw status from the callback; status is 0 when disconnect ended a
	 * pending connection.
	 */
	private void sendStatusBroadcast(final String action, int status) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE", device);
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_BLE_STATUS", status);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendBroadcast(final String action) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE", device);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers always get the device, characteristic UUID and service UUID; the characteristic
	 * object itself only on Android N and later.
	 */
	private void sendCharacteristicBroadcast(final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE", device);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            intent.putExtra("com.lormetro.managermentsdk.EXTRA_CHARACTERISTIC", characteristic);
        }
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_CHARACTERISTIC_UUID", characteristic.getUuid());
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_SERVICE_UUID", characteristic.getService().getUuid());

		final byte[] data = characteristic.getValue();
		// Data extras appear only for a non-empty value, so receivers must handle their absence;
		// the hex string and raw bytes describe the same value.
		if (data != null && data.length > 0) {
			intent.putExtra("com.lormetro.managermentsdk.EXTRA_DATA", Utility.byte2Hex(data));
			intent.putExtra("com.lormetro.managermentsdk.EXTRA_BYTE_ARRAY", data);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same layout as sendCharacteristicBroadcast plus the descriptor UUID; its device parameter
	 * shadows the field.
	 */
	private void sendDescriptorBroadcast(final String action, final VUBleDevice device, final BluetoothGattDescriptor descriptor) {
		final Intent intent = new Intent(action);
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE", device);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            intent.putExtra("com.lormetro.managermentsdk.EXTRA_DESCRIPTOR", descriptor);
        }

		final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_DESCRIPTOR_UUID", descriptor.getUuid());
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_CHARACTERISTIC_UUID", characteristic.getUuid());
		intent.putExtra("com.lormetro.managermentsdk.EXTRA_SERVICE_UUID", characteristic.getService().getUuid());

		final byte[] data = descriptor.getValue();
		if (data != null && data.length > 0) {
			intent.putExtra("com.lormetro.managermentsdk.EXTRA_DATA", Utility.byte2Hex(data));
			intent.putExtra("com.lormetro.managermentsdk.EXTRA_BYTE_ARRAY", data);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Caches the BluetoothManager but fetches the adapter on each call; broadcastManager is set,
	 * and true returned, only when both are found.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager)AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		
		broadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param device    The device.
	 * @param timeout   Connection timeout in seconds; 0 or less disables it.
	 * @return Return true if the connection is initiated successfully.
	 * The connection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public boolean connect(final VUBleDevice device, final int timeout) {
		
		final String address = device.getId();
		
		if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// One connection per instance: a call while connecting, connected or disconnecting returns
		// false until close resets the state.
		if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
			Log.v(TAG, "Can't connect, Connecting State " + connectionState);
			return false;
		}

		this.device = device;
		bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		if (bluetoothDevice == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the autoConnect parameter to false.
		Log.d(TAG, this.device.getId() + " create a new connection.");
		// Marked CONNECTING before connectGatt, so a disconnect call before the link is up is
		// handled locally.
		connectionState = BluetoothProfile.STATE_CONNECTING;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = bluetoothDevice.connectGatt(AppContext.getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = bluetoothDevice.connectGatt(AppContext.getContext(), false, gattCallback);
        }
		connectingAddress = address;
		connectTimeout = timeout;
		
		// Example: timeout 15 gives 15000 ms before connectTimeoutRunnable runs; 0 or less posts
		// nothing and turns off the 133 retry.
		if (connectTimeout > 0) {
			final long timeoutMs = TimeUnit.SECONDS.toMillis(timeout);
			handler.postDelayed(connectTimeoutRunnable, timeoutMs);
		}
		return true;
	}
	
	/**
	 * Closes the failed client and opens a new one with the same device and callback; the posted
	 * timeout and connectTimeout are left alone, so the first deadline bounds every retry.
	 */
	private void reconnect() {
		Log.d(TAG, this.device.getId() + " reconnect.");
		connectionState = BluetoothProfile.STATE_CONNECTING;
		gatt.close();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			gatt = bluetoothDevice.connectGatt(AppContext.getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
		} else {
			gatt = bluetoothDevice.connectGatt(AppContext.getContext(), false, gattCallback);
		}
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The disconnection result
	 * is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (bluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		
		// Nothing to tear down yet, so it ends locally with status 0 instead of waiting for a
		// callback.
		if (connectionState == BluetoothProfile.STATE_CONNECTING) {
			Log.v(TAG, "device NOT connected, call onDisconnect");
			handleDisconnected(device.getId(), 0);
		} else {
			// Cleanup then waits for the STATE_DISCONNECTED callback.
			gatt.disconnect();
			connectionState = BluetoothProfile.STATE_DISCONNECTING;
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	public void close() {
		
		// With no client open it returns at once and leaves device and state untouched.
		if (gatt == null) {
			return;
		}
		
		device = null;
		gatt.close();
		gatt = null;
		// Back to DISCONNECTED so connect can run again; the queue and busy flag are left as they
		// are.
		connectionState = BluetoothProfile.STATE_DISCONNECTED;
	}
	
	/**
	 * Removing a runnable that is not posted does nothing.
	 */
	public void cancelTimeout() {
		handler.removeCallbacks(connectTimeoutRunnable);
	}

	/**
	 * The public operation methods only enqueue and return; results arrive later through listeners
	 * and broadcasts, and commands start in the order queued.
	 */
	public void createBond() {
		enqueue(new Command(Command.CommandType.CREATE_BOND));
	}

	public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		enqueue(new Command(Command.CommandType.READ_CHARACTERISTIC, characteristic));
	}

	/**
	 * Returns false for a characteristic without the read property, so processQueue skips it
	 * without waiting for a callback.
	 */
	private boolean readCharacteristicNow(final BluetoothGattCharacteristic characteristic) {
		if (bluetoothAdapter == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
			return false;
		}

		Log.v(TAG, "read Characteristic " + characteristic.getUuid());
		return gatt.readCharacteristic(characteristic);
	}

	/**
	 * @param characteristic --目标Characteristic
	 */
	public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		enqueue(new Command(Command.CommandType.WRITE_CHARACTERISTIC, characteristic));
	}

	/**
	 * @param characteristic --目标Characteristic
	 * @return 返回写入是否成功
	 */
	private boolean writeCharacteristicNow(final BluetoothGattCharacteristic characteristic) {
		// Writes the value the characteristic holds when the command runs, since Command keeps the
		// characteristic itself, not a copy of its value.
		if (characteristic == null || gatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
			return false;
		}

		Log.v(TAG, "write Characteristic " + characteristic.getUuid());
		return gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Enables notifications on a given characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 */
	public void enableNotification(final BluetoothGattCharacteristic characteristic) {
		enqueue(new Command(Command.CommandType.ENABLE_NOTIFICATIONS, characteristic));
	}

	/**
	 * Enables notifications on a given characteristic.
	 *
	 * @param characteristic Characteristic to act on.
	 * @return 写入 Descriptor 状态
	 */
	private boolean enableNotificationsNow(final BluetoothGattCharacteristic characteristic) {
		// Enables notifications locally, then writes the enable value to the configuration
		// descriptor; the command completes in onDescriptorWrite. Without that descriptor it
		// returns false and the queue moves on, though the local setting is already made.
		if (bluetoothAdapter == null || gatt == null || characteristic == null) {
			return false;
		}
		
		// Check characteristic property
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
			return false;
		}

		gatt.setCharacteristicNotification(characteristic, true);
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(descriptor);
		}
		return false;
	}


	public void enableIndication(final BluetoothGattCharacteristic characteristic) {
		enqueue(new Command(Command.CommandType.ENABLE_INDICATIONS, characteristic));
	}

	/**
	 * Same steps as enableNotificationsNow, using the indicate property and
	 * ENABLE_INDICATION_VALUE.
	 */
	private boolean enableIndicationsNow(final BluetoothGattCharacteristic characteristic) {
		if (gatt == null || characteristic == null) {
			return false;
		}

		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
			return false;
		}

		gatt.setCharacteristicNotification(characteristic, true);
		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DESCRIPTOR_UUID));
		if (descriptor != null) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			return gatt.writeDescriptor(descriptor);
		}
		return false;
	}

	/**
	 * Runs READ_DESCRIPTOR; the result arrives in onDescriptorRead.
	 */
	private boolean readDescriptor(final BluetoothGattDescriptor descriptor) {
		if (gatt == null || descriptor == null) {
			return false;
		}

		Log.v(TAG, "Read Descriptor " + descriptor.getUuid());
		return gatt.readDescriptor(descriptor);
	}

	/**
	 * Runs WRITE_DESCRIPTOR after processQueue has copied the command value into the descriptor.
	 */
	private boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
		if (gatt == null || descriptor == null) {
			return false;
		}

		Log.v(TAG, "Write Descriptor " + descriptor.getUuid());
		return gatt.writeDescriptor(descriptor);
	}

	/**
	 * Adds to the tail and tries to start at once; it starts only if nothing is in flight.
	 */
	private synchronized void enqueue(final Command command) {
		commandQueue.add(command);
		processQueue();
	}

	/**
	 * Runs at most one GATT operation at a time. A command that starts (result true) keeps busy
	 * set until its callback, success or failure, clears it and calls back in here. A command that
	 * fails to start clears busy and recurses at once, so a run of failing commands drains in one call.
	 */
	private synchronized void processQueue() {
		if (busy) {
			return;
		}

		final Command command = commandQueue.poll();
		if (command == null) {
			return;
		}

		// Set before starting, because startPairing calls listeners that may enqueue; the nested
		// processQueue then sees busy and starts no second operation.
		busy = true;
		boolean result = false;

		switch (command.type) {
		case CREATE_BOND:
			// Returns false when already bonded, so the queue moves on immediately. When
			// createBond starts, busy stays set until bondReceiver sees BOND_BONDED, or BOND_NONE
			// after BOND_BONDING.
			result = startPairing();
			break;
		case READ_CHARACTERISTIC:
			result = readCharacteristicNow(command.characteristic);
			break;
		case WRITE_CHARACTERISTIC:
			result = writeCharacteristicNow(command.characteristic);
			break;
		case READ_DESCRIPTOR:
			result = readDescriptor(command.descriptor);
			break;
		case WRITE_DESCRIPTOR:
			command.descriptor.setValue(command.value);
			result = writeDescriptor(command.descriptor);
			break;
		case ENABLE_NOTIFICATIONS:
			result = enableNotificationsNow(command.characteristic);
			break;
		case ENABLE_INDICATIONS:
			result = enableIndicationsNow(command.characteristic);
			break;
		}

		// 指令执行为false，认为执行失败
		if (!result) {
			// Example: three unreadable characteristics queued in a row each return false, and the
			// recursion skips all three before the call returns.
			busy = false;
			processQueue();
		}
	}

	/**
	 * Returns null once gatt has been closed, otherwise the services found by discovery.
	 */
	private List<BluetoothGattService> getServices() {
		if (gatt == null) {
			return null;
		}
		
		return gatt.getServices();
	}

}
