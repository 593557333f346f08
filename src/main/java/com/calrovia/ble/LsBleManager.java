/*
 * Runs the SDK as a lazily created singleton. It must be initialized with a Context before it can
 * search, pair or receive data, and each of those entry points goes through isReady, which needs
 * the init flag and a usable adapter. Initialization wires one ManagerStatusListener into both the
 * pair and upgrade centres, so they and the data-receive calls share one volatile status field. A
 * broadcast receiver keeps the static Bluetooth state current. The class also overrides two
 * setting pushes to keep their values per device, and it derives body composition from a scale's
 * impedance reading.
 */
package com.calrovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightAppendData;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.SexType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.upgrade.UpgradeCentre;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.event.type.BleReportProfiles;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.pairing.PairCentre;
import com.calrovia.ble.scan.ScanResultManager;

import java.io.File;
import java.util.List;

/**
 * The core's manager: search, pairing, data receive and the settings of
 * {@link LSDeviceSettingProfiles}, each handed to its centre. Its status is FREE, DATA_RECEIVE
 * while the data-receive service runs, and whatever the pair and upgrade centres report through
 * {@link ManagerStatusListener}.
 */
public class LsBleManager extends LSDeviceSettingProfiles {

	/** The adapter's state (BluetoothAdapter.STATE_*), kept current from its broadcasts once initialized. */
	public static int currentBluetoothState;

	/**
	 * Created on the first getInstance call and never replaced afterward.
	 */
	private static LsBleManager instance;

