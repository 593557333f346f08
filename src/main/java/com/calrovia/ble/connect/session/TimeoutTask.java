/*
 * Ends a pairing attempt that ran too long. It reports the failure as Bluetooth-off or TIMEOUT.
 * Only on TIMEOUT does it also disconnect and clean up with CANCEL.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;

class TimeoutTask implements Runnable {

    final DevicePairer owner;

    TimeoutTask(DevicePairer host) {
        this.owner = host;
    }

    @Override
    public void run() {
        // 判断蓝牙开关是否关闭
        if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
            owner.notifyPairResult(owner.deviceInfo, PairingResult.FAILED_BLUETOOTH_CLOSE);
            // Returns without disconnecting or cleaning up.
            return;
        }
        owner.notifyPairResult(owner.deviceInfo, PairingResult.TIMEOUT);
        owner.disconnect();
        owner.cleanupDisconnect(DisconnectStatus.CANCEL);
    }
}
