/*
 * Tracks running firmware upgrades in two MAC-keyed maps, one for the task and one for the
 * caller's listener; startUpgrade fills both together and finishUpgrade empties both together.
 * Task callbacks arrive through taskListener and link events through eventListener. Each callback
 * first checks that the reporting task is still the one mapped for that MAC, so callbacks from a
 * finished or replaced task are ignored. Terminal statuses, a dropped link and cancelUpgrade all
 * end in finishUpgrade, which is the only place entries are removed.
 */
package com.calrovia.ble.core.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.ManagerCentre;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.upgrade.FirmwareUpgrader;
import com.calrovia.ble.upgrade.ModelUpgradeTask;
import com.calrovia.ble.upgrade.UpgradeStatusListener;
import com.calrovia.ble.worker.DeviceWorkerFactory;
import com.calrovia.ble.worker.operation.StepQueueFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the firmware upgrades: one upgrade task per device, built by DeviceWorkerFactory for the
 * file, whose status and progress go to the caller's OnDeviceUpgradeListener. The manager is
 * UPGRADING while any device upgrades, and FREE again when the last one ends.
 */
public class UpgradeCentre extends ManagerCentre {

	/** Code of an upgrade task that ended without a result (its work flow was cancelled). */
	static final int UPGRADE_ABORTED = -1;
	/** Code of a file no upgrade task takes. */
	static final int FILE_ERROR = 2;
	/** A device that went into upgrade mode restarts before it is connected again. */
	static final long RESTART_DELAY = 5000L;

	private static UpgradeCentre instance;

	private Context context;
	/**
	 * Holds a MAC exactly while its upgrade runs; its presence here is what blocks a second
	 * startUpgrade for the same device.
	 */
	private final Map<String, ProtocolHandler> upgradeTasks = new ConcurrentHashMap<String, ProtocolHandler>();
	private final Map<String, OnDeviceUpgradeListener> upgradeListeners = new ConcurrentHashMap<String, OnDeviceUpgradeListener>();
	/**
	 * Bound to the main looper, so the delayed reconnect after an abort runs on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final UpgradeStatusListener taskListener = new UpgradeStatusListener() {
		@Override
		public void onStatusChanged(ProtocolHandler task, String macAddress, DeviceUpgradeStatus status, int errorCode) {
			if (upgradeTasks.get(macAddress) != task) {
				return;
			}
			// Success and failure are not forwarded from here; finishUpgrade reports them once,
			// after tearing the task down.
			if (DeviceUpgradeStatus.UPGRADE_SUCCESS == status || DeviceUpgradeStatus.UPGRADE_FAILURE == status) {
				finishUpgrade(macAddress, status, errorCode);
				return;
			}
			OnDeviceUpgradeListener listener = upgradeListeners.get(macAddress);
			if (listener != null) {
				listener.onDeviceUpdradeStateChange(macAddress, status, errorCode);
			}
		}

		@Override
		public void onUpgradeAborted(final String macAddress) {
			final ProtocolHandler task = upgradeTasks.get(macAddress);
			if (task == null) {
				return;
			}
			printLogMessage(getGeneralLogInfo(macAddress, "device in upgrade mode,connect it again...", LogLevel.Upgrade_Message, null, true));
			// The task is read again when the delay ends. If cancelUpgrade or a failure removed or
			// replaced it during the 5000 ms, no reconnect is made.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (upgradeTasks.get(macAddress) == task) {
						task.connectByAddress(macAddress, StepQueueFactory.getFirmwareUpgradeQueue(), OperatingStatus.UPGRADING);
					}
				}
			}, RESTART_DELAY);
		}

		@Override
		public void onProgress(String macAddress, int progress) {
			OnDeviceUpgradeListener listener = upgradeListeners.get(macAddress);
			if (listener != null) {
				listener.onDeviceUpgradeProcess(progress);
			}
		}
	};

	/** A task whose link is dropped on a cancelled work flow has no result of its own. */
	private final DeviceEventListener eventListener = new DeviceEventListener() {
		@Override
		public void onConnectStateChanged(String macAddress, DeviceConnectState state, ProtocolHandler task) {
			// Only a DISCONNECTED from the task still mapped counts. finishUpgrade removes the
			// entry before it disconnects, so its own disconnect does not end the upgrade a second
			// time.
			if (DeviceConnectState.DISCONNECTED == state && task != null && upgradeTasks.get(macAddress) == task) {
				finishUpgrade(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, UPGRADE_ABORTED);
			}
		}
	};

