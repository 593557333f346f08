/*
 * Tracks one device's connection attempts and turns their outcomes into connection exceptions for
 * a shared callback. startConnecting opens an action with its start time. onConnectionStateChanged
 * stamps the connect time on a successful connect. On any other status/state pair, it classifies
 * the attempt by whether it ever connected and by the period ConnectionPeriods gives for its start
 * time. The classified copy goes to recordGattAction, which reports most outcomes at once and
 * buffers the rest to detect frequent disconnection. Events are ignored before startConnecting,
 * and for any protocol handler that is not a PedometerSyncWorker.
 */
package com.calrovia.ble.connection;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.calrovia.ble.core.connection.model.ConnectionPeriods;
import com.calrovia.ble.core.connection.model.ExceptionType;
import com.calrovia.ble.core.connection.model.GattAction;
import com.calrovia.ble.core.connection.model.GattActionQueue;
import com.calrovia.ble.core.connection.model.GattActionStatus;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.scan.ScanResultManager;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.device.PedometerSyncWorker;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.sleep.UuidUtils;

/**
 * 单个设备连接操作处理
 */
public class GattConnectionHandler extends BaseLogger {

    private LsDeviceInfo deviceInfo;
    /**
     * 连接处理协议工作类
     */
    private ProtocolHandler protocolHandler;

    /**
     * Replaced by each startConnecting call and not cleared after a disconnect. A further state
     * callback without a new start is therefore classified again against the same start time.
     */
    private GattAction currentAction;

    private ExceptionCallback callback;

    /**
     * Buffer of unreported outcomes. It is replaced by a fresh queue on every outcome sent to
     * notifyException except CONNECTION_ERROR, even when that report is then suppressed.
     */
    private GattActionQueue actionHistory;

    private String macAddress;

    public GattConnectionHandler(LsDeviceInfo deviceInfo, ProtocolHandler protocolHandler, ExceptionCallback callback) {
        this.protocolHandler = protocolHandler;
        this.deviceInfo = deviceInfo;
        this.callback = callback;
        currentAction = null;
        actionHistory = new GattActionQueue();
        if (deviceInfo != null)
            macAddress = deviceInfo.getMacAddress();
    }

    private void recordGattAction(GattAction action) {
        if (action == null) return;
        try {
            // Reported as an abnormal disconnect, which notifyException may still suppress.
            if (GattActionStatus.CONNECTION_SUCCESS == action.getStatus() || GattActionStatus.SHORT_DISCONNECT == action.getStatus()) {
                actionHistory = new GattActionQueue();
                notifyException(ExceptionType.ABNORMAL_DISCONNECTED, action);
                return;
            } else if (GattActionStatus.CONNECT_FAILURE == action.getStatus()) {
                actionHistory = new GattActionQueue();
                ExceptionType connectException = ExceptionType.CONNECT_FAILURE_WITHOUT_SCAN_RESULT;
                // The failure type records whether the device was present in the cached scan
                // results when the connect failed.
                if (ScanResultManager.getInstance().getScanResult(macAddress) != null) {
                    connectException = ExceptionType.CONNECT_FAILURE_WITH_SCAN_RESULT;
                }
                notifyException(connectException, action);
                return;
            } else if (GattActionStatus.CONNECTION_ERROR == action.getStatus()) {
                // Reports resource blocking but leaves the buffer as it is.
                notifyException(ExceptionType.GATT_RESOURCE_BLOCKING, action);
                return;
            }
            // Other outcomes, such as INSTANT_DISCONNECT, are buffered until three are held. The
            // next one triggers the span check below and is added only if the span is unknown.
            if (actionHistory.size() < 3) {
                actionHistory.add(action);
                return;
            }
            GattAction firstAction = actionHistory.get(0);
            GattAction endAction = actionHistory.peek();
            // The span runs from the first buffered start time to the disconnect time of the entry
            // that peek returns. Example: three instant disconnects are held, so a fourth triggers
            // this check. A known span other than PERIOD_MAX reports frequent disconnection,
            // PERIOD_MAX reports an abnormal disconnect, and an unknown span keeps buffering.
            TimePeriod period = UuidUtils.getTimePeriod(firstAction.getStartTime(), endAction.getDisconnectedTime());
            //记录满三次后，若首尾间隔未达到最长周期，上报频繁断开异常
            if (TimePeriod.PERIOD_MAX != period && period != null && period != TimePeriod.UNKNOWN) {
                actionHistory = new GattActionQueue();
                notifyException(ExceptionType.FREQUENTLY_DISCONNECTED, action);
                return;
            }
            if (period == null || period == TimePeriod.UNKNOWN) {
                actionHistory.add(action);
                return;
            }
            actionHistory = new GattActionQueue();
            notifyException(ExceptionType.ABNORMAL_DISCONNECTED, action);
        } catch (Exception e) {
            e.printStackTrace();
            printLogMessage(getGeneralLogInfo(null, "failed to analyze gatt action,exception=" + e.toString(), LogLevel.Warning_Message, null, true));
        }
    }

