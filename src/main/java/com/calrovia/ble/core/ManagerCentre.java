package com.calrovia.ble.core;

import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.core.log.BaseLogger;

/**
 * Base of the centres that put the manager into a status of their own (pairing, upgrading): keeps
 * that status and reports each change to the status listener.
 */
public abstract class ManagerCentre extends BaseLogger {

	private ManagerStatus managerStatus = ManagerStatus.FREE;
	private DeviceEventListener statusListener;

	public void setStatusListener(DeviceEventListener listener) {
		this.statusListener = listener;
	}

	public ManagerStatus getManagerStatus() {
		return managerStatus;
	}

	public void updateManagerStatus(ManagerStatus status, String reason) {
		this.managerStatus = status;
		printLogMessage(getPrintLogInfo("update manager status=" + status + " ," + reason, 1));
		if (statusListener != null) {
			statusListener.onStatusChanged(this, status);
		}
	}
}
