/*
 * Processes report messages on the looper passed in, so the owner's counter, stop flag and log
 * writes are changed here only on that thread. Each message is dispatched on arg1: 1 flushes the
 * owner's pending reports, 8 appends an ActionEventInfo line to the owner's log file, and any
 * other value is ignored.
 */
package com.calrovia.ble.event.type;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class EventHandler extends Handler {
    final ActionReporter owner;

    public EventHandler(ActionReporter target, Looper looper) {
        super(looper);
        owner = target;
    }

    @Override
    public void handleMessage(Message msg) {
         if (msg != null) {
            switch (msg.arg1) {
            case 1:
                // write out the pending reports
                ActionReporter.flushReports(owner, owner.pendingReports);
                break;
            case 8:
                // append one event line to the log file
                if (msg.obj == null || (!(msg.obj instanceof ActionEventInfo))) return;
                ActionEventInfo event = (ActionEventInfo) msg.obj;
                // Start_SDK events are handed to the owner's own handler and are not written as a
                // line here.
                if (LogLevel.Start_SDK == event.getEventType()) {
                    owner.handleStartSdk(event);
                    return;
                }
                if (LogLevel.Start_Service == event.getEventType()) {
                    // The first service start is numbered 1 and gets no leading blank line in
                    // toLogLine, while later starts do.
                    owner.eventCount++;
                    event.setEventCount(owner.eventCount);
                    owner.serviceStopped = false;
                } else if (LogLevel.Stop_Service == event.getEventType()) {
                    // This flag is passed to toLogLine, where it suppresses the line breaks around
                    // abnormal disconnects.
                    owner.serviceStopped = true;
                }
                owner.appendLog(owner.logFile, event.toLogLine(owner.serviceStopped));
                if ((LogLevel.Close_Gatt == event.getEventType()) && owner.serviceStopped) {
                    owner.appendLog(owner.logFile, event.toLogLine(owner.serviceStopped));
                }
                break;
            default:
                return;
            }
        }
    }
}
