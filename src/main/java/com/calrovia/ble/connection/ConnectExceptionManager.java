/*
 * Gathers Bluetooth connection exceptions for PedometerSyncWorker protocol handlers and queues
 * them onto one background HandlerThread. Connection starts go straight to a per-device
 * GattConnectionHandler, which is looked up by normalized address and created on first use. GATT
 * state changes are packed into a map and posted with arg1 2, and later read back by
 * handleGattStatusChange, which routes them to the same per-device handler. Direct exception
 * reports become ExcepetionRecord messages with arg1 1. The reporting and connection entry points
 * do nothing until a listener is set, and after release they return without effect.
 */
package com.calrovia.ble.connection;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calrovia.ble.OnConnectExceptionListener;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.core.connection.model.ExceptionType;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.device.PedometerSyncWorker;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.bean.ExcepetionRecord;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * 连接异常管理类
 */
@SuppressLint("NewApi")
public final class ConnectExceptionManager extends BaseLogger {

    private static ConnectExceptionManager instance = null;

    /**
     * 异常监听处理类
     */
    private HandlerThread handlerThread;

    /**
     * Volatile because release nulls it. Methods that post copy it into a local first, so the null
     * check and the send use the same value.
     */
    private volatile Handler handler;

    /**
     * Maps a normalized address to its GattConnectionHandler. Entries are only added, never
     * removed, so each address keeps the protocol handler and device info it was first created
     * with.
     */
    private Map deviceHandlers;

    /**
     * Given to every GattConnectionHandler built here, so exceptions detected for any device all
     * arrive through this one callback.
     */
    private ExceptionCallback callback = new DefaultExceptionCallback(this);

    OnConnectExceptionListener listener = null;

    boolean enabled = false;

    private ConnectExceptionManager() {
        handlerThread = new HandlerThread("BluetoothExceptionHandler");
        // 启动新线程
        handlerThread.start();
        // 创建Handler对象，并且指定Handler所处理的消息在child thread中执行
        handler = new ExceptionHandler(this, handlerThread.getLooper());
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        deviceHandlers = new ConcurrentSkipListMap<>();
    }

    /**
     * 单例实现
     *
     * @return
     */
    public static ConnectExceptionManager getInstance() {
        // Locks on every call, so two threads cannot both build an instance and start two handler
        // threads.
        synchronized (ConnectExceptionManager.class) {
            if (instance == null) {
                instance = new ConnectExceptionManager();
            }
        }
        return instance;
    }


    /**
     * Keys are normalized before both lookup and insert. On a hit, the protocol handler and device
     * info passed in are ignored.
     */
    private GattConnectionHandler getDeviceHandler(String address, ProtocolHandler protocolHandler, LsDeviceInfo deviceInfo) {
        if (TextUtils.isEmpty(address) || deviceHandlers == null) return null;
        String key = UuidUtils.normalizeKey(address);
        GattConnectionHandler deviceHandler = (GattConnectionHandler) deviceHandlers.get(key);
        if (deviceHandler != null) {
            return deviceHandler;
        }
        deviceHandler = new GattConnectionHandler(deviceInfo, protocolHandler, callback);
        deviceHandlers.put(key, deviceHandler);
        return deviceHandler;
    }

    /**
     * Reads back the four keys that onGattStatusChanged puts in the map. A missing status or state
     * fails the int unboxing, and a missing protocol handler fails on getDeviceInfo. Either error
     * lands in the catch and is only logged.
     */
    @SuppressLint("NewApi")
    void handleGattStatusChange(Map map) {
        if (map == null) return;
        try {
            BluetoothGatt gatt = (BluetoothGatt) map.get("Bluetooth Gatt");

            // A gatt without a device address cannot be keyed to a handler, so the event is logged
            // and dropped.
            if (gatt == null || gatt.getDevice() == null || gatt.getDevice().getAddress() == null) {
                printLogMessage(getGeneralLogInfo(null, "failed to handle gatt status change,is null ? gatt=" + gatt, LogLevel.Warning_Message, null, true));
                return;
            }
            String address = UuidUtils.normalizeKey(gatt.getDevice().getAddress());
            int status = (int) map.get("Gatt Status");
            int newState = (int) map.get("Connect Status");
            ProtocolHandler protocolHandler = (ProtocolHandler) map.get("Protocol Handler");
            GattConnectionHandler deviceHandler = getDeviceHandler(address, protocolHandler, protocolHandler.getDeviceInfo());
            if (deviceHandler == null) return;
            deviceHandler.onConnectionStateChanged(gatt, status, newState);
        } catch (Exception e) {
            printLogMessage(getGeneralLogInfo(null, "failed to analyze status change event,has exception..." + e.toString(), LogLevel.Program_Exception, null, false));
            e.printStackTrace();
        }
    }

