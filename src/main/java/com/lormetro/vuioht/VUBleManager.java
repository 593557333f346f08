/*
 * Central singleton that manages Bluetooth LE measurement devices, and init() must run first
 * because it fetches the adapter, registers the local broadcast receiver, loads the persisted
 * observed-device map and creates the lists, map and Handler the other methods use. Scanning runs
 * an unfiltered low-latency scan and applies caller filters, name rules and service-UUID
 * classification in code, while also feeding advertisements of observed devices to a parser.
 * connect() either builds one GATT profile processor per requested function type around a shared
 * BleDeviceConnection, or, for fat-scale devices, runs a search, pair and receive flow through
 * LsBleManager. Processors report by MAC address through one shared internal listener, which
 * resolves the device in connectedDeviceList and forwards typed results to the caller's
 * measurement listener. Connection-state broadcasts update the observed devices,
 * connectedDeviceList and connectionMap, and drive the connection-state listener.
 */
package com.lormetro.vuioht;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.PairCallback;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PairedConfirmInfo;
import com.calrovia.ble.bean.WeightAppendData;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.SexType;
import com.lormetro.vuioht.ble.BleDeviceConnection;
import com.lormetro.vuioht.advertisement.BleAdvertisementReceiver;
import com.lormetro.vuioht.advertisement.ThermometerAdvertisementReceiver;
import com.lormetro.vuioht.bloodpressure.BloodPressureProcessor;
import com.lormetro.vuioht.bloodpressure.BloodPressureProfileProcessor;
import com.lormetro.vuioht.bloodpressure.DeviceInfoProcessor;
import com.lormetro.vuioht.bloodpressure.EmptyProfileProcessor;
import com.lormetro.vuioht.bloodpressure.FudakangTemperatureProcessor;
import com.lormetro.vuioht.bloodpressure.GattProfileProcessor;
import com.lormetro.vuioht.bloodpressure.GlucoseProfileProcessor;
import com.lormetro.vuioht.bloodpressure.GoldenWeightProcessor;
import com.lormetro.vuioht.bloodpressure.HC700Processor;
import com.lormetro.vuioht.bloodpressure.Hs200Processor;
import com.lormetro.vuioht.bloodpressure.Sa310Processor;
import com.lormetro.vuioht.bloodpressure.Sn210OldProcessor;
import com.lormetro.vuioht.bloodpressure.Sb210Processor;
import com.lormetro.vuioht.bloodpressure.X5Processor;
import com.lormetro.vuioht.model.device_data.AbsDeviceData;
import com.lormetro.vuioht.model.device_data.VUBloodPressure;
import com.lormetro.vuioht.model.device_data.VUBloodPressureExt;
import com.lormetro.vuioht.model.device_data.VUBloodPressureIntermediateCuff;
import com.lormetro.vuioht.model.device_data.VUDeviceInfo;
import com.lormetro.vuioht.model.device_data.VUGlucose;
import com.lormetro.vuioht.model.device_data.VUPulseOximetry;
import com.lormetro.vuioht.model.device_data.VUTemperature;
import com.lormetro.vuioht.model.device_data.VUWeight;
import com.lormetro.vuioht.utility.AppContext;
import com.lormetro.vuioht.utility.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Implements the advertisement listener so that a parser fed from scan results can hand decoded
 * readings back through onReceiveBleAdvertisement, which routes them to observed devices without
 * any GATT connection.
 */
public class VUBleManager implements BleAdvertisementReceiver.OnAdvertisementListener {

    /**
     * Internal callback keyed by MAC address string; every processor built in connect() receives
     * the single onBleDataReceivedListener instance below, which maps the id back to a VUBleDevice
     * before calling the public listener.
     */
    public interface OnBleDataReceivedListener {

        void onDataReceived(String id, AbsDeviceData data);

        /**
         * Reports a failed measurement by the class of data that was expected, so
         * notifyMeasurementError can choose which public callback receives the error.
         */
        void onErrorReceived(String id, Class<? extends AbsDeviceData> dataClass, VUError error);

        /**
         * Carries a batch of stored records; recordClass names the element type and is forwarded
         * unchanged to onHistoryDataReceive.
         */
        void onRecordDataReceived(String id, List<? extends AbsDeviceData> recordList, Class recordClass);

        void onProgressUpdate(String id, int steps, int totalSteps);

        void onBloodPressureRawDataReceive(String id, int type, int data1, int data2);

        void onPulseOximetryPPGDataReceive(String id, ArrayList<Double> PPGList);

        void onSetDateTimeFinish(String id, boolean isResult);

    }

    /**
     * init() reports through this with one of the SDK_INIT_ codes and a text message; passing null
     * to init throws a RuntimeException before anything is set up.
     */
    public interface VUOnSDKInitFinishListener {

        // 必須回應是否成功
        void onSdkInitFinish(int result, String message);
    }

    /**
     * Driven from two sources: the local broadcast receiver for GATT connections of observed
     * devices, and the LsBleManager connect-state callback for fat-scale devices.
     */
    public interface VUOnConnectionStateChangeListener {

        void onConnectionReady(VUBleDevice device);

        void onTimeoutExpired(VUBleDevice device);

        /**
         * status is the EXTRA_BLE_STATUS value of the disconnect broadcast, 0 when the extra is
         * absent; fat-scale disconnects pass 0.
         */
        void onDisconnected(VUBleDevice device, int status);
    }

    /**
     * 測量資料回應的Callback，所有測量設備都透過這Callback接收資料
     */
    public interface VUOnMeasurementReceiveListener {

        /**
         * This class passes either a value with a null error, from notifyMeasurement, or a null
         * value with an error, from notifyMeasurementError, to each of these measurement
         * callbacks.
         */
        void onGlucoseReceive(VUBleDevice device, VUGlucose glucose, VUError error);

        void onPulseOximetryReceive(VUBleDevice device, VUPulseOximetry pulseOximetry, VUError error);

        void onBloodPressureReceive(VUBleDevice device, VUBloodPressure bloodPressure, VUError error);

        void onBloodPressureIntermediateCuffReceive(VUBleDevice device, int intermediateCuff);

        void onTemperatureReceive(VUBleDevice device, VUTemperature temperature, VUError error);

        void onWeightReceive(VUBleDevice device, VUWeight weight, VUError error);

        /**
         * recordList is not null here, because dispatchHistoryData drops null lists; it may still
         * be empty.
         */
        void onHistoryDataReceive(VUBleDevice device, List<? extends AbsDeviceData> recordList, Class recordClass);

        void onProgressUpdate(VUBleDevice device, int steps, int totalSteps);

        void onBloodPressureRawDataReceive(VUBleDevice device, int type, int data1, int data2);

        void onPulseOximetryPPGDataReceive(VUBleDevice device, ArrayList<Double> PPGList, VUError error);

        void onSetDateTimeFinish(VUBleDevice device, boolean isResult);
    }

    /**
     * Results of onRequestPermissionsResult; ALWAYS_DENIED means the denial came with
     * shouldShowRequestPermissionRationale returning false.
     */
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = 1;
    public static final int PERMISSION_ALWAYS_DENIED = 2;

    /**
     * Passed to the scan listener's onScanFailed by startScan when no location permission is held.
     */
    public static final int SCAN_FAILED_NO_PERMISSION = -1;

    /**
     * Result codes handed to VUOnSDKInitFinishListener.onSdkInitFinish by init().
     */
    public static final int SDK_INIT_SUCCESS = 0;
    public static final int SDK_INIT_ERROR_BLE_ERROR = 1;
    public static final int SDK_INIT_ERROR = 2;

    /**
     * Request code shared by both requestLocationPermission overloads and checked by both
     * onRequestPermissionsResult overloads; any other code yields PERMISSION_DENIED.
     */
    private final static int locationRequestCode = 100;

    /**
     * Guards startScanInternal against a second start; cleared by stopScanInternal, which both
     * stopScan and the timeout task call.
     */
    private boolean scanning = false;
    /**
     * Set at the end of a successful init() and cleared by terminate(); while true, init() only
     * reports success again.
     */
    private boolean initialized = false;

    /**
     * Created lazily by getInstance() and held statically; terminate() resets the manager's state
     * but keeps this reference.
     */
    private static VUBleManager instance;

    private BluetoothAdapter bluetoothAdapter;
    private BleScanCallback scanCallback;
    private VUScanCallback scanListener;
    private VUOnConnectionStateChangeListener connectionStateListener;
    private VUOnMeasurementReceiveListener measurementReceiveListener;
    private LocalBroadcastManager localBroadcastManager;
    private List<VUBleScanFilter> scanFilters;

    /**
     * Fat-scale devices with a connect in progress through LsBleManager; membership makes repeated
     * connect() calls return true without a new search, and the DISCONNECTED state removes the
     * entry.
     */
    private ArrayList<VUBleDevice> connectingLsDeviceList;
    /**
     * Observed devices that received a GATT connected broadcast; findConnectedDevice searches only
     * this list, so processor data for any other device is dropped.
     */
    private ArrayList<VUBleDevice> connectedDeviceList;
    /**
     * One BleDeviceConnection per MAC address for GATT devices; an existing entry makes connect()
     * refuse, and the disconnect or timeout broadcast removes and releases it.
     */
    private HashMap<String, BleDeviceConnection> connectionMap;

