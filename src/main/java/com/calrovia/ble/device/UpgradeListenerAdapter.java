/*
 * Sits between the upgrade worker and the sync worker. When an upgrade ends, in success or
 * failure, it clears the worker's upgrade file and progress, stores the final status and resumes
 * reconnecting if that was suspended. Every event, whatever its status, is then forwarded to the
 * worker's registered listener, if one is set.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.event.type.LogLevel;

class UpgradeListenerAdapter implements OnDeviceUpgradeListener {
	
	final PedometerSyncWorker owner;
	
	 UpgradeListenerAdapter(PedometerSyncWorker worker){
		 this.owner = worker;
	 }

    @Override
	public void onDeviceUpdradeStateChange(String address, DeviceUpgradeStatus status, int reason) {
		if (DeviceUpgradeStatus.UPGRADE_FAILURE == status || DeviceUpgradeStatus.UPGRADE_SUCCESS == status) {
			String message = "upgrade status change from upgrade worker >> " + status;

            owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, message, LogLevel.Upgrade_Message, null, true));
            owner.upgradeFile = null;
            owner.upgradeStatus = status;
            owner.progress = 0;
			// Reconnection is resumed only when it was suspended, and the flag is cleared first so
			// the retry runs once per finished upgrade.
			if (owner.reconnectSuspended) {
                owner.reconnectSuspended = false;
                owner.retryReconnect();
			}
		}
		if (owner.upgradeListener != null) {
            owner.upgradeListener.onDeviceUpdradeStateChange(address, status, reason);
		}
	}

	@Override
	public void onDeviceUpgradeProcess(int process) {
		if (owner.upgradeListener != null) {
            owner.upgradeListener.onDeviceUpgradeProcess(process);
		}

	}

}
