package com.calrovia.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.calrovia.ble.SearchCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.DeviceType;
import com.calrovia.ble.worker.BleUuids;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanResultManagerTest {

	private final List<LsDeviceInfo> found = new ArrayList<LsDeviceInfo>();
	private final SearchCallback callback = new SearchCallback() {
		@Override
		public void onSearchResults(LsDeviceInfo lsDevice) {
			found.add(lsDevice);
		}
	};
	private ScanResultManager manager;

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager = ScanResultManager.getInstance();
	}

	private static BleScanResults advertisement(String mac, UUID... services) {
		return new BleScanResults(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), "LS-" + mac.substring(15), Arrays.asList(services), null);
	}

	private void scan(BleScanResults results) {
		new ScanResultCallback(manager).onScanResult(results);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchHandsOnTheDevicesOfTheTypesAskedFor() {
		assertTrue(manager.startSearch(callback, Collections.singletonList(DeviceType.FAT_SCALE), BroadcastType.ALL));

		scan(advertisement("00:11:22:33:44:55", BleUuids.FAT_SCALE_A3_SERVICE_UUID));
		scan(advertisement("00:11:22:33:44:66", BleUuids.PEDOMETER_SERVICE_UUID_A5));
		scan(advertisement("00:11:22:33:44:77", UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")));

		assertEquals(1, found.size());
		assertEquals("00:11:22:33:44:55", found.get(0).getMacAddress());
		assertEquals("LS-55", found.get(0).getDeviceName());
		assertEquals("02", found.get(0).getDeviceType());
		assertNotNull(manager.getScanResult("00:11:22:33:44:55"));
		assertNull(manager.getScanResult("00:11:22:33:44:66"));
	}

	@Test
	public void aServiceOfSeveralTypesTakesTheTypeAskedFor() {
		BleScanResults wechat = advertisement("00:11:22:33:44:88", BleUuids.PEDOMETER_SERVICE_UUID_WECHAT);

		assertEquals("02", ScanResultManager.toDeviceInfo(wechat, Collections.singletonList(DeviceType.FAT_SCALE)).getDeviceType());
		assertEquals("04", ScanResultManager.toDeviceInfo(wechat, null).getDeviceType());
		assertNull(ScanResultManager.toDeviceInfo(wechat, Collections.singletonList(DeviceType.HEIGHT_RULER)));
	}

	@Test
	public void nothingReachesTheCallbackAfterTheSearchStops() {
		assertTrue(manager.startSearch(callback, null, BroadcastType.ALL));
		manager.stopSearch();
		shadowOf(Looper.getMainLooper()).idle();

		scan(advertisement("00:11:22:33:44:55", BleUuids.FAT_SCALE_A3_SERVICE_UUID));

		assertTrue(found.isEmpty());
	}

	@Test
	public void noSearchWithBluetoothOff() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		assertFalse(manager.startSearch(callback, null, BroadcastType.ALL));
	}
}
