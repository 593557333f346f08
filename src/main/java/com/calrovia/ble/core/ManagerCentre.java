/*
 * Gives centres one place to announce a new manager status: the change is always logged first, and
 * is then passed to the status listener if one is set.
 */
package com.calrovia.ble.core;

import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.core.log.BaseLogger;

/**
 * Base of the centres that put the manager into a status of their own (pairing, upgrading): reports
 * each change of that status to the status listener.
 */
public abstract class ManagerCentre extends BaseLogger {

	private DeviceEventListener statusListener;

	public void setStatusListener(DeviceEventListener listener) {
		// Setting null silences the reports; updateManagerStatus still logs.
		this.statusListener = listener;
	}

	public void updateManagerStatus(ManagerStatus status, String reason) {
		// Logged at level 1 whether or not a listener is set, so status changes show up even
		// without a listener.
		printLogMessage(getPrintLogInfo("update manager status=" + status + " ," + reason, 1));
		if (statusListener != null) {
			statusListener.onStatusChanged(this, status);
		}
	}
}
