/*
 * Runs when the deadline armed on connecting expires, ending a pairing that has not finished. With
 * Bluetooth unavailable it only logs and leaves the session untouched. Otherwise it tears the
 * session down.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.event.type.LogLevel;

class PairingTimeoutTask implements Runnable {
    final PairingDeviceConnection connector;

    PairingTimeoutTask(PairingDeviceConnection conn) {
        connector = conn;
    }

    final public void run() {
        // This check comes before any clearing, so when Bluetooth is off, no state is lost.
        if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {
            connector.printLogMessage(connector.getGeneralLogInfo(
                    connector.macAddress,
                    "unhandle connection request,bluetooth status error..",
                    LogLevel.Reconnect_Message, null, false));
            return;
        }
        // State is cleared and the link is cancelled; a pairing still running reports its failure.
        connector.clearState();
        connector.handleDisconnect(DisconnectStatus.CANCEL);
    }
}
