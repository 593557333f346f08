/*
 * Runs one Bluetooth LE scan at a time and turns its advertisements into LsDeviceInfo objects for
 * the search caller. Raw scan callbacks are reduced to a BleScanResults and handed to
 * ScanResultCallback, and the results are handled on the main-thread handler. There each result is
 * classified by toDeviceInfo, filtered by broadcast type, cached by MAC address and reported.
 * startSearch, stopSearch, stopScanner and the failure callback share the scanner field, which is
 * non-null while a scan started here is taken to be running.
 */
package com.calrovia.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the device search: a Bluetooth LE scan whose results reach {@link #handler} through
 * ScanResultCallback, are kept per MAC address, and, when the advertisement carries the service of
 * a device type asked for and the broadcast type asked for, are handed to the
 * {@link SearchCallback} as an LsDeviceInfo.
 * <p>
 * The advertisement's manufacturer-specific data (after its 2-byte company id) tells what the
 * device info carries:
 * <pre>
 * broadcast id (4) | status (1) | max user quantity (1) | unit (1)
 * status: bit 0 pair mode (pair status 1), bit 1 registered (register status 1),
 *         bit 2 binding supported
 * unit:   DeviceUnit value (0 mmHg, 1 kPa), kept for blood-pressure monitors
 * </pre>
 * The broadcast id is kept in hex, as pairing writes it back (DeviceCommandEncoder.getBroadcastIdCommand);
 * the max user quantity is the number of users an A3 scale reports while pairing. Shorter data
 * leaves the values unset.
 */
public class ScanResultManager {

	/**
	 * Created lazily, under the class lock, by getInstance.
	 */
	private static ScanResultManager instance;

	/** Scan results (arg1 3) and scan stops (arg1 4) from ScanResultCallback. */
	Handler handler;

	/**
	 * Only results that pass the type and broadcast filters are stored. A newer advertisement from
	 * the same address replaces the older one, and entries stay until removeScanResult or clear.
	 */
	private final Map<String, BleScanResults> scanResults = new ConcurrentHashMap<String, BleScanResults>();
	/**
	 * Raw results and stops pass through this object rather than going straight to the handler
	 * code.
	 */
	private final BleScanCallback scanResultCallback = new ScanResultCallback(this);
	/**
	 * The search state is set together by startSearch and read on the main thread by
	 * handleScanResults.
	 */
	private SearchCallback searchCallback;
	private List<DeviceType> deviceTypes;
	private BroadcastType broadcastType;
	private BluetoothLeScanner scanner;

	private final ScanCallback leScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			List<UUID> services = new ArrayList<UUID>();
			ScanRecord record = result.getScanRecord();
			String name = result.getDevice().getName();
			byte[] data = null;
			if (record != null) {
				if (record.getManufacturerSpecificData() != null && record.getManufacturerSpecificData().size() > 0) {
					// When several manufacturer entries are present, valueAt(0) is the one with
					// the lowest company id. The array starts after the company id.
					data = record.getManufacturerSpecificData().valueAt(0);
				}
				if (record.getServiceUuids() != null) {
					for (ParcelUuid uuid : record.getServiceUuids()) {
						services.add(uuid.getUuid());
					}
				}
				// The name in the advertisement is preferred over the name the system gives for
				// the device.
				if (record.getDeviceName() != null) {
					name = record.getDeviceName();
				}
			}
			scanResultCallback.onScanResult(new BleScanResults(result.getDevice(), name, services, data));
		}

		@Override
		public void onScanFailed(int errorCode) {
			// Cleared first, so the stop message can clear the search callback and a later
			// startSearch does not stop a scan that failed.
			scanner = null;
			scanResultCallback.onScanStopped();
		}
	};

	private ScanResultManager() {
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == 3) {
					handleScanResults((BleScanResults) msg.obj);
				} else if (msg.arg1 == 4 && scanner == null) {
					// A search started again since this stop keeps its callback.
					searchCallback = null;
				}
			}
		};
	}

	public static synchronized ScanResultManager getInstance() {
		if (instance == null) {
			instance = new ScanResultManager();
		}
		return instance;
	}

	/**
	 * Starts a search for the given device types (null or empty: every known type) and broadcast type
	 * (null: all); a search already running is replaced. False when Bluetooth is off or has no LE
	 * scanner.
	 */
	public synchronized boolean startSearch(SearchCallback callback, List<DeviceType> types, BroadcastType broadcastType) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (callback == null || adapter == null || !adapter.isEnabled()) {
			return false;
		}
		// Any running scan is stopped without reporting a stop to the old search.
		stopScanner();
		BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
		if (leScanner == null) {
			return false;
		}
		this.searchCallback = callback;
		this.deviceTypes = types;
		this.broadcastType = broadcastType;
		this.scanner = leScanner;
		// The scan starts with no filters; all filtering happens in handleScanResults.
		leScanner.startScan(leScanCallback);
		return true;
	}

	public synchronized void stopSearch() {
		// A stop is reported only when a scan was running, so a second stopSearch is silent.
		if (stopScanner()) {
			scanResultCallback.onScanStopped();
		}
	}

	private boolean stopScanner() {
		if (scanner == null) {
			return false;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Android rejects stopScan while Bluetooth is off, but the reference is dropped either
		// way.
		if (adapter != null && adapter.isEnabled()) {
			scanner.stopScan(leScanCallback);
		}
		scanner = null;
		return true;
	}

	public BleScanResults getScanResult(String macAddress) {
		// The null check is needed because ConcurrentHashMap.get throws on a null key.
		return macAddress == null ? null : scanResults.get(macAddress);
	}

	public void removeScanResult(String macAddress) {
		if (macAddress != null) {
			scanResults.remove(macAddress);
		}
	}

	public void clear() {
		scanResults.clear();
	}

	private void handleScanResults(BleScanResults results) {
		LsDeviceInfo device = toDeviceInfo(results, deviceTypes);
		// PAIR keeps only devices in pair mode (pair status 1) and NORMAL only the others; a null
		// broadcast type keeps every device. && binds tighter than ||, so each pair of comparisons
		// forms one test.
		if (device == null || broadcastType == BroadcastType.PAIR && device.getPairStatus() != 1
				|| broadcastType == BroadcastType.NORMAL && device.getPairStatus() == 1) {
			return;
		}
		// Stored before the callback, so the caller can fetch the raw result with getScanResult
		// while handling it.
		scanResults.put(device.getMacAddress(), results);
		if (searchCallback != null) {
			searchCallback.onSearchResults(device);
		}
	}

	/**
	 * The device an advertisement shows, or null when none of its services belongs to the types
	 * asked for. A service listed for several types (the WeChat one) takes the type asked for.
	 */
	static LsDeviceInfo toDeviceInfo(BleScanResults results, List<DeviceType> types) {
		List<UUID> services = results.getServiceUuids();
		DeviceType deviceType = null;
		// The first service that maps to a type decides, and later services are not looked at.
		for (UUID service : services) {
			String uuid = service.toString();
			if (types == null || types.isEmpty()) {
				// With no types given, any service listed in deviceServiceMap qualifies.
				deviceType = (DeviceType) BleUuids.deviceServiceMap.get(uuid);
			} else {
				for (DeviceType type : types) {
					// Types are tried in list order, so a service shared by several types takes
					// the first listed type asked for.
					List typeServices = (List) BleUuids.marshalServiceUuid.get(BleUuids.marshalDeviceType.get(type));
					if (typeServices != null && typeServices.contains(uuid)) {
						deviceType = type;
						break;
					}
				}
			}
			if (deviceType != null) {
				break;
			}
		}
		if (deviceType == null) {
			return null;
		}
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(results.getDevice().getAddress());
		device.setDeviceName(results.getDeviceName());
		device.setDeviceType((String) BleUuids.marshalDeviceType.get(deviceType));
		// The protocol type is resolved from the whole service list, not only from the matching
		// service.
		device.setProtocolType(ProtocolResolver.getInstance().getProtocolType(services).toString());
		byte[] data = results.getManufacturerData();
		// No data, or fewer than 7 bytes, leaves the broadcast id, statuses, user quantity and
		// unit unset.
		if (data != null && data.length >= 7) {
			device.setBroadcastID(HexUtils.toHexString(new byte[] { data[0], data[1], data[2], data[3] }));
			// Example: status byte 0x05 gives pair status 1, register status 0 and binding
			// supported.
			device.setPairStatus(data[4] & 1);
			device.setRegisterStatus((data[4] >> 1) & 1);
			device.setSupportedBinding((data[4] & 4) != 0);
			// Masked so it reads 0 to 255: byte 0xFF gives 255, not -1.
			device.setMaxUserQuantity(data[5] & 0xff);
			if (DeviceType.SPHYGMOMANOMETER == deviceType) {
				// Any value other than the kPa one, unknown values included, is taken as mmHg.
				device.setDeviceUnit((data[6] == DeviceUnit.KPA.getUnitValue() ? DeviceUnit.KPA : DeviceUnit.MMHG).toString());
			}
		}
		return device;
	}
}
