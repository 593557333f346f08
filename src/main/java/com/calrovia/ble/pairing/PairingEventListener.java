/*
 * Receives device events during pairing and hands them to the owning PairCentre. Most callbacks
 * wrap their arguments in an Android Message, put an event code in arg1 (and a state in arg2 where
 * there is one) and post it to the centre's messageHandler, so the real handling runs on that
 * handler. The two config-result callbacks instead end the session directly. They report to the
 * PairCallback registered for the MAC address, drop that callback, disconnect the device's
 * ProtocolHandler and remove the address from pairingDevices. When pairingDevices is empty
 * afterwards, the centre's status goes back to FREE.
 */
package com.calrovia.ble.pairing;

import android.os.Bundle;
import android.os.Message;

import com.calrovia.ble.PairCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.connection2.ProtocolHandler;

import java.util.List;

/**
 * Forwards pairing events to the pair centre, mostly by posting messages to its handler.
 */
class PairingEventListener extends DeviceEventListener {
    /**
     * Set once in the constructor; every callback reaches the handler, callbacks, protocol
     * handlers and pairingDevices through this reference.
     */
    final PairCentre manager;

    PairingEventListener(PairCentre pairCentre) {
        this.manager = pairCentre;
    }

    /**
     * Only CONFIG_SUCCESS counts as success; any other state is reported as a failure along with
     * errorCode. A missing callback is only logged, and the device is still disconnected and
     * released.
     */
    @Override
    public void onDeviceConfigResults(LsDeviceInfo device, DeviceConfigState state, int errorCode) {
        String message;
        // Without a device there is no MAC address to look up, so only a warning is logged and
        // nothing is cleaned up.
        if (device == null) {
            message = "failed to callback device config results....";
            this.manager.printLogMessage(this.manager.getGeneralLogInfo(null, message, LogLevel.Warning_Message, null, true));
        } else {
            PairCallback callback = this.manager.getPairCallback(device.getMacAddress());
            if (callback == null) {
                this.manager.printLogMessage(this.manager.getPrintLogInfo("failed to callback config results,is null...", 1));
            }

            boolean success = true;
            if (state != DeviceConfigState.CONFIG_SUCCESS) {
                success = false;
            }

            if (callback != null) {
                callback.onWifiPasswordConfigResults(device, success, errorCode);
            }
            // Removing the callback here means a later result for the same MAC finds none and is
            // only logged.
            this.manager.removePairCallback(device.getMacAddress());
            ProtocolHandler protocolHandler = this.manager.getProtocolHandler(device.getMacAddress());
            if (protocolHandler != null) {
                protocolHandler.disconnect();
            }

            // The centre returns to FREE only after the last device leaves pairingDevices; while
            // others are still pairing, its status is left unchanged.
            this.manager.pairingDevices.remove(device.getMacAddress());
            if (this.manager.pairingDevices == null || this.manager.pairingDevices.size() == 0) {
                this.manager.updateManagerStatus(ManagerStatus.FREE, "on paired results");
            }
        }

    }

    /**
     * Posts the result with event code 8 and the pair state in arg2.
     */
    @Override
    public void onPairResults(LsDeviceInfo device, int state) {
        // Blood pressure devices on this protocol use the MAC address without colons as broadcast id
        if (device != null && ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.toString().equalsIgnoreCase(device.getProtocolType()) && device.getMacAddress() != null) {
            // For example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; this is set on the same object
            // posted below, so the handler sees the new id.
            device.setBroadcastID(device.getMacAddress().replace(":", ""));
        }

        Message message = this.manager.messageHandler.obtainMessage();
        message.obj = device;
        message.arg1 = 8;
        message.arg2 = state;
        this.manager.messageHandler.sendMessage(message);
    }

    /**
     * A null device is only logged. Otherwise the update is logged, the DeviceUserInfoManager
     * singleton is told which info type changed, and device and type are posted together in a
     * HandlerMessage with event code 12.
     */
    @Override
    public void onDeviceUserInfoUpdated(LsDeviceInfo device, String text, ProductUserInfoType userInfoType) {
        if (device == null) {
            this.manager.printLogMessage(this.manager.getGeneralLogInfo(null, "failed to handle user info update result,is null...", LogLevel.Warning_Message, null, true));
        } else {
            StringBuilder logText = new StringBuilder();
            logText.append("update device user info=");
            logText.append(userInfoType);
            logText.append(" in pairing mode; success!");
            this.manager.printLogMessage(this.manager.getGeneralLogInfo(device.getMacAddress(), logText.toString(), LogLevel.Push_Message, null, true));
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.setLsDevice(device);
            handlerMessage.setUserInfoType(userInfoType);
            DeviceUserInfoManager.getInstance().onUserInfoUpdated(userInfoType);
            Message message = this.manager.messageHandler.obtainMessage();
            message.obj = handlerMessage;
            message.arg1 = 12;
            this.manager.messageHandler.sendMessage(message);
        }

    }

