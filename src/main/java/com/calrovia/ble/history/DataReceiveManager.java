/*
 * Keeps the measure devices by MAC, gives each one a sync worker while the data service runs, and
 * turns worker events into ReceiveDataCallback calls on the main thread. Events reach
 * handleDeviceEvent through the handler, keyed by arg1. Measure packets are decoded by packet
 * type, and history records also go to HistoryDataReceiver. Separately, devices marked for the
 * call service are sent ringing calls from the phone-state broadcast, and get call-push workers
 * while no data service runs. Measure devices must be set before startDataReceiveService, which
 * refuses an empty map.
 */
package com.calrovia.ble.history;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.OnStartMeasuringListener;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.BloodGlucoseData;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.A6DeviceSession;
import com.calrovia.ble.device.CallPushWorker;
import com.calrovia.ble.device.DeviceConnection;
import com.calrovia.ble.device.PedometerSyncWorker;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.frame.field.MeasurementParser;
import com.calrovia.ble.sleep.ByteParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.DeviceWorkerFactory;
import com.calrovia.ble.worker.operation.StepQueueFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data-receive (sync) manager: one sync worker per measure device, created by
 * DeviceWorkerFactory and connected with SYNCING. Worker events come in through
 * DeviceEventCallback, which posts them to the main-thread handler; the handler decodes them
 * and hands them to the app's ReceiveDataCallback.
 * <p>
 * An A6 scale's weight frame is its answer to the start-measure command 0x0007, so its command is
 * 0x8007 (DEVICE_A6_WEIGHT_DATA); the data behind the command is an A3 weight record, decoded by
 * ByteParser.parseWeightA3 (FieldMapFactory's "weightA3"): flags (1 byte), weight (4-byte
 * decimal float, kg), utc (4), impedance (4-byte decimal float, ohm), user number (1), status (1).
 */
public class DataReceiveManager extends BaseLogger {

	/**
	 * Delay in milliseconds before a worker that gave up reconnecting is connected again.
	 */
	private static final long RESTART_DELAY = 5000L;
	private static DataReceiveManager instance;

