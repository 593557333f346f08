/*
 * Runs on the HistoryDataReceiver's Handler when a device's sync goes quiet: it drops its own
 * entry from timeoutTasks and reports END with progress 100, which notifyHistoryState ignores
 * unless the device is still in START or SYNCING.
 */
package com.calrovia.ble.history;

import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.bean.constant.DataSyncingState;

class SyncTimeoutTask implements Runnable {

    private String broadcastId;
    private ReceiveDataCallback callback;
    final HistoryDataReceiver owner;

    public SyncTimeoutTask(HistoryDataReceiver owner, String broadcastId, ReceiveDataCallback callback) {
        this.owner = owner;
        this.broadcastId = broadcastId;
        this.callback = callback;
    }

    @Override
    public void run() {
        SyncTimeoutTask timeoutTask = (SyncTimeoutTask)owner.timeoutTasks.get(broadcastId);
        if(timeoutTask != null) {
            owner.timeoutTasks.remove(broadcastId);
        }

        owner.notifyHistoryState(callback, broadcastId, DataSyncingState.END, 100);
    }
}
