/*
 * Runnable that logs a warning and writes the command at the head of the session queue again,
 * without removing it.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.event.type.LogLevel;

class ResendWriteTask implements Runnable {
    final A6DeviceSession owner;

    ResendWriteTask(A6DeviceSession manager) {
        this.owner = manager;
    }

    @Override
    public void run() {
        owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "resend write command", LogLevel.Warning_Message, null, true));
        owner.writeCommand((DataPackage) owner.commandQueue.peek());
    }
}
