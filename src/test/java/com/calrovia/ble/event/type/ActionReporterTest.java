/*
 * Tests the action log reporter. startReports gives LogDispatcher report profiles that point at a
 * temporary folder, and waitForReports runs the reporter's looper so files are written before they
 * are read. The reporter works on a looper thread named "ActionReporter". Loopers that existed
 * before the profiles were set are recorded, so only the new one is idled. stopReports clears the
 * profiles after each test so no reporter carries over.
 */
package com.calrovia.ble.event.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.ReceiveDataCallback;
import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.core.log.LogDispatcher;
import com.lormetro.vuioht.VUBleManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActionReporterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Loopers alive before reporting starts; waitForReports skips these.
	 */
	private final Set<Looper> loopersBefore = new HashSet<Looper>();

	@After
	public void stopReports() {
		LogDispatcher.getInstance().setReportProfiles(null);
	}

	@Test
	public void dispatchedMessageIsWrittenToTodaysLogFile() throws IOException {
		startReports();
		LogDispatcher.getInstance().dispatch("C4:7C:8D:01:02:03", LogLevel.Reconnect_Message, false, "reconnect count 1", null);
		waitForReports();

		// Today's first file is the only one in the folder after the first dispatch.
		File logFile = new File(folder.getRoot(), LogFileNames.newName(new Date(), 1));
		assertEquals(Arrays.asList(logFile), Arrays.asList(folder.getRoot().listFiles()));
		List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		// The first line is the Start SDK line, with the time in brackets and the user name and
		// app version from the profiles; the dispatched message follows it.
		assertTrue(lines.get(0), lines.get(0).matches("\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\]\t\tStart SDK\t\t  S\t\t  tester\t\t  /\t\t2\\.1"));
		assertTrue(lines.get(1), lines.get(1).endsWith("\t\tReconnect Message\t  F\t\t  /\t\t  /\t\treconnect count 1"));
	}

	@Test
	public void newFileFollowsTodaysNewestAndOldestFilesArePruned() throws IOException {
		Date today = new Date();
		// Today's numbers 1 and 3 exist, so the new file takes 4, after the newest, not the free
		// 2.
		folder.newFile(LogFileNames.newName(today, 1));
		folder.newFile(LogFileNames.newName(today, 3));
		// Eight old files for days 10 to 17, plus an LSBLE- file and a file of another name.
		for (int day = 10; day < 18; day++) {
			folder.newFile("ActionLog_202001" + day + "_1.txt");
		}
		folder.newFile("LSBLE-20190101.txt");
		folder.newFile("notes.txt");

		startReports();
		waitForReports();

		assertTrue(new File(folder.getRoot(), LogFileNames.newName(today, 4)).length() > 0);
		// Ten log files remain with the new one: the LSBLE- file and the oldest day go first.
		assertFalse(new File(folder.getRoot(), "LSBLE-20190101.txt").exists());
		assertFalse(new File(folder.getRoot(), "ActionLog_20200110_1.txt").exists());
		assertTrue(new File(folder.getRoot(), "ActionLog_20200111_1.txt").exists());
		assertTrue(new File(folder.getRoot(), "notes.txt").exists());
		// Two of today, 8 old ones and the LSBLE- file make 11; with the new one that is 12,
		// pruned to 10, and notes.txt is kept, giving 11.
		assertEquals(11, folder.getRoot().listFiles().length);
	}

	/** Log reports: a search and a data-receive start and stop are lines of the day's log file. */
	@Test
	public void searchAndDataReceiveAreWrittenToTheDaysLogFile() throws IOException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Singletons.reset();
		// Recorded before init, so the reporter created by the SDK start is the one waitForReports
		// finds.
		loopersBefore.addAll(ShadowLooper.getAllLoopers());
		Context context = RuntimeEnvironment.getApplication();
		VUBleManager.getInstance().init(context, (code, message) -> {
		});
		LsBleManager manager = LsBleManager.getInstance();
		assertTrue(manager.searchLsDevice(new SearchCallback() {
			@Override
			public void onSearchResults(LsDeviceInfo lsDevice) {
			}
		}, null, BroadcastType.ALL));
		manager.stopSearch();
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress("00:11:22:33:44:A5");
		device.setProtocolType("A5");
		manager.addMeasureDevice(device);
		assertTrue(manager.startDataReceiveService(new ReceiveDataCallback() {
		}));
		manager.stopDataReceiveService();
		VUBleManager.getInstance().terminate();
		waitForReports();

		// With the SDK's own profiles the log goes under the app's files directory, in ble_log.
		File logFile = new File(context.getFilesDir(), "ble_log/" + LogFileNames.newName(new Date(), 1));
		String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		// (?s) lets . cross line breaks, so the pattern checks that the three actions appear in
		// this order.
		assertTrue(log, log.matches("(?s).*\\t\\tStart Scan\\t.*\\t\\tStart Service\\t.*\\t\\tStop Service\\t.*"));
	}

	private void startReports() {
		loopersBefore.addAll(ShadowLooper.getAllLoopers());
		BleReportProfiles profiles = new BleReportProfiles(true);
		profiles.setFilePath(folder.getRoot().getPath());
		profiles.setAppVersion("2.1");
		profiles.setUserName("tester");
		LogDispatcher.getInstance().setReportProfiles(profiles);
	}

	/** Lets the reporter started by startReports() write what it was given. */
	private void waitForReports() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Idles only loopers created since the recording and carrying the reporter's thread
			// name.
			if (!loopersBefore.contains(looper) && "ActionReporter".equals(looper.getThread().getName())) {
				shadowOf(looper).idle();
			}
		}
	}
}
