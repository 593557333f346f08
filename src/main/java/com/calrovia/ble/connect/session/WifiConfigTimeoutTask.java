/*
 * Runs when the configuration deadline expires. If Bluetooth is unavailable it only logs.
 * Otherwise it reports a configuration failure, clears state and cancels the link.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.event.type.LogLevel;

class WifiConfigTimeoutTask implements Runnable {
    final WifiConfigConnection connector;

    WifiConfigTimeoutTask(WifiConfigConnection conn) {
        connector = conn;
    }

    final public void run() {
        if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {
            connector.printLogMessage(connector.getGeneralLogInfo(
                    connector.macAddress,
                    "unhandle connection request,bluetooth status error..",
                    LogLevel.Reconnect_Message, null, false));
            return;
        }
        // Unlike the pairing timeout, a failure with code 21 is reported first, before clearState
        // and resetConnection run.
        connector.notifyConfigResult(connector.deviceInfo,
                DeviceConfigState.CONFIG_FAILURE, 21);
        connector.clearState();
        connector.resetConnection(DisconnectStatus.CANCEL);
    }
}
