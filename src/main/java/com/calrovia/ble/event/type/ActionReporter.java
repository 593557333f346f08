/*
 * Posts log events to a dedicated HandlerThread through EventHandler, so file writes happen off
 * the caller's thread and in the order events arrive. report posts each event. handleStartSdk
 * makes a new file with createLogFile, then posts a second message whose handling writes the kept
 * lines. appendLog and flushReports share the pendingReports list and the logFile field.
 */
package com.calrovia.ble.event.type;

import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Writes the action log: each event becomes one line of the current log file. Events are handled
 * one at a time on the reporter's own thread (EventHandler). A Start_SDK event opens a new file in
 * the log directory; older files beyond MAX_LOG_FILES are deleted. Lines that come while no file is
 * open are kept and written once one is.
 */
public class ActionReporter {
	/** The most log files kept in the directory, the new one included. */
	static final int MAX_LOG_FILES = 10;

	private final File logDirectory;
	private final HandlerThread thread;
	final EventHandler handler;
	final List<String> pendingReports = new ArrayList<String>();
	File logFile;
	int eventCount;
	boolean serviceStopped;

	public ActionReporter(File logDirectory) {
		this.logDirectory = logDirectory;
		thread = new HandlerThread("ActionReporter");
		thread.start();
		// The thread is started first because getLooper blocks until the started thread has its
		// looper. Binding the handler to that looper makes every message run on the reporter
		// thread.
		handler = new EventHandler(this, thread.getLooper());
	}

	/** Queues the event for its line in the log file. */
	public void report(ActionEventInfo event) {
		Message msg = handler.obtainMessage();
		// An event goes with arg1 8, while handleStartSdk posts arg1 1 with no object, so
		// EventHandler receives them as different messages.
		msg.arg1 = 8;
		msg.obj = event;
		handler.sendMessage(msg);
	}

	/** Stops the reporter's thread once the events already queued are written. */
	public void close() {
		thread.quitSafely();
	}

	/** Opens a new log file for this SDK start, writes its first line and then the kept lines. */
	void handleStartSdk(ActionEventInfo event) {
		// createLogFile may return null, and appendLog then keeps the first line too.
		logFile = createLogFile();
		appendLog(logFile, event.toLogLine(serviceStopped));
		// The flush is posted rather than run here, so the kept lines come after the new first
		// line and after any message already queued.
		Message msg = handler.obtainMessage();
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}

	/** Appends the line to the file, or keeps it while no file is open or the file can't be written. */
	void appendLog(File file, String line) {
		if (file != null) {
			Writer writer = null;
			try {
				writer = new FileWriter(file, true);
				writer.write(line + "\r\n");
				return;
			} catch (IOException e) {
				// kept below, for the next file
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// nothing left to do
					}
				}
			}
		}
		// Reached when file is null or the write threw. The line then waits in pendingReports for
		// the next flush.
		pendingReports.add(line);
	}

	/** Writes the kept lines to the owner's log file, oldest first. */
	static void flushReports(ActionReporter owner, List<String> reports) {
		if (owner.logFile == null || reports.isEmpty()) {
			return;
		}
		// The list is copied and cleared before writing because, when reports is pendingReports, a
		// failed appendLog adds the line back to that same list. Iterating the list itself would
		// then throw ConcurrentModificationException.
		List<String> lines = new ArrayList<String>(reports);
		reports.clear();
		for (String line : lines) {
			owner.appendLog(owner.logFile, line);
		}
	}

	/**
	 * Takes the next name after the newest log file of today and deletes the oldest files so that
	 * MAX_LOG_FILES remain with the new one. Returns null if the directory can't be made.
	 */
	private File createLogFile() {
		// A null directory, or one that neither exists nor can be created, yields null. That
		// leaves logFile null and every line pending.
		if (logDirectory == null || (!logDirectory.isDirectory() && !logDirectory.mkdirs())) {
			return null;
		}
		File[] files = logDirectory.listFiles(new LogFileFilter());
		// listFiles returns null on an I/O error, and the empty array lets naming start at
		// sequence 1.
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files, new LogFileComparator());
		Date now = new Date();
		String todayName = LogFileNames.newName(now, 1);
		int sequence = 1;
		// Only the first sorted file is checked, as the newest. If it has today's day and sequence
		// 3, the new name takes 4; otherwise the day starts again at 1.
		if (files.length > 0 && LogFileNames.getTimestamp(files[0].getName()) == LogFileNames.getTimestamp(todayName)) {
			sequence = LogFileNames.getSequence(files[0].getName()) + 1;
		}
		// Starting at index MAX_LOG_FILES - 1 keeps nine old files, so the new one makes ten. With
		// 12 files, indices 9 to 11 are deleted, and a failed delete is ignored.
		for (int i = MAX_LOG_FILES - 1; i < files.length; i++) {
			files[i].delete();
		}
		return new File(logDirectory, LogFileNames.newName(now, sequence));
	}
}