	private Context context;
	/**
	 * Volatile so that a read on any thread sees the last status written, whether this class wrote
	 * it or the centres did through ManagerStatusListener.
	 */
	private volatile ManagerStatus managerStatus = ManagerStatus.FREE;

	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without the extra is read as STATE_OFF, so the stored state is always
			// overwritten by each broadcast.
			currentBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
			printLogMessage(getPrintLogInfo("bluetooth state changed=" + currentBluetoothState, 2));
		}
	};

	private LsBleManager() {
	}

	/**
	 * Synchronized so that two threads making the first call cannot each create an instance.
	 */
	public static synchronized LsBleManager getInstance() {
		if (instance == null) {
			instance = new LsBleManager();
		}
		return instance;
	}

	/**
	 * Binds the manager to the application: the adapter's state, the status of the pair and upgrade
	 * centres, the context of the upgrades and the push centre, and the action log (one file per
	 * start in the app's files).
	 */
	public synchronized void initialize(Context context) {
		if (context == null) {
			printLogMessage(getPrintLogInfo("failed to initialize,no context...", 1));
			return;
		}
		// A repeated initialize removes the receiver registered last time before registering it
		// again, so state broadcasts are not handled twice. The catch covers the case where the
		// old context no longer holds the registration.
		if (this.context != null) {
			try {
				this.context.unregisterReceiver(bluetoothStateReceiver);
			} catch (IllegalArgumentException e) {
				// registered with an application that is gone
			}
		}
		// The application context outlives activities, so keeping it avoids holding a finished
		// activity. The given context is used only when no application context is available.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		isSupportedLowEnergy = BluetoothConnectionManager.getInstance().isBluetoothSupported();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		currentBluetoothState = adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState();
		this.context.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		// One listener instance serves both centres, so a pairing and an upgrade both report into
		// the same managerStatus.
		ManagerStatusListener statusListener = new ManagerStatusListener(this);
		PairCentre.getInstance().setStatusListener(statusListener);
		UpgradeCentre.getInstance().setStatusListener(statusListener);
		UpgradeCentre.getInstance().initialize(this.context);
		DeviceUserInfoManager.getInstance().setContext(this.context);

		BleReportProfiles profiles = new BleReportProfiles(true);
		// The log profile writes under ble_log in the app's private files directory, and
		// getAppVersion may be null here.
		profiles.setFilePath(new File(this.context.getFilesDir(), "ble_log").getPath());
		profiles.setAppVersion(getAppVersion());
		LogDispatcher.getInstance().setReportProfiles(profiles);

		// Set only after all wiring is done, so isReady cannot pass while the centres or the log
		// still lack their context.
		initFlag = true;
		printLogMessage(getGeneralLogInfo(null, "initialize,bluetooth state=" + currentBluetoothState, LogLevel.Operating_Msg, null, true));
	}

	private String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives a null version instead of aborting initialize.
			return null;
		}
	}

	void setManagerStatus(ManagerStatus status, String reason) {
		// Logged before the assignment, so the line records both the old and the new status along
		// with the reason.
		printLogMessage(getPrintLogInfo("manager status " + managerStatus + " >> " + status + " ," + reason, 2));
		managerStatus = status;
	}

	public ManagerStatus getLsBleManagerStatus() {
		return managerStatus;
	}

	/** Initialized, and the adapter supports low energy and is on. */
	private boolean isReady(String operation) {
		if (initFlag && isBluetoothAvailable()) {
			return true;
		}
		// The log line carries both possible causes, initFlag and the adapter state, so a failure
		// can be traced to one of them.
		printLogMessage(getPrintLogInfo("failed to " + operation + ",initialized=" + initFlag + "; bluetooth state=" + currentBluetoothState, 1));
		return false;
	}

	/** Searches for devices of the given types (null or empty: all); results reach the callback. */
	public boolean searchLsDevice(SearchCallback callback, List<DeviceType> deviceTypes, BroadcastType broadcastType) {
		// Short-circuits: the scan starts only when the manager is ready, and the start is logged
		// only when ScanResultManager accepted it.
		if (!isReady("search device") || !ScanResultManager.getInstance().startSearch(callback, deviceTypes, broadcastType)) {
			return false;
		}
		printLogMessage(getGeneralLogInfo(null, "search device,types=" + deviceTypes + "; broadcast=" + broadcastType, LogLevel.Start_Scan, null, true));
		return true;
	}

	public void stopSearch() {
		ScanResultManager.getInstance().stopSearch();
	}

	/** Pairs with a device found by the search; the manager is PAIRING until the result. */
	public boolean pairingWithDevice(LsDeviceInfo device, PairCallback callback) {
		// Also short-circuits on isReady. The pair centre receives the application context that
		// initialize stored.
		return isReady("pair device") && PairCentre.getInstance().pairingWithDevice(context, device, callback);
	}

	/** Answers the device's request for its id (OperationCommand.CMD_DEVICE_ID) during pairing. */
	public boolean registeringDeviceID(String macAddress, String deviceId, DeviceRegisterState state) {
		// No ready check here: the call answers a pairing already under way, so it goes straight
		// to the pair centre.
		return PairCentre.getInstance().registeringDeviceID(macAddress, deviceId, state);
	}

	/** Answers an operation command of a pairing device (see PairCentre.inputOperationCommand). */
	public boolean inputOperationCommand(String macAddress, OperationCommand command, Object value) {
		return PairCentre.getInstance().inputOperationCommand(macAddress, command, value);
	}

	/** Replaces the devices the data-receive service connects to; null clears them. */
	public void setMeasureDevice(List<LsDeviceInfo> devices) {
		DataReceiveManager.getInstance().setMeasureDevice(devices);
	}

	public boolean addMeasureDevice(LsDeviceInfo device) {
		return DataReceiveManager.getInstance().addMeasureDevice(device);
	}

	/** Connects the measure devices and hands their data to the callback; the manager is DATA_RECEIVE. */
	public boolean startDataReceiveService(ReceiveDataCallback callback) {
		// Starts nothing unless ready, and the service receives the application context stored by
		// initialize.
		if (!isReady("start data receive service")
				|| !DataReceiveManager.getInstance().startDataReceiveService(context, callback)) {
			return false;
		}
		// Set only after the service accepted the start, so a refused start leaves the status as
		// it was.
		setManagerStatus(ManagerStatus.DATA_RECEIVE, "start data receive service");
		printLogMessage(getGeneralLogInfo(null, "start data receive service", LogLevel.Start_Service, null, true));
		return true;
	}

	public void stopDataReceiveService() {
		DataReceiveManager.getInstance().stopDataReceiveService();
		printLogMessage(getGeneralLogInfo(null, "stop data receive service", LogLevel.Stop_Service, null, true));
		// Only DATA_RECEIVE is reset, so this stop does not overwrite a status that the pair or
		// upgrade centre set in the meantime.
		if (ManagerStatus.DATA_RECEIVE == managerStatus) {
			setManagerStatus(ManagerStatus.FREE, "stop data receive service");
		}
	}

	/** The user info is also kept for the device, which the pedometer workers write at their sync. */
	@Override
	public void updatePedometerUserInfo(String macAddress, PedometerUserInfo userInfo, OnSettingListener callback) {
		// Stored before the push, so the value stays with the device even if the push itself
		// fails.
		DeviceUserInfoManager.getInstance().setUserInfo(macAddress, ProductUserInfoType.PEDOMETER_USER_INFO, userInfo);
		super.updatePedometerUserInfo(macAddress, userInfo, callback);
	}

	/** The alarm clocks are also kept for the device while switched on, for the workers to write. */
	@Override
	public void updatePedometerAlarmClock(String macAddress, boolean isOpen, List alarmClockList, OnSettingListener callback) {
		// Switching the clocks off stores null for the device instead of the list, while the push
		// still sends the flag and the list.
		DeviceUserInfoManager.getInstance().setUserInfo(macAddress, ProductUserInfoType.PEDOMETER_ALARM_CLOCK, isOpen ? alarmClockList : null);
		super.updatePedometerAlarmClock(macAddress, isOpen, alarmClockList, callback);
	}

	/**
	 * Body composition from a bioimpedance reading; null without a weight, height or impedance
	 * (the scale sends impedance 0 when it measured none). Weight in kg, height in m, impedance in ohm.
	 * <p>
	 * Basis: the fat-free mass (FFM) comes from the impedance index H²/R (H in cm), by the
	 * single-frequency regressions of Sun et al. 2003 (NHANES III) for the general population, and
	 * by the equation for trained athletes of Oppliger et al. 1991 (FFM = 1.949 + 0.701 W + 0.186 H²/R)
	 * when the athlete flag is set, as the general regressions overstate their fat. The FFM is split by
	 * the reference composition of the fat-free body (Brozek 1963: water 73.8 %, protein 19.4 %,
	 * mineral 6.8 %, given as the bone mass). Muscle is the skeletal muscle mass of Janssen et al. 2000
	 * (0.401 H²/R + 3.825 male - 0.071 age + 5.102). Visceral fat is a plain level, not a measured
	 * area: the fat mass per height² (kg/m²), weighted 0.7 for women, whose fat lies less in the
	 * abdomen, plus 0.1 per year of age over 20; at least 1.
	 */
	public WeightAppendData parseAdiposeData(SexType sex, double weight, double height, int age, double impedance,
			boolean isAthlete) {
		if (weight <= 0 || height <= 0 || impedance <= 0) {
			return null;
		}
		// Any value other than MALE, including a null sex, takes the female coefficients.
		boolean male = SexType.MALE == sex;
		double heightCm = height * 100;
		// The index uses height in cm. For example, 1.75 m and 500 ohm give 175 * 175 / 500 =
		// 61.25.
		double index = heightCm * heightCm / impedance;
		double fatFreeMass;
		// The athlete equation ignores sex, but sex still changes muscle and visceral fat below.
		if (isAthlete) {
			fatFreeMass = 1.949 + 0.701 * weight + 0.186 * index;
		} else if (male) {
			fatFreeMass = -10.678 + 0.652 * index + 0.262 * weight + 0.015 * impedance;
		} else {
			fatFreeMass = -9.529 + 0.696 * index + 0.168 * weight + 0.016 * impedance;
		}
		// Clamped to the range 0..weight, so the fat mass derived next is never negative and never
		// above the weight.
		fatFreeMass = Math.max(0, Math.min(weight, fatFreeMass));
		double fatMass = weight - fatFreeMass;
		// Not clamped here; a negative result is raised to 0 only when its ratio is set.
		double muscleMass = 0.401 * index + (male ? 3.825 : 0) - 0.071 * age + 5.102;

		// Worked example for a male, 70 kg, 1.75 m, age 30, 500 ohm, not an athlete: FFM = -10.678
		// + 0.652 * 61.25 + 0.262 * 70 + 0.015 * 500, about 55.10 kg. That gives fat of 14.90 kg
		// and muscle of about 31.36 kg.
		WeightAppendData data = new WeightAppendData();
		// For the example: fat 21.3 %, water 58.1 %, protein 15.3 %, bone 3.75 kg (a mass, not a
		// ratio), muscle 44.8 %.
		data.setBodyFatRatio(fatMass / weight * 100);
		data.setBodyWaterRatio(0.738 * fatFreeMass / weight * 100);
		data.setProteinContent(0.194 * fatFreeMass / weight * 100);
		data.setBoneDensity(0.068 * fatFreeMass);
		data.setMuscleMassRatio(Math.max(0, muscleMass) / weight * 100);
		// Example: 14.90 / 1.75² is about 4.87, plus 0.1 * 10 years over 20, for 5.87. An age
		// under 20 adds nothing.
		double visceralFat = fatMass / (height * height) * (male ? 1 : 0.7) + 0.1 * Math.max(0, age - 20);
		// The floor of 1 also covers a fat mass of 0, which happens when the FFM was clamped to
		// the weight.
		data.setVisceralFat(Math.max(1, visceralFat));
		return data;
	}
}