    /**
     * 回调连接异常
     *
     * @param action
     */
    private void notifyException(ExceptionType exceptionType, GattAction action) {
        if (callback == null) return;
        // Only abnormal disconnects are filtered, dropped while the device is not ready or
        // Bluetooth is unavailable. protocolHandler is non-null here because recording is reached
        // only after isProtocolSupported.
        if (ExceptionType.ABNORMAL_DISCONNECTED == exceptionType && (!protocolHandler.isDeviceReady() || !BluetoothConnectionManager.getInstance().isBluetoothAvailable())) {
            return;
        }
        callback.onException(exceptionType, action, deviceInfo);
    }

    private boolean isProtocolSupported() {
        // Logs on every rejection, so each state callback for an unsupported protocol leaves a
        // warning.
        if (protocolHandler == null || !(protocolHandler instanceof PedometerSyncWorker)) {
            printLogMessage(getGeneralLogInfo(null, "failed to callback exception event,unsupported=" + protocolHandler, LogLevel.Warning_Message, null, true));
            return false;
        }
        return true;
    }

    /**
     * 蓝牙开始连接
     */
    public void startConnecting(BluetoothGatt gatt) {
        long time = System.currentTimeMillis();
        currentAction = new GattAction(macAddress);
        currentAction.setStartTime(time);
        currentAction.setStatus(GattActionStatus.UNKNOWN);
        // A connected time of zero is how onConnectionStateChanged later tells a failed connect
        // from a disconnect after connecting.
        currentAction.setConnectedTime(0);
        currentAction.setGatt(gatt);
    }


    /**
     * 蓝牙连接状态改变
     */
    public void onConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        if (!isProtocolSupported()) return;
        //未调用startConnecting时currentAction为null，不处理
        if (currentAction == null) return;
        // Connecting only stamps the time and records nothing.
        if (status == BluetoothGatt.GATT_SUCCESS && BluetoothProfile.STATE_CONNECTED == newState) {
            //更新连接时间
            currentAction.setConnectedTime(System.currentTimeMillis());
            currentAction.setStatus(GattActionStatus.UNKNOWN);
            return;
        }
        //如果断开连接情况
        TimePeriod period = ConnectionPeriods.getPeriod(currentAction.getStartTime());
        // Status 257 marks a GATT error whatever the connect history. The disconnect time and
        // period are set only on the copy below.
        if (BluetoothGatt.GATT_FAILURE/*257*/ == status) {
            currentAction.setStatus(GattActionStatus.CONNECTION_ERROR);
        } else {
            currentAction.setDisconnectedTime(System.currentTimeMillis());
            currentAction.setPeriod(period);
            // If the attempt never connected, it failed. Otherwise the period picks the status:
            // PERIOD_600 gives SHORT_DISCONNECT, and any period except PERIOD_MAX or PERIOD_600
            // gives INSTANT_DISCONNECT.
            if (currentAction.getConnectedTime() == 0) {
                currentAction.setStatus(GattActionStatus.CONNECT_FAILURE);
            } else {
                if (TimePeriod.PERIOD_MAX == period) {
                    currentAction.setStatus(GattActionStatus.CONNECTION_SUCCESS);
                } else if (TimePeriod.PERIOD_600 == period) {
                    currentAction.setStatus(GattActionStatus.SHORT_DISCONNECT);
                } else {
                    currentAction.setStatus(GattActionStatus.INSTANT_DISCONNECT);
                }
            }
        }
        // 复制新的action
        GattAction action = new GattAction(macAddress);
        // The copy takes status, period, start and disconnect times, but not the gatt or connected
        // time.
        action.setStatus(currentAction.getStatus());
        action.setPeriod(period);
        action.setDisconnectedTime(System.currentTimeMillis());
        action.setStartTime(currentAction.getStartTime());
        /**
         * 记录上次连接情况
         */
        recordGattAction(action);
    }

}
