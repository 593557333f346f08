/*
 * Logs and resends the package at the head of the owner's packetQueue. peek leaves the package
 * queued, so it stays at the head after sending.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.device.DataPackage;
import com.calrovia.ble.event.type.LogLevel;

class ResendTask implements Runnable {

    final DevicePairer owner;

    ResendTask(DevicePairer host) {
        this.owner = host;
    }

    @Override
    public void run() {
        owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "resend write command", LogLevel.Warning_Message, null, true));
        owner.sendQueuedPacket((DataPackage) owner.packetQueue.peek());
    }
}