    /**
     * Posts only the MAC address as obj with event code 21, without touching callbacks or
     * pairingDevices here.
     */
    @Override
    public void onPairingFailed(String macAddress) {
        Message message = this.manager.messageHandler.obtainMessage();
        message.obj = macAddress;
        message.arg1 = 21;
        this.manager.messageHandler.sendMessage(message);
    }

    /**
     * Routes clear-user-records and device-unit progress to the matching callback method; any
     * other type gets no callback but is still cleaned up. Cleanup runs only when a callback is
     * registered, yet the FREE check below runs in both cases.
     */
    @Override
    public void onDeviceConfigStateChange(String macAddress, DeviceConfigInfoType configInfoType, int state) {
        PairCallback callback = this.manager.getPairCallback(macAddress);
        if (callback != null) {
            if (DeviceConfigInfoType.CLEAR_USER_RECORDS == configInfoType) {
                callback.onClearUserRecordsStateChange(macAddress, state);
            } else if (DeviceConfigInfoType.UPDATE_DEVICE_UNIT == configInfoType) {
                callback.onDeviceUnitUpdateStateChange(macAddress, state);
            }

            this.manager.removePairCallback(macAddress);
            ProtocolHandler protocolHandler = this.manager.getProtocolHandler(macAddress);
            if (protocolHandler != null) {
                protocolHandler.disconnect();
            }
            this.manager.pairingDevices.remove(macAddress);
        } else {
            this.manager.printLogMessage(this.manager.getPrintLogInfo("failed to return paired results,is null...", 1));
        }

        if (this.manager.pairingDevices == null || this.manager.pairingDevices.size() == 0) {
            this.manager.updateManagerStatus(ManagerStatus.FREE, "on paired results");
        }

    }

    /**
     * Unlike the other posts, this one sets no obj and carries its data in a Bundle under keys
     * deviceMac and pairingMode, with the command's numeric value.
     */
    @Override
    public void onPairingModeRequest(String macAddress, OperationCommand command) {
        Message message = this.manager.messageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("deviceMac", macAddress);
        bundle.putInt("pairingMode", command.getValue());
        message.setData(bundle);
        message.arg1 = 20;
        this.manager.messageHandler.sendMessage(message);
    }

    /**
     * Scan results and the user list below share one shape, a MAC address plus a raw list in a
     * HandlerMessage; they differ only in event codes 9 and 10.
     */
    @Override
    public void onWifiScanResults(String macAddress, List results) {
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.setMacAddress(macAddress);
        handlerMessage.setData(results);
        Message message = this.manager.messageHandler.obtainMessage();
        message.obj = handlerMessage;
        message.arg1 = 9;
        this.manager.messageHandler.sendMessage(message);
    }

    /**
     * Same layout as onWifiScanResults, with event code 10.
     */
    @Override
    public void onDeviceUserInfo(String macAddress, List userList) {
        HandlerMessage handlerMessage = new HandlerMessage();
        handlerMessage.setMacAddress(macAddress);
        handlerMessage.setData(userList);
        Message message = this.manager.messageHandler.obtainMessage();
        message.obj = handlerMessage;
        message.arg1 = 10;
        this.manager.messageHandler.sendMessage(message);
    }

    /**
     * Same layout as onPairResults: device as obj, event code 22, and the status in arg2.
     */
    @Override
    public void onDeviceStatusChange(LsDeviceInfo device, int state) {
        Message message = this.manager.messageHandler.obtainMessage();
        message.obj = device;
        message.arg1 = 22;
        message.arg2 = state;
        this.manager.messageHandler.sendMessage(message);
    }

    /**
     * Mirrors onPairingFailed with its own code 23, so the handler can tell a cancel from a
     * failure.
     */
    @Override
    public void onPairingCancelled(String macAddress) {
        Message message = this.manager.messageHandler.obtainMessage();
        message.obj = macAddress;
        message.arg1 = 23;
        this.manager.messageHandler.sendMessage(message);
    }
}
