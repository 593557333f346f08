/*
 * Sends a WiFi SSID and password to a BLE device as packets, and reports the config result and
 * connect state to an event listener. A connect request passes through connectByAddress into the
 * base class with a step queue and the connect callback. handleConfigState turns each step into
 * work: reading info, enabling characteristics, failing, or writing a credential. For a credential
 * it builds a CommandFactory and writes its first packet, and sendNextWifiPacket writes one more
 * packet per call until the list is empty. Failures go through resetConnection, and reconnect
 * rebuilds the step queue from the cached credentials, with retryReconnect stopping once
 * reconnectCount reaches five.
 */
package com.calrovia.ble.connect.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.device.config.BasePushMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The cached ssid and password outlive a single connection, so each reconnect can rebuild the same
 * config step queue.
 */
@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class WifiConfigConnection extends BaseDeviceConnection {

    // This callback is created with this instance and is what connectByAddress hands to the base
    // connectDevice.
    private ConnectCallback connectCallback = new WifiConfigListener(this);

    /**
     * cache the WiFi SSID
     */
    private String ssid;

    /**
     * cache the WiFi password
     */
    private String password;

    /**
     * last wifi config result
     */
    private DeviceConfigState lastConfigState;

    /**
     * 重连次数
     */
    private int reconnectCount;

    /**
     * 初始化
     * 
     * @param _macAddress
     * @param _info
     * @param _context
     */
    public WifiConfigConnection(String _macAddress, LsDeviceInfo _info, Context _context) {
        super(_macAddress);
        // init gets the same address again, together with the device info and context.
        super.init(_macAddress, _info, _context);
        // A fresh connection starts with no reconnect attempts counted.
        reconnectCount = 0;
        pendingPacket = null;
        // dataQueue starts out null, and the packet-writing paths use it without a check. It must
        // be set before any WRITE_WIFI_* state is handled.
        this.dataQueue = null;
    }

    /**
     * 超时任务
     */
    Runnable timeoutTask = new WifiConfigTimeoutTask(this);

    /**
     * cancel the tasks for reconnect
     */
    private void cancelReconnectTasks() {
        // When handler is null there is nothing to cancel, so the method does nothing.
        if (null != handler) {
            // Removing both runnables stops a pending timeout or a scheduled reconnect from firing
            // after the connection has been dropped.
            handler.removeCallbacks(timeoutTask);
            handler.removeCallbacks(reconnectRunnable);
        }
    }

    /**
     * 重连
     */
    final void retryReconnect() {

        // reconnectCount is raised only in reconnect and set back to 0 by resetConnection. With a
        // count of 4 one more attempt is posted after 1000 ms; at 5 the connection gives up.
        if (reconnectCount < 5) {
            printLogMessage(getPrintLogInfo("reconnect device with count=" + reconnectCount, 1));
            handler.postDelayed(reconnectRunnable, 1000L);
        } else {
            // Config device fail
            printLogMessage(getPrintLogInfo("failed to reconnect device with count=" + reconnectCount, 1));
            // If operatingStatus is still CONFIG_WIFI_PASSWORD here, resetConnection first reports
            // CONFIG_FAILURE with code 24, and then sends its CANCEL disconnect notice.
            resetConnection(DisconnectStatus.CANCEL);
            // Setting FREE lets a later connectByAddress call pass its status check.
            operatingStatus = OperatingStatus.FREE;
            if (null != getEventListener()) {
                getEventListener().onConnectStateChanged(getDeviceKey(), DeviceConnectState.DISCONNECTED, this);
            }
        }
    }

    /**
     * 发送wifi信息
     */
    final void sendNextWifiPacket() {
        // Each call writes at most one packet. Once the SSID list is empty, the next step is taken
        // and dispatched at once, so the password step can build its own packets.
        if (operationState == OperationState.WRITE_WIFI_SSID) {
            if (dataQueue.getPackets() != null && dataQueue.getPackets().size() > 0) {
                // remove(0) takes packets from the front, so they go out in list order and each is
                // sent only once.
                byte[] array = dataQueue.getPackets().remove(0);
                writeWifiCredentials(array);
            } else {
                OperationState nextState = nextStep();
                handleConfigState(nextState);
            }

        } else if (operationState == OperationState.WRITE_WIFI_PASSWORD) {
            if (dataQueue.getPackets() != null && dataQueue.getPackets().size() > 0) {
                byte[] array = dataQueue.getPackets().remove(0);
                writeWifiCredentials(array);
            } else {
                // When the password packets run out, the next state is only recorded here and is
                // not dispatched.
                this.operationState = nextStep();
            }
        }
    }

    /**
     * handle state
     * 
     * @param nextState
     */
    void handleConfigState(OperationState nextState) {
        switch (nextState) {
            case READ_DEVICE_INFO:
                // The device information has been reading
                if (needsDeviceInfo()) {
                    List<byte[]> dataList = null;
                    super.readCharacteristics(dataList);
                } else {
                    OperationState state = nextStep();
                    handleConfigState(state);
                }
                break;
            case SET_INDICATE_FOR_CHARACTERISTICS:
                // The flag is cleared before enabling, so it stays false until the base class
                // marks the new enable round done.
                this.characteristicsEnabled = false;
                super.enableCharacteristics(null, gattProfile.getCharacteristics());
                break;
            case WAITING_FOR_DISCONNECT:
                // config failed, the reason code depends on the bluetooth state
                Logger.log(this, "failed to config device's wifi password...", 1);
                // Code 24 marks a config failure with Bluetooth on, and 23 marks one with
                // Bluetooth off. reconnect uses the same 23 code.
                int reasonCode = 24;
                if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
                    reasonCode = 23;
                }
                notifyConfigResult(deviceInfo, DeviceConfigState.CONFIG_FAILURE, reasonCode);
                // resetConnection may try to report CONFIG_FAILURE again with code 24, but
                // notifyConfigResult drops that repeat because the failure was just recorded.
                resetConnection(DisconnectStatus.CANCEL);
                break;
            case WRITE_WIFI_SSID:
                // The SSID packets come from the cached ssid. The first one is removed and written
                // here, so sendNextWifiPacket goes on from the second.
                dataQueue = new CommandFactory(CommandFactory.WIFI_SSID, ssid);
                ArrayList<byte[]> ssidList = dataQueue.getPackets();
                if (ssidList != null && ssidList.size() > 0) {
                    byte[] array = dataQueue.getPackets().remove(0);
                    writeWifiCredentials(array);
                } else {
                    // A null or empty packet list means nothing can be written, so the connection
                    // is ended with CANCEL.
                    String logContent = getGeneralLogInfo(macAddress, "failed to write wifi ssid,is null...", LogLevel.Warning_Message, null, true);
                    printLogMessage(logContent);
                    resetConnection(DisconnectStatus.CANCEL);
                }
                break;
            case WRITE_WIFI_PASSWORD:
                // The password packets replace the SSID queue, so sendNextWifiPacket now drains
                // the password list.
                dataQueue = new CommandFactory(CommandFactory.WIFI_PASSWORD, password);
                ArrayList<byte[]> passwordList = dataQueue.getPackets();
                if (passwordList != null && passwordList.size() > 0) {
                    byte[] array = dataQueue.getPackets().remove(0);
                    writeWifiCredentials(array);
                } else {
                    String logContent = getGeneralLogInfo(macAddress, "failed to write wifi password,is null...", LogLevel.Warning_Message, null, true);
                    printLogMessage(logContent);
                    resetConnection(DisconnectStatus.CANCEL);
                }
                break;
            default:
                // unknown error
                resetConnection(DisconnectStatus.CANCEL);
                break;
        }
    }

    /**
     * 更新配网状态
     * 
     * @param device
     * @param state
     * @param errorCode
     */
    void notifyConfigResult(LsDeviceInfo device, DeviceConfigState state, int errorCode) {
        // a repeated failure result is not called back again
        if (lastConfigState == state && DeviceConfigState.CONFIG_FAILURE == state) {
            // Only back-to-back failures are dropped. For example, failure then failure gives one
            // callback, while failure, success, failure gives three.
            return;
        }
        lastConfigState = state;

        String logLabel = "call back config results >> ";
        // The flag passed to getGeneralLogInfo is true for success and false for failure.
        if (DeviceConfigState.CONFIG_SUCCESS == state) {
            logLabel += "success";
            String logContent = getGeneralLogInfo(macAddress, logLabel, LogLevel.Pair_Results, null, true);
            printLogMessage(logContent);
        } else {
            logLabel += "failure";
            String logContent = getGeneralLogInfo(macAddress, logLabel, LogLevel.Pair_Results, null, false);
            printLogMessage(logContent);
        }
        if (null != getEventListener()) {
            getEventListener().onDeviceConfigResults(deviceInfo, state, errorCode);
        }
        // Status returns to FREE after every reported result, so connectByAddress will accept a
        // new request.
        operatingStatus = OperatingStatus.FREE;
    }

    /**
     * 写数据WifiCredentials 操作
     * 
     * @param data
     */
    @SuppressLint("InlinedApi")
    private void writeWifiCredentials(byte[] data) {
        // The SSID and password packets are both written to the same characteristic, with
        // deviceUuid passed alongside it.
        writePacket(data, deviceUuid, BleUuids.WRITE_WIFI_SSID_PASSWORD, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                PacketProfile.UNKNOWN, GattStatus.UNKNOWN);
        // A timeout starts after every packet write, not once per credential.
        startTimeout();// Timeout check
    }

    /**
     * 处理连接状态
     * 
     * @param state
     */
    void handleConnectState(DeviceConnectState state) {
        // Every state is stored, but only connected, disconnected and connect-failed states are
        // passed on to the listener.
        updateConnectState(state);
        if (DeviceConnectState.CONNECTED_SUCCESS == state || DeviceConnectState.DISCONNECTED == state
                || DeviceConnectState.CONNECTED_FAILED == state) {
            System.err.println("callback device connect state >>" + state);
            if (null != getEventListener()) {
                getEventListener().onConnectStateChanged(getDeviceKey(), state, this);
            }
        }
    }

    /**
     * reset the connection and report a failed wifi config
     */
    @SuppressLint("NewApi")
    void resetConnection(DisconnectStatus disconnectState) {
        // A failure is reported only while a WiFi config is in progress. notifyConfigResult then
        // sets the status to FREE before the base release runs.
        if (OperatingStatus.CONFIG_WIFI_PASSWORD == operatingStatus) {
            // Config device's wifi password fail
            printLogMessage(getPrintLogInfo("failed to config device,status error >>" + getCommandName(), 1));
            notifyConfigResult(deviceInfo, DeviceConfigState.CONFIG_FAILURE, 24);
        }
        super.release();
        cancelReconnectTasks();
        // Clearing the counter gives the next connection a full set of five retries.
        reconnectCount = 0;
        // REQUEST comes from cancelConnection, which ends the connection without a disconnect
        // notice. CANCEL and any other status send one.
        if (DisconnectStatus.REQUEST != disconnectState) {
            notifyDisconnect(disconnectState);
        }
    }

    /*
     * 取消重连等 (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#cancelConnection()
     */
    @Override
    public void cancelConnection() {
        // The reconnect tasks are cancelled first, and resetConnection cancels them again, which
        // has no further effect.
        cancelReconnectTasks();
        clearPendingQueue();
        super.clearSession();
        // REQUEST skips notifyDisconnect, but a config still in progress is still reported as
        // failed.
        resetConnection(DisconnectStatus.REQUEST);
    }

    /*
     * 重连(non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#reconnect()
     */
    @Override
    protected void reconnect() {

        // With Bluetooth off, a failure with code 23 is sent first, so the failure resetConnection
        // tries to send is dropped as a repeat.
        if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
            String logContent = getGeneralLogInfo(macAddress, "failed to reconnect device,bluetooth status error..", LogLevel.Reconnect_Message, null, false);
            printLogMessage(logContent);
            notifyConfigResult(deviceInfo, DeviceConfigState.CONFIG_FAILURE, 23);
            resetConnection(DisconnectStatus.CANCEL);
            return;
        }
        // The status is set to FREE before connecting, because connectByAddress refuses any other
        // status.
        operatingStatus = OperatingStatus.FREE;
        // The counter goes up before the attempt, so the first reconnect logs count=1.
        reconnectCount++;
        String logLabel = "reconnect device with count=" + reconnectCount;
        String logContent = getGeneralLogInfo(macAddress, logLabel, LogLevel.Reconnect_Message, null, true);
        printLogMessage(logContent);
        // create the next operation queue for the wifi config.
        Queue<OperationState> stateQueue = StepQueueFactory.createWifiConfigQueue(password, ssid);
        // reconnect
        connectByAddress(macAddress, stateQueue, OperatingStatus.CONFIG_WIFI_PASSWORD);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#onConnectionClosed()
     */
    @Override
    protected void onConnectionClosed() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#getDeviceAddress()
     */
    @Override
    public String getDeviceAddress() {
        return this.macAddress;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#connect(android.bluetooth.
     * BluetoothDevice, java.util.Queue, boolean,
     * com.calrovia.ble.core.OperatingStatus)
     */
    @Override
    public void connect(BluetoothDevice _device, Queue<OperationState> _queue, boolean _connectWithBroadcastData, OperatingStatus _status) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#handleMessage(android.os.Message)
     */
    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void onReadCharacterTimeout(GattMessage _messager) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#setEventListener(com.calrovia.
     * ble.core.DeviceEventListener)
     */
    @Override
    public void setEventListener(DeviceEventListener listener) {
        // The listener replaces any earlier one; getEventListener may still return null, so callers
        // check it.
        this.eventListener = listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#handlePushMessage(com.calrovia.ble
     * .core.push.message.BasePushMessage)
     */
    @Override
    public void handlePushMessage(BasePushMessage message) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#connectDevice(java.lang.String,
     * java.util.Queue, com.calrovia.ble.core.OperatingStatus)
     */
    @Override
    public void connectByAddress(String macAddress, Queue<OperationState> queue, OperatingStatus localState) {
        // Both rejection logs use deviceInfo's address, not the macAddress argument being checked.
        if (OperatingStatus.FREE != operatingStatus) {
            String logLabel = "failed to send connect device request,status error=" + this.operatingStatus;
            String logContent = getGeneralLogInfo(deviceInfo.getMacAddress(), logLabel, LogLevel.Warning_Message, null, false);
            printLogMessage(logContent);
            return;
        }
        // An address that fails BluetoothAdapter's format check, or a null queue, is logged and
        // ignored without any callback.
        if (!BluetoothAdapter.checkBluetoothAddress(macAddress) || null == queue) {
            String logLabel = "failed to send connect device request with address=" + macAddress;
            String logContent = getGeneralLogInfo(deviceInfo.getMacAddress(), logLabel, LogLevel.Warning_Message, null, false);
            printLogMessage(logContent);
            return;
        }
        // The flag is cleared so that enable state from an earlier connection does not carry over.
        characteristicsEnabled = false;
        super.connectDevice(macAddress, queue, this.connectCallback, localState);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#getConnectState()
     */
    @Override
    public DeviceConnectState getConnectState() {
        return connectState;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#getUpgradeStatus()
     */
    @Override
    public DeviceUpgradeStatus getUpgradeStatus() {
        // No upgrade status is kept for this connection, so callers get null.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#onEnableCharacteristicTimeout(com.calrovia.ble.bluetooth.gatt.message.
     * GattMessage)
     */
    @Override
    protected void onEnableCharacteristicTimeout(GattMessage message) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#onWriteTimeout(com.calrovia.ble.bluetooth.gatt.message.
     * GattMessage)
     */
    @Override
    protected void onWriteTimeout(GattMessage message) {

    }

    /**
     * @param ssid the ssid to set
     */
    public void setSsid(String ssid) {
        // The cached SSID is read when the WRITE_WIFI_SSID step builds its packets and when
        // reconnect builds its step queue.
        this.ssid = ssid;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calrovia.ble.connection2.BaseDeviceConnection#getReconnectCount()
     */
    @Override
    public int getReconnectCount() {
        // The count covers reconnect attempts since the last resetConnection.
        return this.reconnectCount;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        // The cached password feeds the WRITE_WIFI_PASSWORD packets and the step queue built in
        // reconnect.
        this.password = password;
    }

    ProtocolType protocolType;
    // Passed to writePacket together with the WiFi credentials characteristic on every credential
    // write.
    UUID deviceUuid;
    // Holds the packets of the credential being sent now, and is replaced when the step moves from
    // SSID to password.
    private CommandFactory dataQueue;
    private byte[] pendingPacket;
}
