/*
 * Gives the SDK's managers and workers a shared way to format log lines and send them to Logger.
 * For device lines, it can also copy them to the action log through LogDispatcher.
 */
package com.calrovia.ble.core.log;

import com.calrovia.ble.event.type.LogLevel;

/**
 * Base of the SDK's managers and workers: builds their log lines and prints them under the class
 * name. A line built with isLog set is also written to the action log.
 */
public class BaseLogger {

	public void printLogMessage(String logInfo) {
		if (logInfo != null) {
			// A null line is skipped; every other line is passed to Logger with this object and
			// level 3.
			Logger.log(this, logInfo, 3);
		}
	}

	/** A line for the Android log only, marked with its level (1 the most important, 3 verbose). */
	public String getPrintLogInfo(String message, int level) {
		// Example: ("connect", 1) gives "(1) connect".
		return "(" + level + ") " + message;
	}

	/** A line about one device; with isLog set it also goes to the action log as the given type. */
	public String getGeneralLogInfo(String macAddress, String message, LogLevel type, String remark, boolean isLog) {
		if (isLog) {
			// The dispatch happens before formatting and receives the raw message and remark, not
			// the built line.
			LogDispatcher.getInstance().dispatch(macAddress, type, true, message, remark);
		}
		StringBuilder info = new StringBuilder();
		if (macAddress != null) {
			info.append('[').append(macAddress).append("] ");
		}
		// Example: address present, message "m", remark null gives "[address] TYPE: m", with no
		// trailing brackets.
		info.append(type).append(": ").append(message);
		if (remark != null) {
			info.append(" (").append(remark).append(')');
		}
		return info.toString();
	}
}