	private UpgradeCentre() {
	}

	public static synchronized UpgradeCentre getInstance() {
		if (instance == null) {
			instance = new UpgradeCentre();
		}
		return instance;
	}

	/** The context the upgrade tasks connect with. */
	public void initialize(Context context) {
		this.context = context;
	}

	/**
	 * Upgrades the device with the file. False when the device already upgrades; otherwise the
	 * listener hears each status, ending in UPGRADE_SUCCESS or UPGRADE_FAILURE.
	 */
	public boolean startUpgrade(String macAddress, File file, OnDeviceUpgradeListener listener) {
		// A null MAC or listener returns false with no callback made.
		if (macAddress == null || listener == null) {
			return false;
		}
		if (upgradeTasks.containsKey(macAddress)) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,is upgrading...", LogLevel.Upgrade_Message, null, false));
			return false;
		}
		if (context == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,not initialized...", LogLevel.Upgrade_Message, null, false));
			// Not initialized: the listener gets UPGRADE_FAILURE with -1, and nothing is stored.
			listener.onDeviceUpdradeStateChange(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, UPGRADE_ABORTED);
			return false;
		}
		ProtocolHandler task = file == null ? null : DeviceWorkerFactory.getInstance().createUpgradeTask(context, macAddress, file);
		// A null file leaves the task null, and the instanceof test fails for null as well as for
		// a task that is not a FirmwareUpgrader; either way the result is FILE_ERROR (2).
		if (!(task instanceof FirmwareUpgrader)) {
			listener.onDeviceUpdradeStateChange(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, FILE_ERROR);
			return false;
		}
		((FirmwareUpgrader) task).setStatusListener(taskListener);
		task.setEventListener(eventListener);
		// Both maps are filled and the manager set to UPGRADING before connecting, because
		// callbacks raised during connectByAddress look the task up in upgradeTasks.
		upgradeListeners.put(macAddress, listener);
		upgradeTasks.put(macAddress, task);
		updateManagerStatus(ManagerStatus.UPGRADING, "start upgrade " + macAddress);
		// a device running its application is switched into upgrade mode first
		OperatingStatus status = task instanceof ModelUpgradeTask ? OperatingStatus.ENTER_UPGRADE_MODE : OperatingStatus.UPGRADING;
		task.connectByAddress(macAddress, ((FirmwareUpgrader) task).protocolQueue, status);
		return true;
	}

	/** Stops the device's upgrade; false when it has none. */
	public boolean cancelUpgrade(String macAddress) {
		ProtocolHandler task = macAddress == null ? null : upgradeTasks.get(macAddress);
		if (task == null) {
			return false;
		}
		((FirmwareUpgrader) task).cancelUpgrade();
		// an upgrade already through reports no failure, and its restart is not waited for
		if (upgradeTasks.get(macAddress) == task) {
			finishUpgrade(macAddress, task.getUpgradeStatus(), 0);
		}
		return true;
	}

	private void finishUpgrade(String macAddress, DeviceUpgradeStatus status, int errorCode) {
		// Removing both entries first makes a second call for the same MAC do nothing, and makes
		// later callbacks from this task fail the identity checks.
		ProtocolHandler task = upgradeTasks.remove(macAddress);
		OnDeviceUpgradeListener listener = upgradeListeners.remove(macAddress);
		if (task == null) {
			return;
		}
		task.disconnect();
		if (listener != null) {
			listener.onDeviceUpdradeStateChange(macAddress, status, errorCode);
		}
		// FREE is set only when no other device is still upgrading. With two upgrades running, for
		// example, the first to end leaves the manager UPGRADING.
		if (upgradeTasks.isEmpty()) {
			updateManagerStatus(ManagerStatus.FREE, "upgrade of " + macAddress + " ends with " + status);
		}
	}
}