    private boolean isReady() {
        // After release, the handler is null, so this stays false even with a listener set.
        if (enabled && listener != null && handler != null) {
            return true;
        }
        return false;
    }

    /**
     * 连接状态变化回调
     *
     * @param gatt
     * @param status
     * @param newState
     */
    public void onGattStatusChanged(BluetoothGatt gatt, int status, int newState, ProtocolHandler protocolHandler) {
        Handler handler = this.handler;
        if (!isReady()) return;
        // Only PedometerSyncWorker handlers are tracked, so other protocols produce no message.
        if (gatt == null || protocolHandler == null || handler == null || !(protocolHandler instanceof PedometerSyncWorker))
            return;
        Map map = new HashMap();
        map.put("Bluetooth Gatt", gatt);
        map.put("Gatt Status", status);
        map.put("Connect Status", newState);
        map.put("Protocol Handler", protocolHandler);
        Message message = handler.obtainMessage();
        message.obj = map;
        message.arg1 = 2;
        handler.sendMessage(message);
    }

    /**
     * 设置连接异常监听器
     * @param listener
     */
    public void setConnectExceptionListener(OnConnectExceptionListener listener) {
        this.listener = listener;
        if (listener == null) {
            enabled = false;
            return;
        }
        enabled = true;
    }

    /**
     * 上报异常事件
     *
     * @param exceptionType
     */
    public void reportException(ExceptionType exceptionType, LsDeviceInfo deviceInfo) {
        Handler handler = this.handler;
        if (!isReady() || handler == null) return;
        if (exceptionType == null) return;
        // Without device info, the record carries null versions. The model number serves as the
        // hardware version and the firmware version as the software version.
        String swVersion = null, hwVersion = null;
        if (deviceInfo != null) {
            hwVersion = deviceInfo.getModelNumber();
            swVersion = deviceInfo.getFirmwareVersion();
        }
        ExcepetionRecord record = new ExcepetionRecord(exceptionType.getCode(), swVersion, hwVersion);
        Message message = handler.obtainMessage();
        message.arg1 = 1;
        message.obj = record;
        handler.sendMessage(message);
    }

    /**
     * 上报异常事件
     *
     * @param exceptionType
     */
    public void reportExceptionWithHandler(ExceptionType exceptionType, LsDeviceInfo deviceInfo, ProtocolHandler protocolHandler) {
        Handler handler = this.handler;
        if (!isReady() || handler == null) return;
        // Unlike reportException, this also requires device info and a PedometerSyncWorker
        // handler.
        if (exceptionType == null || deviceInfo == null || protocolHandler == null || !(protocolHandler instanceof PedometerSyncWorker))
            return;
        String swVersion = null, hwVersion = null;
        if (deviceInfo != null) {
            hwVersion = deviceInfo.getModelNumber();
            swVersion = deviceInfo.getFirmwareVersion();
        }
        ExcepetionRecord record = new ExcepetionRecord(exceptionType.getCode(), swVersion, hwVersion);
        Message message = handler.obtainMessage();
        message.arg1 = 1;
        message.obj = record;
        handler.sendMessage(message);
    }


    /**
     * 处理连接开始事件
     *
     * @param deviceInfo
     * @param bluetoothGatt
     * @param protocolHandler
     */
    public void handleConnectionStart(LsDeviceInfo deviceInfo, BluetoothGatt bluetoothGatt, ProtocolHandler protocolHandler) {
        if (!isReady()) return;
        if (deviceInfo == null || protocolHandler == null || !(protocolHandler instanceof PedometerSyncWorker))
            return;
        GattConnectionHandler deviceHandler = getDeviceHandler(deviceInfo.getMacAddress(), protocolHandler, deviceInfo);
        if (deviceHandler == null) return;
        deviceHandler.startConnecting(bluetoothGatt);
    }

    @SuppressLint("NewApi")
    public void release() {
        try {
            if (handlerThread != null) {
                // quitSafely lets messages already due run before the looper stops. Nulling the
                // handler then makes isReady false.
                handlerThread.quitSafely();
                handlerThread = null;
                handler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