	/**
	 * Main-looper handler: worker events, restart tasks and service-type tasks all run on it, so
	 * the app's callback is always called on the main thread.
	 */
	final Handler handler;
	final HistoryDataReceiver historyReceiver;
	/** Normalized keys of the devices whose call service alone is enabled. */
	final List<String> callServiceKeys = new CopyOnWriteArrayList<String>();
	/**
	 * Keyed by MAC; a later device with the same MAC replaces the earlier one.
	 */
	private final Map<String, LsDeviceInfo> deviceInfoMap = new ConcurrentHashMap<String, LsDeviceInfo>();
	/**
	 * At most one worker per MAC, either a sync worker or a call-push worker.
	 */
	private final Map<String, ProtocolHandler> workers = new ConcurrentHashMap<String, ProtocolHandler>();
	private final DeviceEventListener eventCallback = new DeviceEventCallback(this);
	/**
	 * Set and cleared by start and stop while the handler reads it; handleDeviceEvent takes one
	 * snapshot per event.
	 */
	private volatile ReceiveDataCallback dataCallback;
	/**
	 * While true, setGattServiceType starts no call-push workers.
	 */
	private volatile boolean dataSyncing;
	/** The phone's call state: a ringing call goes to each device with the call service. */
	private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the ringing state is acted on; other phone states are ignored.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
				pushRingingCall(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		}
	};
	private boolean callStateRegistered;

	private DataReceiveManager() {
		// Every Message posted here goes to handleDeviceEvent; posted Runnables still run as
		// usual.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleDeviceEvent(msg);
			}
		};
		historyReceiver = new HistoryDataReceiver(handler);
	}

	/**
	 * Created once, on first use; synchronized so that two first callers cannot build two
	 * instances.
	 */
	public static synchronized DataReceiveManager getInstance() {
		if (instance == null) {
			instance = new DataReceiveManager();
		}
		return instance;
	}

	/** Replaces the measure devices; null clears them. */
	public void setMeasureDevice(List<LsDeviceInfo> devices) {
		// The map is cleared even for null, so devices left out of the new list are dropped;
		// invalid entries are logged and skipped by addMeasureDevice.
		deviceInfoMap.clear();
		if (devices == null)
			return;
		for (LsDeviceInfo device : devices) {
			addMeasureDevice(device);
		}
	}

	public boolean addMeasureDevice(LsDeviceInfo device) {
		// A device without a MAC cannot be keyed and is refused.
		if (device == null || device.getMacAddress() == null) {
			logInfo("failed to add measure device >> " + device);
			return false;
		}
		deviceInfoMap.put(device.getMacAddress(), device);
		return true;
	}

	public Map<String, LsDeviceInfo> getDeviceInfoMap() {
		return deviceInfoMap;
	}

	/**
	 * Creates and connects a sync worker for every measure device. A call-push worker that
	 * holds one of these devices is released first. Refused without a callback or devices.
	 */
	public boolean startDataReceiveService(Context context, ReceiveDataCallback callback) {
		// Nothing starts without a context, a callback and at least one measure device.
		if (context == null || callback == null || deviceInfoMap.isEmpty()) {
			logInfo("failed to start data receive service,callback=" + callback + "; devices=" + deviceInfoMap.size());
			return false;
		}
		this.dataCallback = callback;
		// Set before the workers start, so a call-service request arriving from now on starts no
		// call-push worker.
		setDataSyncing(true);
		for (LsDeviceInfo device : deviceInfoMap.values()) {
			String mac = device.getMacAddress();
			// Any worker already held for this MAC, sync or call-push, is removed and disconnected
			// before the new sync worker takes its place.
			ProtocolHandler worker = workers.remove(mac);
			if (worker != null) {
				worker.disconnect();
			}
			worker = DeviceWorkerFactory.getInstance().createSyncTask(context, device);
			startWorker(worker, device);
		}
		return true;
	}

	/** Disconnects every worker and drops pending history timeouts. */
	public void stopDataReceiveService() {
		// Cleared first, so a later setGattServiceType may start call-push workers again.
		setDataSyncing(false);
		for (ProtocolHandler worker : workers.values()) {
			worker.disconnect();
		}
		workers.clear();
		// Drops queued events and pending restart tasks along with everything else posted; with
		// the callback cleared, events posted later reach no app callback.
		handler.removeCallbacksAndMessages(null);
		historyReceiver.cancelAllTimeouts();
		dataCallback = null;
	}

	/**
	 * CALL_SERVICE records the devices whose call service alone is enabled, to which the phone's
	 * ringing calls are pushed; while no data is received, each known one gets a CallPushWorker for
	 * them. ALL switches the recorded devices' sync workers over to measure data.
	 */
	public void setGattServiceType(Context context, GattServiceType serviceType, final List<String> deviceKeys) {
		if (serviceType == null || deviceKeys == null)
			return;
		// Posted, so the change runs on the main thread after the events already queued.
		handler.post(new SyncEnableTask(this, serviceType, deviceKeys));
		// The phone-state receiver is registered only once, on the application context, and only
		// for a call-service request that comes with a context.
		if (GattServiceType.CALL_SERVICE == serviceType && context != null && !callStateRegistered) {
			context.getApplicationContext().registerReceiver(callStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			callStateRegistered = true;
		}
		// Call-push workers are started only for CALL_SERVICE while no data service runs; a device
		// that already has a worker keeps it.
		if (GattServiceType.CALL_SERVICE != serviceType || dataSyncing)
			return;
		for (String key : deviceKeys) {
			// Keys are matched by findDevice, so either a MAC or a broadcast id works; unknown
			// keys are skipped.
			LsDeviceInfo device = findDevice(key);
			if (device != null && !workers.containsKey(device.getMacAddress())) {
				startWorker(new CallPushWorker(device.getMacAddress(), device, context), device);
			}
		}
	}

	private void pushRingingCall(String number) {
		// One call message is shared by the pushes to every device.
		PhoneStateMessage call = new PhoneStateMessage();
		call.setCallNumber(number);
		call.setPhoneState(PhoneState.RINGING);
		// Each stored key is resolved back to its measure device; keys that match no device are
		// skipped.
		for (String key : callServiceKeys) {
			LsDeviceInfo device = findDevice(key);
			if (device == null)
				continue;
			BasePushMessage message = new BasePushMessage();
			message.setPushType(PacketProfile.PUSH_CALL_MESSAGE);
			message.setPushMacAddress(device.getMacAddress());
			message.setPhoneStateMessage(call);
			// The result is only logged; a failed push is not retried.
			DeviceUserInfoManager.getInstance().sendPushMessage(device.getMacAddress(), message, new OnSettingListener() {
				@Override
				public void onSuccess(String macAddress) {
					logInfo("call pushed to " + macAddress);
				}

				@Override
				public void onFailure(int errorCode) {
					logInfo("failed to push call,error=" + errorCode);
				}
			});
		}
	}

	public ProtocolHandler getProtocolHandler(String macAddress) {
		// Exact MAC lookup, unlike findDevice; a null MAC gives null.
		return macAddress == null ? null : workers.get(macAddress);
	}

	/** True while the device's worker runs an upgrade task. */
	public boolean hasTask(String macAddress) {
		ProtocolHandler worker = getProtocolHandler(macAddress);
		return worker != null && DeviceUpgradeStatus.UPGRADING == worker.getUpgradeStatus();
	}

	public boolean isCallServiceEnabled(String macAddress) {
		// Normalized the same way as the stored keys; a MAC that normalizes to null never counts
		// as enabled.
		String key = UuidUtils.normalizeKey(macAddress);
		return key != null && callServiceKeys.contains(key);
	}

	public void setRealtimeHeartRateSync(String macAddress, boolean enable, OnSettingListener listener) {
		ProtocolHandler worker = getProtocolHandler(macAddress);
		// Only a pedometer sync worker supports this.
		if (worker instanceof PedometerSyncWorker) {
			((PedometerSyncWorker) worker).setRealtimeHeartRateSync(enable, listener);
		} else if (listener != null) {
			// no worker: not connected (7); another worker: unsupported (8)
			listener.onFailure(worker == null ? 7 : 8);
		}
	}

	public void readDeviceVoltage(String macAddress, OnDeviceReadListener listener) {
		ProtocolHandler worker = getProtocolHandler(macAddress);
		// Pedometer and A6 workers read the voltage; any other worker, or none, answers at once
		// with null and -1 values.
		if (worker instanceof PedometerSyncWorker) {
			((PedometerSyncWorker) worker).readDeviceVoltage(listener);
		} else if (worker instanceof A6DeviceSession) {
			((A6DeviceSession) worker).readDeviceVoltage(listener);
		} else if (listener != null) {
			listener.onDeviceVoltageValue(null, -1, -1f, -1);
		}
	}

	/** The result comes when the device's start-measuring command is acknowledged. */
	public void setStartMeasuringListener(String macAddress, OnStartMeasuringListener listener) {
		ProtocolHandler worker = getProtocolHandler(macAddress);
		// Only a DeviceConnection worker takes the listener; in every other case the listener
		// hears false at once.
		if (worker instanceof DeviceConnection) {
			((DeviceConnection) worker).setStartMeasuringListener(listener);
		} else if (listener != null) {
			listener.onStartMeasuringResults(macAddress, false);
		}
	}

	void logInfo(String message) {
		// Logged with no MAC, at callback-message level.
		printLogMessage(getGeneralLogInfo(null, message, LogLevel.Callback_Message, null, true));
	}

	/**
	 * A worker gave up reconnecting: its history timeout is dropped and, while the service still
	 * holds it, it is connected again after a delay.
	 */
	void onSyncRestarted(String broadcastId) {
		// The history timeout is dropped even when the id no longer matches a measure device.
		historyReceiver.stopReceiving(broadcastId);
		final LsDeviceInfo device = findDevice(broadcastId);
		if (device == null)
			return;
		final ProtocolHandler worker = workers.get(device.getMacAddress());
		if (worker == null)
			return;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Reconnected only if the same worker is still held, since a stop or restart of
				// the service in the meantime removes or replaces it.
				if (workers.get(device.getMacAddress()) == worker) {
					connectWorker(worker, device);
				}
			}
		}, RESTART_DELAY);
	}

	void setDataSyncing(boolean syncing) {
		this.dataSyncing = syncing;
	}

	private void startWorker(ProtocolHandler worker, LsDeviceInfo device) {
		// The listener is set before the worker is stored and connected, so its first event is
		// already routed here.
		worker.setEventListener(eventCallback);
		// Stored under the MAC, replacing any worker held there without disconnecting it.
		workers.put(device.getMacAddress(), worker);
		connectWorker(worker, device);
	}

	private void connectWorker(ProtocolHandler worker, LsDeviceInfo device) {
		String mac = device.getMacAddress();
		// A BluetoothDevice from the connection manager lets the worker connect with the
		// call-service flag; without one, or for a DeviceConnection, the worker connects by
		// address, which takes no such flag.
		BluetoothDevice remote = BluetoothConnectionManager.getInstance().getRemoteDevice(mac);
		// DeviceConnection connects by address only (its connect with a BluetoothDevice does nothing).
		if (remote != null && !(worker instanceof DeviceConnection)) {
			worker.connect(remote, StepQueueFactory.createQueue(device), isCallServiceEnabled(mac), OperatingStatus.SYNCING);
		} else {
			worker.connectByAddress(mac, StepQueueFactory.createQueue(device), OperatingStatus.SYNCING);
		}
	}

	/** The measure device whose MAC or broadcast id matches the key. */
	private LsDeviceInfo findDevice(String key) {
		// Both sides are normalized, and the first device whose MAC or broadcast id matches wins,
		// in the map's iteration order; a key that normalizes to null matches nothing.
		String normalized = UuidUtils.normalizeKey(key);
		if (normalized == null)
			return null;
		for (LsDeviceInfo device : deviceInfoMap.values()) {
			if (normalized.equals(UuidUtils.normalizeKey(device.getMacAddress()))
					|| normalized.equals(UuidUtils.normalizeKey(device.getBroadcastID()))) {
				return device;
			}
		}
		return null;
	}

	/** Runs on the main thread: the arg1 codes are those DeviceEventCallback posts. */
	void handleDeviceEvent(Message msg) {
		// One snapshot of the volatile callback, so a stop during dispatch cannot null it halfway
		// through.
		ReceiveDataCallback callback = dataCallback;
		// Every case needs the object, so events without one are dropped.
		if (msg == null || msg.obj == null)
			return;
		switch (msg.arg1) {
		case 2:
			if (callback != null)
				dispatchMeasureData((HandlerMessage) msg.obj, callback);
			break;
		case 4:
			// An arg2 of 1 gives UNAVAILABLE and any other value AVAILABLE; the state is only
			// logged.
			CallerServiceState state = msg.arg2 == 1 ? CallerServiceState.UNAVAILABLE : CallerServiceState.AVAILABLE;
			logInfo("caller service state of " + msg.obj + " >> " + state);
			break;
		case 5: {
			HandlerMessage message = (HandlerMessage) msg.obj;
			LsDeviceInfo device = findDevice(message.getMacAddress());
			// call-push workers are not measure connections; the app knows a device by its device id
			// (an A6 scale's comes with its login), by its MAC before it has one
			if (callback != null && device != null && !(message.getProtocolHandler() instanceof CallPushWorker))
				callback.onDeviceConnectStateChange(message.getConnectState(),
						device.getDeviceId() == null ? device.getMacAddress() : device.getDeviceId());
			break;
		}
		case 7: {
			LsDeviceInfo device = (LsDeviceInfo) msg.obj;
			// Replaces the stored device only for a MAC already held, so device info never adds a
			// measure device; the callback receives it either way.
			if (device.getMacAddress() != null && deviceInfoMap.containsKey(device.getMacAddress()))
				deviceInfoMap.put(device.getMacAddress(), device);
			if (callback != null)
				callback.onReceiveDeviceInfo(device);
			break;
		}
		case 12: {
			HandlerMessage message = (HandlerMessage) msg.obj;
			if (callback != null)
				callback.onReceiveUserInfoUpdated(message.getLsDevice(), message.getUserInfoType());
			break;
		}
		case 16: {
			HandlerMessage message = (HandlerMessage) msg.obj;
			if (callback != null)
				callback.onReceiveDeviceProperty(message.getLsDevice(), (BaseDeviceProperty) message.getData(),
						message.getPacketType());
			break;
		}
		case 17:
			if (callback != null)
				dispatchDeviceData(msg.obj, callback);
			break;
		default:
			logInfo("unhandled message >> " + msg.arg1);
			break;
		}
	}

	/** Results decoded by the generic devices' DeviceDataParser. */
	private void dispatchDeviceData(Object data, ReceiveDataCallback callback) {
		// The types are checked in this order; anything else is only logged.
		if (data instanceof WeightData_A3) {
			callback.onReceiveWeightData_A3((WeightData_A3) data);
		} else if (data instanceof WeightData_A2) {
			callback.onReceiveWeightData_A2((WeightData_A2) data);
		} else if (data instanceof HeightData) {
			callback.onReceiveHeightData((HeightData) data);
		} else if (data instanceof BloodPressureData) {
			callback.onReceiveBloodPressureData((BloodPressureData) data);
		} else if (data instanceof KitchenScaleData) {
			callback.onReceiveKitchenScaleData((KitchenScaleData) data);
		} else if (data instanceof PedometerData) {
			callback.onReceivePedometerData((PedometerData) data);
		} else {
			logInfo("unhandled device data >> " + data);
		}
	}

	/** Hex packets of the pedometer, A6 and WeChat workers, decoded by their packet type. */
	private void dispatchMeasureData(HandlerMessage message, ReceiveDataCallback callback) {
		PacketProfile type = message.getPacketType();
		// The packet data is a hex string for every type handled here.
		String hex = (String) message.getData();
		if (PacketProfile.DEVICE_A6_WEIGHT_DATA == type) {
			// a record too short to hold its status is dropped, as DeviceDataParser drops it
			WeightData_A3 weight = ByteParser.parseWeightA3(HexUtils.hexToBytes(hex));
			// Before delivery the record is stamped with the sending device's serial, broadcast id
			// and device id.
			if (weight != null) {
				LsDeviceInfo device = message.getLsDevice();
				weight.setDeviceSn(device.getDeviceSn());
				weight.setBroadcastId(device.getBroadcastID());
				weight.setDeviceId(device.getDeviceId());
				callback.onReceiveWeightData_A3(weight);
			}
			return;
		}
		if (PacketProfile.REAL_TIME_MEASURE_DATA == type) {
			// The heart rate comes from parseHeartRate and is null when the hex cannot be decoded;
			// the raw hex goes along with it.
			callback.onReceivePedometerMeasureData(parseHeartRate(hex), type, hex);
			return;
		}
		if (PacketProfile.DAILY_MEASUREMENT_DATA == type) {
			// Each daily record goes to the callback first, then the whole list goes to the
			// history receiver with the raw bytes; an empty list is not passed on.
			List list = MeasurementParser.parseList(PedometerData.class, message);
			for (Object item : list) {
				callback.onReceivePedometerData((PedometerData) item);
			}
			if (!list.isEmpty())
				historyReceiver.handleHistoryData(message.getLsDevice(), list, callback, HexUtils.hexToBytes(hex));
			return;
		}
		// For the remaining types, weight and glucose data go to their own callbacks; anything
		// else, including null from a type with no class, goes to onReceivePedometerMeasureData
		// with its hex, after the history receiver has seen any non-null data.
		Class clazz = getMeasureDataClass(type);
		Object data = clazz == null ? null : MeasurementParser.parseObject(clazz, message);
		if (data instanceof WeightData_A2) {
			callback.onReceiveWeightData_A2((WeightData_A2) data);
		} else if (data instanceof BloodGlucoseData) {
			callback.onReceiveBloodGlucoseData((BloodGlucoseData) data);
		} else {
			if (data != null)
				historyReceiver.handleHistoryData(message.getLsDevice(), data, callback, HexUtils.hexToBytes(hex));
			callback.onReceivePedometerMeasureData(data, type, hex);
		}
	}

	private static Class getMeasureDataClass(PacketProfile type) {
		if (type == null)
			return null;
		switch (type) {
		case PEDOMETER_DEVIE_INFO:
			return PedometerInfo.class;
		case SLEEP_DATA:
			return PedometerSleepData.class;
		case WEIGHT_DATA_CC:
		case WEIGHT_DATA_C3:
			// Both weight packet types decode to the same class.
			return WeightData_A2.class;
		case GLUCOSE_METER_98:
		case GLUCOSE_METER_99:
			return BloodGlucoseData.class;
		default:
			return null;
		}
	}

	/**
	 * Standard heart-rate measurement: flags byte, then the rate as one byte, or as two bytes
	 * (little endian) when flag bit 0 is set. Null for a short or malformed value.
	 */
	static Integer parseHeartRate(String hex) {
		try {
			// Example: "014E00" has flags 0x01, so the two rate bytes are swapped into "004E",
			// which is 78; "004E" has flags 0x00 and gives 0x4E, also 78.
			int flags = Integer.parseInt(hex.substring(0, 2), 16);
			if ((flags & 1) == 0)
				return Integer.parseInt(hex.substring(2, 4), 16);
			return Integer.parseInt(hex.substring(4, 6) + hex.substring(2, 4), 16);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