    /**
     * Caller-chosen key to observed device, persisted as JSON in SharedPreferences; the broadcast
     * receiver and advertisement dispatch recognise only devices found here.
     */
    private HashMap<String, VUBleDevice> observeDeviceMap;

    /**
     * Created in init() with no Looper argument, so it binds to the calling thread's Looper and
     * the scan timeout runs on that thread.
     */
    private Handler handler;

    /**
     * Posted by startScanInternal when a timeout is set; it stops the scan first, so the scanning
     * flag is already false when onScanFinish runs and the listener may start a new scan from
     * there.
     */
    private final Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScanInternal();

            if (scanListener != null) {
                scanListener.onScanFinish();
            }
        }
    };

    /**
     * Body data used for BMI, basal metabolism and body-composition figures of weight readings;
     * null skips those calculations.
     */
    private VUUserInfo userInfo;

    // 所有Profile共用這一個OnBleDataReceivedListener，Caller匹配DeviceId來將資料送給相對應的Callback
    private final OnBleDataReceivedListener onBleDataReceivedListener = new OnBleDataReceivedListener() {
        // Device information replies update the device; any other data type becomes a measurement
        // callback through dispatchDeviceData.
        @Override
        public void onDataReceived(String id, AbsDeviceData data) {
            Log.v(TAG, "ble receive data " + id + " " + data.getClass().getSimpleName());

            // Only devices in connectedDeviceList match, and that list holds observed devices
            // after a GATT connected broadcast; readings for a device that is not observed are
            // logged and then dropped.
            VUBleDevice device = findConnectedDevice(id);
            if (device != null) {
                dispatchDeviceData(device, data);
            }
        }

        @Override
        public void onErrorReceived(String id, Class<? extends AbsDeviceData> dataClass, VUError error) {
            Log.v(TAG, "ble receive error " + id + " " + dataClass.getSimpleName() + " " + error.toString());

            VUBleDevice device = findConnectedDevice(id);
            if (device != null) {
                notifyMeasurementError(device, dataClass, error);
            }
        }

        @Override
        public void onRecordDataReceived(String id, List<? extends AbsDeviceData> recordList, Class recordClass) {
            Log.v(TAG, "ble receive record " + id + " " + recordClass.getSimpleName() + " " + recordList.size());

            VUBleDevice device = findConnectedDevice(id);
            if (device != null) {
                dispatchHistoryData(device, recordList, recordClass);
            }
        }

        @Override
        public void onProgressUpdate(String id, int steps, int totalSteps) {
            Log.v(TAG, "ble progress update " + id + " " + steps + " " + totalSteps);
            VUBleDevice device = findConnectedDevice(id);
            if (device != null && measurementReceiveListener != null) {
                measurementReceiveListener.onProgressUpdate(device, totalSteps, steps);
            }
        }

        @Override
        public void onBloodPressureRawDataReceive(String id, int type, int data1, int data2) {
            VUBleDevice device = findConnectedDevice(id);
            if (device != null && measurementReceiveListener != null) {
                measurementReceiveListener.onBloodPressureRawDataReceive(device, type, data1, data2);
            }
        }

        @Override
        public void onPulseOximetryPPGDataReceive(String id, ArrayList<Double> PPGList) {
            VUBleDevice device = findConnectedDevice(id);
            if (device != null && measurementReceiveListener != null) {
                measurementReceiveListener.onPulseOximetryPPGDataReceive(device, PPGList, null);
            }
        }

        @Override
        public void onSetDateTimeFinish(String id, boolean isResult) {
            VUBleDevice device = findConnectedDevice(id);
            if (device != null && measurementReceiveListener != null) {
                measurementReceiveListener.onSetDateTimeFinish(device, isResult);
            }
        }
    };

    /**
     * Receives every advertisement from the unfiltered scan started in startScanInternal; it first
     * feeds observed devices' advertisements to a parser, then applies the caller's filters and
     * builds a fresh VUBleDevice for the scan listener.
     */
    private class BleScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String macAddress = device.getAddress();
            String name = device.getName();
            // Devices that advertise no name are skipped entirely, both for advertisement parsing
            // and for scan results.
            if (TextUtils.isEmpty(name)) {
                return;
            }

            Log.v(TAG, "scan ble device " + macAddress + " " + name);

            // 將觀察中設備的廣播資料送到BleAdvertisementReceiver解析
            for (HashMap.Entry<String, VUBleDevice> entry : observeDeviceMap.entrySet()) {
                VUBleDevice observeDevice = entry.getValue();
                // An observed device is matched by MAC id; the parser type comes from the
                // advertised name, and only one advertisement type has a parser, so advertisements
                // of other observed devices are not parsed here.
                if (observeDevice.getId().equals(macAddress)) {
                    BLEAdvertisementType advType = getAdvertisementType(device.getName(), result);
                    BleAdvertisementReceiver advParser = getAdvertisementParser(advType);
                    if (advParser != null) {
                        Log.v(TAG, "\tparse advertisement data " + advParser.getClass().getSimpleName());
                        // The parser is a shared instance, so the listener is set on every use
                        // before parsing; decoded data comes back through
                        // onReceiveBleAdvertisement.
                        advParser.setListener(VUBleManager.this);
                        advParser.parseAdvertisement(device, result.getScanRecord());
                    }
                }
            }

            // Advertisement parsing for observed devices above runs even with no scan listener;
            // only result reporting needs one.
            if (scanListener == null) {
                return;
            }

            // Filtering happens here instead of in the scanner, using MAC, name and advertised
            // service UUIDs; with no filter list set every named device passes.
            if (!matchesScanFilter(device, result.getScanRecord().getServiceUuids())) {
                return;
            }

            Log.v(TAG, "\tmatch scan filter");

            // A new VUBleDevice is built for each advertisement, so the listener can receive the
            // same MAC many times during one scan, each time with the latest RSSI.
            VUBleDevice scannedDevice = new VUBleDevice();
            scannedDevice.setId(macAddress);
            scannedDevice.setRssi(result.getRssi());
            if (!TextUtils.isEmpty(name)) {
                scannedDevice.setName(name);
            }

            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                // Function types come from the advertised name and service UUIDs;
                // parseFunctionTypes holds the name rules that refine a UUID.
                List<BLEFunctionType> functionTypeList = parseFunctionTypes(scanRecord);
                scannedDevice.setFunctionTypes(functionTypeList);
            }

            BLEAdvertisementType advType = getAdvertisementType(scannedDevice.getName(), result);
            scannedDevice.setBleAdvertisementType(advType);

            // 將所有FunctionType都設為ConnectFunctionType
            List<BLEFunctionType> functionList = scannedDevice.getFunctionTypeList();
            // The connect list starts as a copy of all detected function types, so connect() on
            // this device requests every detected function unless the caller trims the list first.
            scannedDevice.setConnectFunctionTypeList(new ArrayList<>(functionList));

            scanListener.onScanResult(scannedDevice);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            Log.e(TAG, "scan failed " + errorCode);
            scanListener.onScanFailed(errorCode);
        }
    }

    private VUBleManager() {
    }

    /**
     * Lazily creates the single instance; init() must still run before most methods, since the
     * adapter, lists, map and Handler are created there.
     */
    public static VUBleManager getInstance() {
        if (instance == null) {
            instance = new VUBleManager();
        }
        return instance;
    }

    /**
     * Order matters: LsBleManager and AppContext are set up before the adapter check, and the
     * receiver is registered only once the adapter is known, so a Bluetooth failure returns before
     * any receiver, Handler or collection exists.
     */
    public void init(Context context, VUOnSDKInitFinishListener listener) {
        if (listener == null) {
            throw new RuntimeException("Must have OnSDKInitFinishListener");
        }

        // For a package not on the built-in list, a current time after a fixed cutoff makes the
        // listener receive SDK_INIT_ERROR.
        if (!isAuthorizedPackage(context)) {
            Calendar limitTime = Calendar.getInstance();
            limitTime.set(Calendar.YEAR, 2019);
            limitTime.set(Calendar.MONTH, Calendar.NOVEMBER);
            limitTime.set(Calendar.DAY_OF_MONTH, 30);
            limitTime.set(Calendar.HOUR_OF_DAY, 0);
            limitTime.set(Calendar.MINUTE, 0);
            limitTime.set(Calendar.SECOND, 0);
            Calendar currentTime = Calendar.getInstance();

            if (currentTime.after(limitTime)) {
                listener.onSdkInitFinish(SDK_INIT_ERROR,
                        "Evaluation Time's up. Please contact to Example Vendor https://www.vendor.example");
            }
        }

        // A repeat call reports success without re-registering or reloading anything; terminate()
        // clears the flag so the next init() rebuilds everything.
        if (initialized) {
            // 已經初始化過了
            listener.onSdkInitFinish(SDK_INIT_SUCCESS, "success");
            return;
        }

        LsBleManager.getInstance().initialize(context);

        // 設定全域Context
        AppContext.setContext(context);

        boolean success = initBluetoothAdapter();
        if (!success) {
            listener.onSdkInitFinish(SDK_INIT_ERROR_BLE_ERROR, "Bluetooth not initial success");
            return;
        }

        // LocalBroadcastManager delivers each broadcast once per registration, so any earlier
        // registration of this receiver is removed before registering it again.
        localBroadcastManager = LocalBroadcastManager.getInstance(AppContext.getContext());
        try {
            localBroadcastManager.unregisterReceiver(bluetoothEventReceiver);
        } catch (IllegalArgumentException e) {
            // 沒註冊時，呼叫unregisterReceiver會拋出IllegalArgumentException，這邊不需要管，直接註冊就好
        }
        localBroadcastManager.registerReceiver(bluetoothEventReceiver, createDataIntentFilter());

        // The scan callback and Handler are created here, so startScan, stopScan and close all
        // depend on a successful init().
        scanCallback = new BleScanCallback();
        handler = new Handler();

        // Restores the observed devices persisted by saveObserveDevices, which the receiver and
        // the advertisement path look devices up in.
        loadObserveDevices();

        // Connection collections are recreated on each full init, so entries from before
        // terminate() are discarded.
        connectionMap = new HashMap<>();
        connectingLsDeviceList = new ArrayList<>();
        connectedDeviceList = new ArrayList<>();

        initialized = true;

        listener.onSdkInitFinish(SDK_INIT_SUCCESS, "success");
    }

    /**
     * Returns false when the system has no Bluetooth service or no adapter; init() then reports
     * SDK_INIT_ERROR_BLE_ERROR.
     */
    private boolean initBluetoothAdapter() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) AppContext.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Hashes the package name into a name-based UUID with UUID.nameUUIDFromBytes and compares its
     * string form with three fixed values; getBytes uses the platform default charset.
     */
    private boolean isAuthorizedPackage(Context context) {
        String packageNameUuid = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString();

        return packageNameUuid.equals("53a81ca3-c07f-311b-a896-7bdd6e1748f4")
                || packageNameUuid.equals("4ae5807a-face-39c7-88ff-ee69031eda1d")
                || packageNameUuid.equals("3f4316a0-1045-307c-8ca6-7097e17019d7");
    }

    /**
     * Connections are disconnected, closed and released, and their devices dropped as
     * disconnected: a closed connection reports nothing later.
     */
    public void close() {
        // 停止搜尋，回收資源
        stopScan();

        // Each connection is torn down by disconnect, then close, then release; clearing the map
        // afterwards lets connect() open new connections to the same addresses.
        for (BleDeviceConnection connection : connectionMap.values()) {
            if (connection != null) {
                connection.disconnect();
                connection.close();
                connection.release();
            }
        }
        connectionMap.clear();
        // Only devices in connectedDeviceList get the disconnected state here, and no
        // connection-state listener is called.
        for (VUBleDevice device : connectedDeviceList) {
            device.setConnectionState(VUBleDevice.STATE_DISCONNECTED);
        }
        connectedDeviceList.clear();

        // The fat-scale path is stopped too and its connecting list cleared, so a later connect()
        // for a scale starts a new search.
        LsBleManager.getInstance().stopSearch();
        LsBleManager.getInstance().stopDataReceiveService();

        connectingLsDeviceList.clear();
    }

    /**
     * Runs close() and then drops the scan and connection-state listeners, the receiver and the
     * global context; the measurement listener and user info are not cleared and stay set for a
     * later init().
     */
    public void terminate() {
        // 回收全部資源
        close();

        for (BleDeviceConnection connection : connectionMap.values()) {
            if (connection != null) {
                connection.release();
            }
        }
        connectionMap.clear();

        scanListener = null;
        connectionStateListener = null;

        localBroadcastManager.unregisterReceiver(bluetoothEventReceiver);

        // After this AppContext holds no context, so methods that read it, such as the permission
        // and preference helpers, need init() again.
        AppContext.clearContext();
        initialized = false;
    }

    /**
     * Called by the advertisement parser with the MAC id; the reading is matched against observed
     * devices rather than connected ones, because it arrives without any GATT connection.
     */
    @Override
    public void onReceiveBleAdvertisement(String id, AbsDeviceData data) {
        VUBleDevice transmitDevice = findObserveDevice(id);
        if (transmitDevice != null) {
            dispatchDeviceData(transmitDevice, data);
        }
    }

    /**
     * 在Android6.0的設備上，獲取 {@link #startScan} 前，需先獲取位置權限，否則無法掃瞄到BLE裝置
     *
     * @return 是否已取得位置權限
     */
    public boolean isGetLocationPermission() {
        // Before Android 6.0 there are no runtime permissions, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Context context = AppContext.getContext().getApplicationContext();

        boolean hasCoarseLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasFineLocation = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Either coarse or fine location counts as granted, although requestLocationPermission
        // asks only for fine location.
        return hasCoarseLocation || hasFineLocation;
    }

    /**
     * 在Android6.0的裝置上，獲取位置權限的Request處理
     *
     * @return 已授權回傳{@value #PERMISSION_GRANTED}，未授權回傳{@value #PERMISSION_DENIED}，<br/>
     * 除了未授權之外，也回傳{@value #PERMISSION_ALWAYS_DENIED}已永遠拒絕，在此狀態下顯示使用者去App設定內開啟權限
     */
    public int onRequestPermissionsResult(@NonNull Activity activity, @NonNull int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == locationRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first result is read, since requestLocationPermission asks for a single
                // permission.
                return PERMISSION_GRANTED;
            } else {
                // After a denial, a false rationale answer means the user chose not to be asked
                // again, reported as PERMISSION_ALWAYS_DENIED; a true answer falls through to
                // PERMISSION_DENIED.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return PERMISSION_ALWAYS_DENIED;
                }
            }
        }

        // Also returned for any request code other than locationRequestCode.
        return PERMISSION_DENIED;
    }

    /**
     * 在Android6.0的裝置上，獲取 {@link #startScan} 前，需先獲取位置權限，否則無法掃瞄到BLE裝置
     *
     * @param activity 用來發出權限請求的Activity
     */
    public void requestLocationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Uses the shared request code so the matching onRequestPermissionsResult overload
        // recognises the answer.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
    }

    /**
     * Fragment variant with the same decision rules as the Activity overload.
     */
    public int onRequestPermissionsResult(@NonNull Fragment fragment, @NonNull int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == locationRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return PERMISSION_GRANTED;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !fragment.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return PERMISSION_ALWAYS_DENIED;
                }
            }
        }

        return PERMISSION_DENIED;
    }

    public void requestLocationPermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // Fragment.requestPermissions delivers the answer to that fragment's own
        // onRequestPermissionsResult, which should forward it to the overload above.
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
    }

    /**
     * 使用 {@link #startScan} 前，需先確認通過 {@link #isGetLocationPermission()} 取得位置權限，否則無法掃瞄到BLE裝置<br/>
     * 位置服務與位置權限是兩件事，兩邊都開啟才能掃描BLE
     *
     * @return 位置服務是否開啟
     */
    public boolean isLocationServiceEnable() {
        Context context = AppContext.getContext();

        // From Android 9 the LocationManager query is used; earlier versions read the
        // LOCATION_MODE secure setting, treating a missing value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }

    /**
     * 使用 {@link #startScan} 前，需先確認通過 {@link #isLocationServiceEnable()} 開啟位置服務，否則無法掃瞄到BLE裝置<br/>
     * 位置服務與位置權限是兩件事，兩邊都開啟才能掃描BLE
     *
     * @param activity 進入系統頁面，使用Activity不需要實作onActivityResult()，而是改使用onResume()來確認使用者是否回應
     */
    public void requestLocationService(Activity activity) {
        // Opens the system location settings page; nothing here records whether the user turned
        // the service on.
        Intent settingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(settingIntent);
    }

    /**
     * Lists every action the receiver handles; an action left out here never reaches
     * bluetoothEventReceiver even if its switch has a case for it.
     */
    private static IntentFilter createDataIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_CONNECT_TIMEOUT_EXPIRED");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_ON_CHARACTERISTIC_READ");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_ON_CHARACTERISTIC_WRITE");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_ON_DESCRIPTOR_READ");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_ON_DESCRIPTOR_WRITE");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_CHAR_NOTIFICATION");
        intentFilter.addAction("com.lormetro.managermentsdk.ACTION_GATT_CHAR_INDICATION");

        return intentFilter;
    }

    /**
     * Returns false before init(), when no adapter has been obtained; otherwise the adapter's own
     * state.
     */
    public boolean isEnabled() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Returns the adapter's answer to the enable request, or false before init().
     */
    public boolean enable() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.enable();
        }
        return false;
    }

    public boolean disable() {
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.disable();
        }
        return false;
    }

    /**
     * 只有符合過濾條件(mac/name/uuid)的設備，才會被搜尋到<br/>
     * 使用 {@link #startScan} 前，需先確認通過 {@link #isGetLocationPermission()} 取得位置權限，否則無法掃瞄到BLE裝置<br/>
     *
     * @param list            過濾條件，若是list是Null則不過濾
     * @param timeoutDuration 搜尋Scan執行秒數，若設定為0則不會停止搜尋Scan功能
     */
    public void startScan(List<VUBleScanFilter> list, int timeoutDuration) {
        // The permission check comes first, so scan filters and scan state stay untouched on
        // failure; the listener set by setScanCallback receives SCAN_FAILED_NO_PERMISSION.
        if (!isGetLocationPermission()) {
            scanListener.onScanFailed(SCAN_FAILED_NO_PERMISSION);
            return;
        }

        // A null list means no filtering; an empty list matches nothing, because matchesScanFilter
        // returns true only from inside its loop.
        scanFilters = list;
        // Seconds become milliseconds, for example 10 becomes 10000; 0 or a negative value posts
        // no timeout, so the scan runs until stopScan().
        startScanInternal(TimeUnit.SECONDS.toMillis(timeoutDuration));
    }

    // LS212-B走LifeSense SDK的Scan功能，找到指定Mac的設備後進行配對或連線
    private boolean searchRossmaxDevice(String macAddress) {
        // LsBleManager can run only one operation; when it is busy the search is skipped with a
        // log and false. The search stops as soon as the target MAC address is seen.
        if (ManagerStatus.FREE == LsBleManager.getInstance().getLsBleManagerStatus()) {
            // The search is limited to fat-scale device types and accepts all broadcast types.
            List<DeviceType> deviceTypeList = new ArrayList<>();
            deviceTypeList.add(DeviceType.FAT_SCALE);
            boolean success = LsBleManager.getInstance().searchLsDevice(new SearchCallback() {
                @Override
                public void onSearchResults(LsDeviceInfo lsDevice) {
                    Log.v(TAG, "lsDevice: ScanResult " + lsDevice.getDeviceName() + " " + lsDevice.getMacAddress());
                    // MAC strings are compared exactly, case included; the search stops at the
                    // first match and moves on to pairing or connecting.
                    if (lsDevice.getMacAddress().equals(macAddress)) {
                        LsBleManager.getInstance().stopSearch();
                        pairOrConnectDevice(lsDevice);
                    }
                }
            }, deviceTypeList, BroadcastType.ALL);

            Log.v(TAG, "lsDevice: start scan " + success);
            return success;

        } else {
            Log.e(TAG, "lsDevice: ManagerStatus not free, can't Scan ");
            return false;
        }
    }

    /**
     * Pairs first when the device reports pair status 1, or uses the A6 protocol with register
     * status 0; otherwise it goes straight to connectLsDevice.
     */
    private void pairOrConnectDevice(LsDeviceInfo lsDeviceInfo) {
        if (lsDeviceInfo.getPairStatus() == 1 || (ProtocolType.A6.toString().equalsIgnoreCase(lsDeviceInfo.getProtocolType()) && lsDeviceInfo.getRegisterStatus() == 0)) {
            Log.v(TAG, "lsDevice: pairWithDevice " + lsDeviceInfo.getDeviceName() + " " + lsDeviceInfo.getMacAddress());
            LsBleManager.getInstance().pairingWithDevice(lsDeviceInfo, new PairCallback() {
                @Override
                public void onPairResults(LsDeviceInfo deviceInfo, int status) {
                    // Only a non-null device with status 0 continues to connect; a failed pairing
                    // is only logged.
                    if (deviceInfo != null && status == 0) {
                        connectLsDevice(deviceInfo);
                    } else {
                        Log.v(TAG, "lsDevice: Pairing failed, please try again");
                    }
                }

                @Override
                public void onDeviceOperationCommandUpdate(String devMac, OperationCommand command, Object value) {
                    // During pairing the device asks for an ID, answered with one derived from its
                    // MAC, and for a pairing confirmation, answered with success and user number
                    // 0.
                    if (OperationCommand.CMD_DEVICE_ID == command) {
                        Log.v(TAG, "lsDevice: CMD_DEVICE_ID");
                        String deviceId = Utility.getLSDeviceIdFromMacAddress(devMac);
                        LsBleManager.getInstance().registeringDeviceID(devMac, deviceId, DeviceRegisterState.NORMAL_UNREGISTER);

                    } else if (OperationCommand.CMD_PAIRED_CONFIRM == command) {
                        Log.v(TAG, "lsDevice: CMD_PAIRED_CONFIRM");
                        PairedConfirmInfo pairedInfo = new PairedConfirmInfo(PairedConfirmState.PAIRING_SUCCESS);
                        pairedInfo.setUserNumber(0);
                        LsBleManager.getInstance().inputOperationCommand(devMac, command, pairedInfo);
                    }
                }
            });
        } else {
            Log.v(TAG, "lsDevice: device paired: " + lsDeviceInfo.getDeviceName() + " " + lsDeviceInfo.getMacAddress());
            connectLsDevice(lsDeviceInfo);
        }
    }

    /**
     * Only one scale is measured at a time: any running receive service is stopped and the measure
     * list reset before this device is added and the service restarted.
     */
    private void connectLsDevice(LsDeviceInfo lsDeviceInfo) {
        // 正在接收資料，表示已經連接，繼續等待資料接收
        if (LsBleManager.getInstance().getLsBleManagerStatus() == ManagerStatus.DATA_RECEIVE) {
            return;
        }

        Log.v(TAG, "lsDevice: CONNECT Device");
        LsBleManager.getInstance().stopDataReceiveService();
        LsBleManager.getInstance().setMeasureDevice(null);
        LsBleManager.getInstance().addMeasureDevice(lsDeviceInfo);

        LsBleManager.getInstance().startDataReceiveService(new ReceiveDataCallback() {
            @Override
            public void onReceiveWeightData_A3(WeightData_A3 data_A3) {
                Log.v(TAG, "lsDevice: receive A3 Data " + data_A3.getWeight());
                // The reading is stamped with the phone's current time, not a time taken from the
                // scale.
                VUWeight weight = new VUWeight();
                weight.setWeight(data_A3.getWeight());
                weight.setDate(new Date());

                WeightAppendData adiposeData = null;
                // Without user info the reading carries weight only; BMI, basal metabolism and
                // body composition need sex, height, age and the athlete flag.
                if (userInfo != null) {
                    SexType sex;
                    // Any sex other than Male is treated as female for the body-composition call.
                    if (userInfo.getSex() == VUUserInfo.Sex.Male) {
                        sex = SexType.MALE;
                    } else {
                        sex = SexType.FEMALE;
                    }
                    weight.setBMI(calculateBmi(data_A3.getWeight(), userInfo));
                    weight.setBasalMetabolism(calculateBasalMetabolism(data_A3.getWeight(), userInfo));

                    // Height is divided by 100 for this call, so 175 becomes 1.75; calculateBmi
                    // does the same division itself.
                    adiposeData = LsBleManager.getInstance().parseAdiposeData(sex,
                            data_A3.getWeight(),
                            userInfo.getHeight()/100.0,
                            userInfo.getAge(),
                            data_A3.getImpedance(),
                            userInfo.isAthlete());
                }

                // Each ratio is rounded to one decimal with roundToOneDecimal, so 23.456 becomes
                // 23.5.
                if (adiposeData != null) {
                    weight.setBodyFat(roundToOneDecimal(adiposeData.getBodyFatRatio()));
                    weight.setBodyWater(roundToOneDecimal(adiposeData.getBodyWaterRatio()));
                    weight.setBoneDensity(roundToOneDecimal(adiposeData.getBoneDensity()));
                    weight.setMuscleMass(roundToOneDecimal(adiposeData.getMuscleMassRatio()));
                    weight.setProteinContent(roundToOneDecimal(adiposeData.getProteinContent()));
                    weight.setVisceralFat(roundToOneDecimal(adiposeData.getVisceralFat()));
                }

                // The scale's device ID is mapped back to a MAC so the reading lands on the device
                // object connect() put in connectingLsDeviceList, if it is still there.
                String macAddress = Utility.getMacAddressFromLSDeviceId(data_A3.getDeviceId());
                VUBleDevice device = getOrCreateRossmaxDevice(macAddress);
                // Device info is filled with fixed manufacturer and model strings and the scale's
                // ID as serial, since this path has no DEVICE_INFO processor to read them.
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setId(macAddress);
                deviceInfo.setManufacturer("ROSSMAX");
                deviceInfo.setModel("LS212-B");
                deviceInfo.setSerial(data_A3.getDeviceId());
                device.setDeviceInfo(deviceInfo);

                // The weight then passes through notifyMeasurement, which recomputes BMI and basal
                // metabolism from user info, so they match the values set above while user info is
                // unchanged.
                dispatchDeviceData(device, weight);
            }

            @Override
            public void onDeviceConnectStateChange(DeviceConnectState state, String deviceId) {
                Log.v(TAG, "lsDevice: " + deviceId + " Connect State " + state);

                String macAddress = Utility.getMacAddressFromLSDeviceId(deviceId);
                VUBleDevice device = getOrCreateRossmaxDevice(macAddress);
                switch (state) {
                    // CONNECTED_SUCCESS marks the device ready directly; this path has no separate
                    // connected and services-discovered steps as the GATT path does.
                    case CONNECTED_SUCCESS:
                        device.setConnectionState(VUBleDevice.STATE_CONNECT_READY);
                        if (connectionStateListener != null) {
                            connectionStateListener.onConnectionReady(device);
                        }
                        break;

                    case DISCONNECTED:
                        // Removing the device from connectingLsDeviceList lets the next connect()
                        // start a new search; the listener's status is 0 on this path.
                        connectingLsDeviceList.remove(device);
                        device.setConnectionState(VUBleDevice.STATE_DISCONNECTED);
                        if (connectionStateListener != null) {
                            connectionStateListener.onDisconnected(device, 0);
                        }
                        break;

                    default:
                        break;
                }

            }
        });
    }

    /**
     * Returns 0.0 without user info, with zero height or with zero weight; otherwise weight over
     * the square of height/100, cast to float and rounded, so 70 and 175 give 70 / 3.0625 =
     * 22.857, reported as 22.9.
     */
    private double calculateBmi(double weight, VUUserInfo userInfo) {
        if (userInfo == null || userInfo.getHeight() == 0.0) {
            return 0.0;
        }
        if (weight == 0.0) {
            return 0.0;
        }
        return roundToOneDecimal((float) (weight / Math.pow(userInfo.getHeight()/100.0, 2)));
    }

    /**
     * Returns 0.0 when user info is missing or height, age or weight is zero. Male: 66 + 13.7w +
     * 5h - 6.8a, otherwise 655 + 9.6w + 1.8h - 4.7a; male 70, 175, 30 gives 66 + 959 + 875 - 204 =
     * 1696.0, female 60, 165, 30 gives 655 + 576 + 297 - 141 = 1387.0.
     */
    private double calculateBasalMetabolism(double weight, VUUserInfo userInfo) {
        if (userInfo == null || userInfo.getHeight() == 0.0 ||
                userInfo.getAge() == 0) {
            return 0.0;
        }

        if (weight == 0.0) {
            return 0.0;
        }

        double baseNumber;
        if (userInfo.getSex() == VUUserInfo.Sex.Male) {
            baseNumber = 66.0 + (13.7 * weight) + (5 * userInfo.getHeight() - 6.8 * userInfo.getAge());
        } else {
            baseNumber = 655.0 + (9.6 * weight) + (1.8 * userInfo.getHeight()) - (4.7 * userInfo.getAge());
        }

        return roundToOneDecimal(baseNumber);
    }

    /**
     * Scales by 10, rounds with Math.rint and scales back; rint sends halves to the even
     * neighbour, so 0.25 becomes 0.2 rather than 0.3.
     */
    private double roundToOneDecimal(double value) {
        return Math.rint(value * 10.0) / 10.0;
    }

    /**
     * Can be called with no scan running: it clears the flag, removes any pending timeout and asks
     * the scanner to stop.
     */
    public void stopScan() {
        stopScanInternal();
    }

    /**
     * Connect by MAC Address.
     *
     * @param device  當使用scan得到的device做連接時，須先將device.function設為connect.function<br/>
     *                而從監聽取得的device則無此問題<br/>
     *                device.connect.function為空時，則只連接基本功能
     * @param timeout 設定連線的Timeout
     * @return 已經連接成功或是連接中，回傳false表示執行時發生問題
     */
    public boolean connect(VUBleDevice device, int timeout) {
        if (device == null) {
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Bluetooth not open");
            return false;
        }

        // The id must be a valid MAC address, since it keys connectionMap and is matched against
        // broadcasts and processor reports.
        String bleAddress = device.getId();
        if (!Utility.isValidateMacAddress(bleAddress)) {
            return false;
        }

        // Devices with the fat-scale function type bypass BleDeviceConnection and go through
        // LsBleManager. They never get a connectionMap entry. A repeated connect while the device is
        // still in connectingLsDeviceList only logs and returns true; a search the core cannot
        // start returns false.
        if (device.getFunctionTypeList().contains(BLEFunctionType.ROSSMAX_FAT_SCALE)) {
            // Membership, decided by VUBleDevice equality, controls whether a new search starts; a
            // search that fails to start removes the device again so a later call can retry.
            if (connectingLsDeviceList.contains(device)) {
                Log.w(TAG, "lsDevice: " + device.getId() + " already connect");
            } else {
                Log.w(TAG, "lsDevice: " + device.getId() + " new connection");
                connectingLsDeviceList.add(device);
                if (!searchRossmaxDevice(device.getId())) {
                    connectingLsDeviceList.remove(device);
                    return false;
                }
            }

            // Rossmax的連線流程不同於一般，直接回傳不走後續流程
            return true;
        }

        // For GATT devices an existing entry, whether connected or still connecting, makes this
        // call return false without touching it.
        BleDeviceConnection connection = connectionMap.get(bleAddress);
        if (connection != null) {
            return false;
        }

        // DEVICE_INFO is removed and re-added at index 0 so it appears once and first, for example
        // [BLOOD_PRESSURE, DEVICE_INFO] becomes [DEVICE_INFO, BLOOD_PRESSURE].
        ArrayList<BLEFunctionType> connectFunctionTypeList = device.getConnectFunctionTypeList();
        if (connectFunctionTypeList != null) {
            connectFunctionTypeList.remove(BLEFunctionType.DEVICE_INFO);
            connectFunctionTypeList.add(0, BLEFunctionType.DEVICE_INFO);
        } else {
            // connectFunctionTypeList是null，先初始化好
            connectFunctionTypeList = new ArrayList<>();
            connectFunctionTypeList.add(0, BLEFunctionType.DEVICE_INFO);
            device.setConnectFunctionTypeList(connectFunctionTypeList);
        }

        // Processors are built from the device's connect list and stored on the device; the
        // broadcast handlers clear them with setProfileProcessors(null) on disconnect or timeout.
        ArrayList<GattProfileProcessor> handlerList = createFunctionHandlers(device);
        device.setProfileProcessors(handlerList);

        connection = new BleDeviceConnection();
        // Every processor shares the single internal data listener and this one connection object.
        for (GattProfileProcessor processor : handlerList) {
            processor.setDataListener(onBleDataReceivedListener);
            processor.setConnection(connection);
        }

        // The map entry is stored before connecting, so a second connect() to the same address is
        // refused from this point on.
        connectionMap.put(bleAddress, connection);
        connection.connect(device, timeout);
        return true;
    }

    public boolean disconnect(VUBleDevice device) {
        if (device == null) {
            return false;
        }

        String bleAddress = device.getId();
        if (!Utility.isValidateMacAddress(bleAddress)) {
            return false;
        }

        // For scale devices this stops the LsBleManager receive service. It still returns false,
        // because such devices never have a connectionMap entry.
        if (device.getFunctionTypeList().contains(BLEFunctionType.ROSSMAX_FAT_SCALE)) {
            LsBleManager.getInstance().stopDataReceiveService();
        }

        BleDeviceConnection connection = connectionMap.get(bleAddress);
        // This only starts the disconnect; the map entry, connectedDeviceList and processors are
        // cleaned up when the disconnected broadcast arrives.
        if (connection != null) {
            connection.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Writes the whole observed map as one Gson JSON string, or removes the key when the map is
     * empty; apply() updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    private synchronized void saveObserveDevices() {
        SharedPreferences pref = AppContext.getContext().getSharedPreferences("pref.com.lormetro.ble_manager", Context.MODE_PRIVATE);

        if (observeDeviceMap == null || observeDeviceMap.size() == 0) {
            pref.edit().remove("pref.com.lormetro.observer").apply();
            return;
        }

        String json = Utility.GSON.toJson(observeDeviceMap);
        pref.edit().putString("pref.com.lormetro.observer", json).apply();
    }

    /**
     * Malformed JSON and a null parse result both leave an empty map, so observeDeviceMap is not
     * null after this method.
     */
    private void loadObserveDevices() {
        SharedPreferences pref = AppContext.getContext().getSharedPreferences("pref.com.lormetro.ble_manager", Context.MODE_PRIVATE);
        String json = pref.getString("pref.com.lormetro.observer", "");

        try {
            Type type = new TypeToken<HashMap<String, VUBleDevice>>() {
            }.getType();
            observeDeviceMap = Utility.GSON.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            observeDeviceMap = new HashMap<>();
        }

        if (observeDeviceMap == null) {
            observeDeviceMap = new HashMap<>();
        }
    }

    /**
     * Compares values with VUBleDevice.equals; if several entries matched, the last one visited
     * would win, and null means the device is not observed.
     */
    private String findObserveDeviceKey(@NonNull VUBleDevice device) {
        String key = null;

        // 一個VUBleDevice不能加入超過一個Observe
        for (HashMap.Entry<String, VUBleDevice> entry : observeDeviceMap.entrySet()) {
            if (entry.getValue().equals(device)) {
                key = entry.getKey();
            }
        }

        return key;
    }

    /**
     * Rejects an empty key, a key already in use, a device already observed under any key and a
     * device whose id is not a valid MAC; only an accepted device is persisted.
     */
    public boolean addObserveDevice(@NonNull String key, @NonNull VUBleDevice device) {
        if (TextUtils.isEmpty(key)) {
            // 沒有key
            return false;
        }

        if (observeDeviceMap.containsKey(key)) {
            // 已存在相同key
            return false;
        }

        if (observeDeviceMap.containsValue(device)) {
            // 一個VUBleDevice不能加入超過一個Observe
            return false;
        }

        if (!Utility.isValidateMacAddress(device.getId())) {
            return false;
        }

        observeDeviceMap.put(key, device);

        saveObserveDevices();

        return true;
    }

    /**
     * Moves a device to a new key, or adds it when it is not yet observed: {a: D1} with edit(b,
     * D1) gives {b: D1}. If the key holds another device, put replaces it; when the key exists and
     * the device is already a value, nothing changes and false is returned.
     */
    public synchronized boolean editObserveDevice(@NonNull String key, @NonNull VUBleDevice device) {
        if (observeDeviceMap.containsKey(key) && observeDeviceMap.containsValue(device)) {
            // 資料相同，不需要更動
            return false;
        }

        // 查看VUBleDevice是否存在Map中
        String oldKey = findObserveDeviceKey(device);

        if (!TextUtils.isEmpty(oldKey)) {
            // 一個VUBleDevice不能加入超過一個Observe，存在不同的key
            observeDeviceMap.remove(oldKey);
            observeDeviceMap.put(key, device);
        } else {
            observeDeviceMap.put(key, device);
        }

        saveObserveDevices();

        return true;
    }

    /**
     * 刪除前必須關閉所有連接的設備
     *
     * @param device 要刪除的觀察設備
     * @return 有刪除回傳true
     */
    public synchronized boolean delObserveDevice(@NonNull VUBleDevice device) {
        String key = findObserveDeviceKey(device);
        if (key == null) {
            return false;
        }

        VUBleDevice observeDevice = observeDeviceMap.get(key);
        assert observeDevice != null;
        // Only a fully disconnected device may be removed, so a device with a live or pending
        // connection stays in the map.
        if (observeDevice.getConnectionState() != VUBleDevice.STATE_DISCONNECTED) {
            // 刪除非完全中斷的設備
            return false;
        }

        observeDeviceMap.remove(key);

        saveObserveDevices();

        return true;
    }

    /**
     * The returned map is a read-only view that follows later changes to the map it wraps.
     */
    public Map<String, VUBleDevice> getAllObserveDevice() {
        return Collections.unmodifiableMap(observeDeviceMap);
    }

    /**
     * A null or empty key returns null without a lookup.
     */
    public VUBleDevice getObserveDevice(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return observeDeviceMap.get(key);
    }

    /**
     * Removes only disconnected devices, keeping connected or connecting ones, then saves what
     * remains.
     */
    public synchronized void clearObserveDevice() {
        Iterator<HashMap.Entry<String, VUBleDevice>> iterator = observeDeviceMap.entrySet().iterator();
        while (iterator.hasNext()) {
            HashMap.Entry<String, VUBleDevice> entry = iterator.next();
            if (entry.getValue().getConnectionState() == VUBleDevice.STATE_DISCONNECTED) {
                iterator.remove();
            }
        }

        saveObserveDevices();
    }

    /**
     * Only result reporting depends on this listener; parsing of observed devices' advertisements
     * in the scan callback runs with or without it.
     */
    public void setScanCallback(VUScanCallback scanListener) {
        this.scanListener = scanListener;
    }

    /**
     * With no measurement listener every reading, error and history batch is dropped at dispatch.
     */
    public void setOnMeasurementReceiveListener(VUOnMeasurementReceiveListener listener) {
        this.measurementReceiveListener = listener;
    }

    public void setOnConnectionStateChangeListener(VUOnConnectionStateChangeListener listener) {
        this.connectionStateListener = listener;
    }

    /**
     * Read each time a weight reading is processed, so a change applies to later readings only.
     */
    public void setUserInfo(VUUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Linear search by exact MAC string; a null or empty id finds nothing.
     */
    private VUBleDevice findConnectedDevice(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        for (VUBleDevice device : connectedDeviceList) {
            if (device.getId().equals(id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Same exact-MAC search as findConnectedDevice, but over the observed devices, which may have
     * no connection at all.
     */
    private VUBleDevice findObserveDevice(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }

        for (HashMap.Entry<String, VUBleDevice> entry : observeDeviceMap.entrySet()) {
            VUBleDevice device = entry.getValue();
            if (device.getId().equals(id)) {
                return device;
            }
        }

        return null;
    }

    /**
     * Prefers the device object given to connect(), found in connectingLsDeviceList by MAC, so
     * state changes reach the caller's object; otherwise a new placeholder with the fat-scale
     * function type is returned and stored nowhere, so state set on it is seen only through the
     * listeners.
     */
    private VUBleDevice getOrCreateRossmaxDevice(String macAddress) {
        VUBleDevice device = null;

        for (VUBleDevice connectingDevice : connectingLsDeviceList) {
            if (connectingDevice.getId().equals(macAddress)) {
                device = connectingDevice;
            }
        }

        if (device == null) {
            device = new VUBleDevice();
            device.setId(macAddress);
            device.setName("LS212-B");
            // 初始化一個，後面使用時可依據這項做分辨
            device.addFunctionType(BLEFunctionType.ROSSMAX_FAT_SCALE);
            device.addConnectFunctionTypeList(BLEFunctionType.ROSSMAX_FAT_SCALE);
            device.setConnectionState(VUBleDevice.STATE_DISCONNECTED);

            Log.e(TAG, "can't find orig LsBleDevice " + macAddress);
        }

        return device;
    }

    /**
     * Bluetooth being off or a scan already running ends here with a log only; neither case calls
     * the scan listener.
     */
    private void startScanInternal(long duration) {
        if (!bluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Bluetooth not open");
            return;
        }

        if (scanning) {
            Log.e(TAG, "already start scan");
            return;
        }

        scanning = true;

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // No filters are given to the scanner; BleScanCallback does all filtering in code.
        scanner.startScan(null, settings, scanCallback);

        // The timeout is posted on the Handler from init(); stopScanInternal removes it, so an
        // early stop cannot fire a late onScanFinish.
        if (duration > 0) {
            handler.postDelayed(scanTimeoutTask, duration);
        }
    }

    /**
     * Clears the flag and the pending timeout before stopping the scanner; called from stopScan()
     * and from the timeout task.
     */
    private void stopScanInternal() {
        scanning = false;
        handler.removeCallbacks(scanTimeoutTask);

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        scanner.stopScan(scanCallback);
    }

    // 依廣播的服務UUID判定功能類型，無法辨別時回傳null
    private BLEFunctionType parseFunctionType(ParcelUuid uuid) {
        // Matches the UUID's string form exactly against the case labels; ParcelUuid.toString
        // gives the same form as UUID.toString, with lower-case hex digits.
        BLEFunctionType functionType;

        switch (uuid.toString()) {
            case "00001810-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.BLOOD_PRESSURE;
                break;
            case "00001808-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.BLOOD_GLUCOSE;
                break;
            case "0000180a-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.DEVICE_INFO;
                break;
            case "00005970-6d75-4753-5053-676e6f6c7553":
                functionType = BLEFunctionType.FDK_TEMPERATURE;
                break;
            case "000078a2-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.GOLDEN_WEIGHT;
                break;
            case "00001822-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.PULSE_OXIMETER;
                break;
            case "0000fff0-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.ROSSMAX_SA300_SA310_PULSE_OXIMETER;
                break;
            case "0000a602-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.ROSSMAX_FAT_SCALE;
                break;
            case "6e40f680-b5a3-f393-e0a9-e50e24dcca9e":
                functionType = BLEFunctionType.ROSSMAX_SB210_PULSE_OXIMETER;
                break;
            case "0000fc00-0000-1000-8000-00805f9b34fb":
                functionType = BLEFunctionType.ROSSMAX_HS200_BLOOD_GLUCOSE;
                break;
            default:
                functionType = null;
                break;
        }

        return functionType;
    }

    private List<BLEFunctionType> parseFunctionTypes(ScanRecord scanRecord) {
        String deviceName = scanRecord.getDeviceName();
        // A missing name becomes an empty string, so the name checks below need no null checks and
        // match nothing.
        if (deviceName == null) {
            deviceName = "";
        }

        List<BLEFunctionType> functionTypeList = new ArrayList<>();

        // The name alone can add a thermometer type, independent of any advertised UUID.
        if (!TextUtils.isEmpty(deviceName)) {
            switch (deviceName) {
                case "RM_FH":
                    // HC700以廣播名稱辨別
                    functionTypeList.add(BLEFunctionType.ROSSMAX_HC700_THERMOMETER);
                    break;
            }
        }

        List<ParcelUuid> uuidList = scanRecord.getServiceUuids();
        if (uuidList != null) {
            for (ParcelUuid uuid : uuidList) {
                BLEFunctionType type = parseFunctionType(uuid);
                // UUIDs that parseFunctionType does not know add nothing.
                if (type == null) {
                    continue;
                }

                switch (type) {
                    case BLOOD_PRESSURE:
                        // The two exact names in the case labels select the vendor blood pressure
                        // type, any other name the standard one; device info and blood pressure
                        // UUIDs with name RM_BPM give DEVICE_INFO then the vendor type. This is
                        // exact equality, unlike the substring test in isRossmaxBloodPressureName.
                        switch (deviceName) {
                            case "ROSSMAX":
                            case "RM_BPM":
                                functionTypeList.add(BLEFunctionType.ROSSMAX_BLOOD_PRESSURE);
                                break;
                            default:
                                functionTypeList.add(BLEFunctionType.BLOOD_PRESSURE);
                                break;
                        }
                        break;

                    case BLOOD_GLUCOSE:
                        // The glucose UUID adds a type only for names starting with TBMT; other
                        // glucose devices get no glucose type from the scan.
                        if (deviceName.startsWith("TBMT")) {
                            functionTypeList.add(BLEFunctionType.ROSSMAX_HT100_BLOOD_GLUCOSE);
                        }
                        break;

                    case ROSSMAX_SA300_SA310_PULSE_OXIMETER:
                        // The same service UUID means a temperature device for names starting with
                        // SLBLE and a pulse oximeter for any other name.
                        if (deviceName.startsWith("SLBLE")) {
                            functionTypeList.add(BLEFunctionType.FDK_SIMPLIVE_TEMPERATURE);
                        } else {
                            functionTypeList.add(BLEFunctionType.ROSSMAX_SA300_SA310_PULSE_OXIMETER);
                        }
                        break;

                    case ROSSMAX_SB210_PULSE_OXIMETER:
                        // 同一UUID以廣播名稱區分新舊版本
                        if (deviceName.contains("RM_SP BT")) {
                            // A name containing neither substring adds nothing for this UUID.
                            functionTypeList.add(BLEFunctionType.ROSSMAX_SB210_OLD_PULSE_OXIMETER);
                        } else if (deviceName.contains("RM_SPO2")) {
                            functionTypeList.add(BLEFunctionType.ROSSMAX_SB210_PULSE_OXIMETER);
                        }
                        break;

                    // Remaining types, such as DEVICE_INFO or PULSE_OXIMETER, are added as parsed;
                    // a UUID advertised twice adds its type twice.
                    default:
                        functionTypeList.add(type);
                        break;
                }
            }
        }

        // 有FDK_TEMPERATURE時，只保留FDK_TEMPERATURE
        if (functionTypeList.contains(BLEFunctionType.FDK_TEMPERATURE)) {
            // This replaces everything else, DEVICE_INFO included, though connect() puts
            // DEVICE_INFO back at the front.
            functionTypeList.clear();
            functionTypeList.add(BLEFunctionType.FDK_TEMPERATURE);
        }

        return functionTypeList;
    }

    /**
     * 判定廣播是否內含資訊，以協助客製化廣播處理
     *
     * @param deviceName 設備名稱
     * @param scanResult 搜尋結果
     * @return SIMPLIVE, DEFAULT
     */
    private BLEAdvertisementType getAdvertisementType(String deviceName, ScanResult scanResult) {
        // Only the name decides and scanResult is not read; a name containing either marker, case
        // ignored, gives the special type, anything else, null included, gives DEFAULT.
        if (isSimpliveName(deviceName)) {
            return BLEAdvertisementType.SIMPLIVE;
        }

        return BLEAdvertisementType.DEFAULT;
    }

    /**
     * Returns the shared thermometer parser for the special type and null otherwise; the scan
     * callback skips parsing on null.
     */
    private BleAdvertisementReceiver getAdvertisementParser(BLEAdvertisementType type) {
        BleAdvertisementReceiver advParser;
        switch (type) {
            case SIMPLIVE:
                advParser = ThermometerAdvertisementReceiver.getInstance();
                break;

            default:
                advParser = null;
                break;
        }
        return advParser;
    }

    /**
     * Processors are created in the order of the connect list and the LinkedHashSet keeps that
     * order, so the DEVICE_INFO processor placed first by connect() is first in the returned list.
     */
    private ArrayList<GattProfileProcessor> createFunctionHandlers(VUBleDevice device) {
        String macAddress = device.getId();

        // 使用Set唯一屬性，消除重複的功能Handler，一個Function只能有一個Handler
        LinkedHashSet<GattProfileProcessor> handlerSet = new LinkedHashSet<>();

        ArrayList<BLEFunctionType> functionTypeList = device.getConnectFunctionTypeList();
        if (functionTypeList == null) {
            handlerSet.add(new EmptyProfileProcessor(macAddress));
            return new ArrayList<>(handlerSet);
        }

        for (BLEFunctionType type : functionTypeList) {
            switch (type) {
                case DEVICE_INFO:
                    handlerSet.add(new DeviceInfoProcessor(macAddress));
                    break;

                // Both the standard glucose type and the TBMT-name glucose type use the standard
                // glucose profile processor.
                case BLOOD_GLUCOSE:
                case ROSSMAX_HT100_BLOOD_GLUCOSE:
                    handlerSet.add(new GlucoseProfileProcessor(macAddress));
                    break;

                case BLOOD_PRESSURE:
                    handlerSet.add(new BloodPressureProfileProcessor(macAddress));
                    break;

                case ROSSMAX_SA300_SA310_PULSE_OXIMETER:
                    handlerSet.add(new Sa310Processor(macAddress));
                    break;

                case ROSSMAX_SB210_PULSE_OXIMETER:
                    handlerSet.add(new Sb210Processor(macAddress));
                    break;

                case FDK_TEMPERATURE:
                    handlerSet.add(new FudakangTemperatureProcessor(macAddress));
                    break;

                // The vendor blood pressure type picks its processor by exact device name: the
                // name in the condition gets BloodPressureProcessor, any other name X5Processor.
                case ROSSMAX_BLOOD_PRESSURE:
                    if (device.getName().equals("ROSSMAX")) {
                        handlerSet.add(new BloodPressureProcessor(macAddress));
                    } else {
                        handlerSet.add(new X5Processor(macAddress));
                    }
                    break;

                case GOLDEN_WEIGHT:
                    handlerSet.add(new GoldenWeightProcessor(macAddress));
                    break;

                case ROSSMAX_HC700_THERMOMETER:
                    handlerSet.add(new HC700Processor(macAddress));
                    break;

                case ROSSMAX_SB210_OLD_PULSE_OXIMETER:
                    handlerSet.add(new Sn210OldProcessor(macAddress));
                    break;

                case ROSSMAX_HS200_BLOOD_GLUCOSE:
                    handlerSet.add(new Hs200Processor(macAddress));
                    break;

                // Types without a case, such as PULSE_OXIMETER, the second temperature type and
                // the fat-scale type, get an EmptyProfileProcessor.
                default:
                    handlerSet.add(new EmptyProfileProcessor(macAddress));
                    break;
            }
        }

        return new ArrayList<>(handlerSet);
    }

    /**
     * Filters are ORed and fields within one filter ANDed, and a null field matches anything; one
     * filter with only the name rm set passes a device named RM_BPM whatever its MAC and UUIDs.
     */
    private boolean matchesScanFilter(BluetoothDevice device, List<ParcelUuid> uuidList) {
        if (scanFilters == null) {
            // 沒有加過濾條件，直接成立
            Log.v(TAG, "\tno scan filter");
            return true;
        }

        int index = 0;
        for (VUBleScanFilter filter : scanFilters) {
            // 單一過濾條件內以AND為關係，所有設定都符合才通過
            // 任一過濾條件通過即回傳true
            boolean isMacMatched = matchesMacFilter(filter.getMacAddress(), device.getAddress());
            // The filter name is a case-insensitive substring of the device name, not an exact
            // match.
            boolean isNameMatched = containsIgnoreCase(filter.getDeviceName(), device.getName());
            boolean isUuidMatched = matchesUuidFilter(filter.getServiceUuid(), uuidList);

            Log.v(TAG, "\tscan filter " + index + " mac:" + isMacMatched + " name:" + isNameMatched + " uuid:" + isUuidMatched);
            if (isMacMatched && isNameMatched && isUuidMatched) {
                return true;
            }

            index++;
        }

        return false;
    }

    /**
     * MAC filters are exact and case-sensitive, so AA:BB:CC:DD:EE:FF does not match its lower-case
     * form.
     */
    private boolean matchesMacFilter(String mac, String deviceMac) {
        if (mac == null) {
            // 沒設定條件，符合
            return true;
        }
        if (deviceMac == null) {
            // 雖有設定條件，廣播無資料，不符合
            return false;
        }

        return mac.equals(deviceMac);
    }

    /**
     * Substring test with case ignored, so any name containing either marker counts;
     * notifyMeasurement uses it to pick devices whose blood pressure flags are adjusted.
     */
    private boolean isRossmaxBloodPressureName(String name) {
        if (name == null) {
            return false;
        }

        return (containsIgnoreCase("ROSSMAX", name) || containsIgnoreCase("RM_BPM", name));
    }

    private boolean isSimpliveName(String name) {
        if (name == null) {
            return false;
        }

        return (containsIgnoreCase("SIMPLIVE", name) || containsIgnoreCase("SLBLE M", name));
    }

    /**
     * Both strings are upper-cased with the default locale before the contains test; argument
     * order matters, because filter is searched for inside name.
     */
    private boolean containsIgnoreCase(String filter, String name) {
        if (filter == null) {
            // 沒設定條件，符合
            return true;
        }
        if (name == null) {
            // 雖有設定條件，廣播無資料，不符合
            return false;
        }

        name = name.toUpperCase();
        filter = filter.toUpperCase();
        return name.contains(filter);
    }

    /**
     * Passes when the filter UUID equals any advertised service UUID; a device that advertises no
     * UUIDs fails a UUID filter.
     */
    private boolean matchesUuidFilter(ParcelUuid uuid, List<ParcelUuid> deviceUuidList) {
        if (uuid == null) {
            // 沒設定條件，符合
            return true;
        }
        if (deviceUuidList == null) {
            // 雖有設定條件，廣播無資料，不符合
            return false;
        }

        for (ParcelUuid deviceUuid : deviceUuidList) {
            if (uuid.equals(deviceUuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Device information never reaches the measurement listener: it only replaces the device's
     * DeviceInfo, which notifyMeasurement later reads for blood pressure.
     */
    private void dispatchDeviceData(VUBleDevice device, AbsDeviceData data) {
        if (data.getClass().equals(VUDeviceInfo.class)) {
            VUDeviceInfo deviceInfo = (VUDeviceInfo) data;
            DeviceInfo info = new DeviceInfo();
            info.setId(deviceInfo.getMacAddress());
            info.setManufacturer(deviceInfo.getManufacturer());
            info.setModel(deviceInfo.getModel());
            info.setSerial(deviceInfo.getSerial());
            device.setDeviceInfo(info);
        } else {
            notifyMeasurement(device, data);
        }
    }

    /**
     * Null lists are dropped, while an empty list is forwarded.
     */
    private void dispatchHistoryData(VUBleDevice device, List<? extends AbsDeviceData> recordList, Class recordClass) {
        if (recordList == null) {
            return;
        }

        if (measurementReceiveListener == null) {
            return;
        }

        measurementReceiveListener.onHistoryDataReceive(device, recordList, recordClass);
    }

    /**
     * Picks the callback by exact runtime class, so a subclass of a data type matches no branch
     * and is dropped, as are unlisted types.
     */
    private void notifyMeasurement(VUBleDevice device, AbsDeviceData data) {
        if (measurementReceiveListener == null) {
            return;
        }

        Class dataClass = data.getClass();

        if (dataClass.equals(VUBloodPressure.class)) {
            DeviceInfo info = device.getDeviceInfo();
            VUBloodPressure bloodPressure = (VUBloodPressure) data;

            // connect() puts DEVICE_INFO first in the function list so that for these names the
            // model is known before any blood pressure reading; without it (its read failed) the
            // model counts as not "X5 BT". For these names, except model "X5 BT", each extended
            // flag that reads FALSE is reported as NONE, so the listener cannot tell "absent" from
            // "not supported".
            if (isRossmaxBloodPressureName(device.getName()) && (info == null || !"X5 BT".equals(info.getModel()))) {

                if (bloodPressure.getAFib().equals(VUBloodPressureExt.FALSE)) {
                    bloodPressure.setAFib(VUBloodPressureExt.NONE);
                }

                if (bloodPressure.getPC().equals(VUBloodPressureExt.FALSE)) {
                    bloodPressure.setPC(VUBloodPressureExt.NONE);
                }

                if (bloodPressure.getBradycardia().equals(VUBloodPressureExt.FALSE)) {
                    bloodPressure.setBradycardia(VUBloodPressureExt.NONE);
                }

                if (bloodPressure.getTachycardia().equals(VUBloodPressureExt.FALSE)) {
                    bloodPressure.setTachycardia(VUBloodPressureExt.NONE);
                }
            }

            measurementReceiveListener.onBloodPressureReceive(device, bloodPressure, null);

        } else if (dataClass.equals(VUBloodPressureIntermediateCuff.class)) {
            // The intermediate cuff reading is passed as a bare int, with no error argument.
            VUBloodPressureIntermediateCuff bloodPressureIntermediateCuff = (VUBloodPressureIntermediateCuff) data;
            measurementReceiveListener.onBloodPressureIntermediateCuffReceive(device, bloodPressureIntermediateCuff.getIntermediateCuff());

        } else if (dataClass.equals(VUGlucose.class)) {
            measurementReceiveListener.onGlucoseReceive(device, (VUGlucose) data, null);

        } else if (dataClass.equals(VUPulseOximetry.class)) {
            measurementReceiveListener.onPulseOximetryReceive(device, (VUPulseOximetry) data, null);

        } else if (dataClass.equals(VUTemperature.class)) {
            measurementReceiveListener.onTemperatureReceive(device, (VUTemperature) data, null);

        } else if (dataClass.equals(VUWeight.class)) {
            // BMI and basal metabolism are recomputed from current user info for each weight,
            // whatever its source; without user info they are left as the data object has them.
            VUWeight weight = (VUWeight) data;
            if (userInfo != null) {
                weight.setBMI(calculateBmi(weight.getWeight(), userInfo));
                weight.setBasalMetabolism(calculateBasalMetabolism(weight.getWeight(), userInfo));
            }
            measurementReceiveListener.onWeightReceive(device, weight, null);

        }
    }

    /**
     * Errors for classes without a branch, such as the intermediate cuff reading or device info,
     * are dropped.
     */
    private void notifyMeasurementError(VUBleDevice device, Class<? extends AbsDeviceData> dataClass, VUError error) {
        if (measurementReceiveListener == null) {
            return;
        }

        if (dataClass.equals(VUBloodPressure.class)) {
            measurementReceiveListener.onBloodPressureReceive(device, null, error);

        } else if (dataClass.equals(VUGlucose.class)) {
            measurementReceiveListener.onGlucoseReceive(device, null, error);

        } else if (dataClass.equals(VUPulseOximetry.class)) {
            measurementReceiveListener.onPulseOximetryReceive(device, null, error);

        } else if (dataClass.equals(VUTemperature.class)) {
            measurementReceiveListener.onTemperatureReceive(device, null, error);

        } else if (dataClass.equals(VUWeight.class)) {
            measurementReceiveListener.onWeightReceive(device, null, error);

        }
    }

    /**
     * Receives the connection broadcasts selected by createDataIntentFilter; each names a
     * VUBleDevice in an extra, which must equal an observed device or the broadcast is ignored.
     */
    private final BroadcastReceiver bluetoothEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The extra is matched to an observed device by equality, and that observed instance,
            // not the extra, gets the state and is passed to listeners.
            VUBleDevice broadcastDevice = intent.getParcelableExtra("com.lormetro.managermentsdk.EXTRA_BLE_DEVICE");
            String key = findObserveDeviceKey(broadcastDevice);
            VUBleDevice device = observeDeviceMap.get(key);
            if (device == null) {
                Log.e(TAG, "can't find origin device " + broadcastDevice.getId());
                return;
            }

            // Connection state is taken from the broadcast before the action is handled, for every
            // action including those the switch ignores.
            device.setConnectionState(broadcastDevice.getConnectionState());
            String macAddress = device.getId();

            // Only the disconnect case uses status; it defaults to 0.
            int status = intent.getIntExtra("com.lormetro.managermentsdk.EXTRA_BLE_STATUS", 0);
            switch (action) {
                case "com.lormetro.managermentsdk.ACTION_CONNECT_TIMEOUT_EXPIRED":
                    Log.v(TAG, "BLEManager " + macAddress + " timeout expired");
                    // Timeout and disconnect clean up in the same way. Removing the connectionMap
                    // entry is what lets connect() open a new connection to this address; while
                    // the entry exists, connect() returns false.
                    connectedDeviceList.remove(device);
                    device.setProfileProcessors(null);

                    BleDeviceConnection expired = connectionMap.remove(macAddress);
                    if (expired == null) {
                        Log.e(TAG, macAddress + " remove bluUtility fail");
                    } else {
                        expired.release();
                        Log.v(TAG, macAddress + " remove bluUtility success");
                    }

                    if (VUBleManager.this.connectionStateListener != null) {
                        VUBleManager.this.connectionStateListener.onTimeoutExpired(device);
                    }
                    break;

                // Same cleanup as the timeout case, but the listener receives onDisconnected with
                // the broadcast status.
                case "com.lormetro.managermentsdk.ACTION_GATT_DISCONNECTED":
                    Log.v(TAG, "BLEManager " + macAddress + " disconnected");
                    connectedDeviceList.remove(device);
                    device.setProfileProcessors(null);

                    BleDeviceConnection dropped = connectionMap.remove(macAddress);
                    if (dropped == null) {
                        Log.e(TAG, macAddress + " remove bluUtility fail");
                    } else {
                        dropped.release();
                        Log.v(TAG, macAddress + " remove bluUtility success");
                    }

                    if (VUBleManager.this.connectionStateListener != null) {
                        VUBleManager.this.connectionStateListener.onDisconnected(device, status);
                    }
                    break;

                // Adding here is what enables data delivery, since findConnectedDevice searches
                // only this list; a repeated connected broadcast does not add the device twice.
                case "com.lormetro.managermentsdk.ACTION_GATT_CONNECTED":
                    Log.v(TAG, "BLEManager " + macAddress + " device connected");
                    if (!connectedDeviceList.contains(device)) {
                        connectedDeviceList.add(device);
                    }
                    break;

                // For GATT devices, service discovery, not the connected broadcast, is what
                // triggers onConnectionReady.
                case "com.lormetro.managermentsdk.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.v(TAG, "BLEManager " + macAddress + " device service discovered");
                    if (VUBleManager.this.connectionStateListener != null) {
                        VUBleManager.this.connectionStateListener.onConnectionReady(device);
                    }
                    break;

                // These actions are subscribed but need no handling beyond the state update above.
                case "com.lormetro.managermentsdk.ACTION_GATT_ON_CHARACTERISTIC_READ":
                    break;
                case "com.lormetro.managermentsdk.ACTION_GATT_ON_CHARACTERISTIC_WRITE":
                    break;
                case "com.lormetro.managermentsdk.ACTION_GATT_CHAR_NOTIFICATION":
                    break;
                case "com.lormetro.managermentsdk.ACTION_GATT_CHAR_INDICATION":
                    break;
                case "com.lormetro.managermentsdk.ACTION_GATT_ON_DESCRIPTOR_READ":
                    break;
                case "com.lormetro.managermentsdk.ACTION_GATT_ON_DESCRIPTOR_WRITE":
                    break;
            }
        }
    };

    /**
     * Declared last but assigned during construction, before any callback that logs with it can
     * run.
     */
    private final String TAG = "VMManager";

}
