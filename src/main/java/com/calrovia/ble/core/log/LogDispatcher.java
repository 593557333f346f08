/*
 * Keeps one process-wide ActionReporter and routes event records to it. setReportProfiles opens or
 * replaces that reporter, and dispatch writes through it. Both are synchronized on the single
 * instance, so a dispatch never runs while the reporter is being swapped.
 */
package com.calrovia.ble.core.log;

import com.calrovia.ble.event.type.ActionEventInfo;
import com.calrovia.ble.event.type.ActionReporter;
import com.calrovia.ble.event.type.BleReportProfiles;
import com.calrovia.ble.event.type.LogLevel;

import java.io.File;

/**
 * Hands the SDK's action events to the action log. Nothing is written until report profiles that
 * save the action report and name a directory are set.
 */
public class LogDispatcher {
	private static LogDispatcher instance;
	private ActionReporter actionReporter;

	private LogDispatcher() {
	}

	public static synchronized LogDispatcher getInstance() {
		if (instance == null) {
			instance = new LogDispatcher();
		}
		return instance;
	}

	/**
	 * Starts the action log in the profiles' directory with a Start_SDK line (app version and user
	 * name), or stops it when the profiles don't save the action report.
	 */
	public synchronized void setReportProfiles(BleReportProfiles profiles) {
		// Any open reporter is closed first, so each call either restarts the log in the new
		// directory or, for null or non-saving profiles, leaves it stopped.
		if (actionReporter != null) {
			actionReporter.close();
			actionReporter = null;
		}
		if (profiles == null || !profiles.isSaveActionReport() || profiles.getFilePath() == null) {
			return;
		}
		actionReporter = new ActionReporter(new File(profiles.getFilePath()));
		actionReporter.report(new ActionEventInfo(LogLevel.Start_SDK, true, profiles.getAppVersion(), profiles.getUserName()));
	}

	/** Writes one event to the action log; the message is its source data. */
	public synchronized void dispatch(String macAddress, LogLevel type, boolean isSuccess, String message, String remark) {
		// Events that arrive before the profiles are set, or that have no level, are dropped
		// without error.
		if (actionReporter == null || type == null) {
			return;
		}
		actionReporter.report(new ActionEventInfo(type, isSuccess, message, remark));
	}
}
