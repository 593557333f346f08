/*
 * Robolectric tests of the core manager's visible behaviour: its status as data receiving,
 * upgrading and pairing take turns, its record of the adapter's state, how a scan turns
 * advertisements into LsDeviceInfo objects, and the body composition it computes from impedance.
 * Each test starts from fresh singletons and an enabled shadow adapter, so no result depends on
 * the order the tests run in.
 */
package com.calrovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightAppendData;
import com.calrovia.ble.bean.constant.BroadcastType;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.SexType;
import com.calrovia.ble.core.upgrade.UpgradeCentre;
import com.lormetro.vuioht.VUBleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LsBleManagerTest {

	private static final String MAC = "AA:BB:CC:DD:EE:01";

	private LsBleManager manager;
	private Context context;

	@Before
	public void setUp() {
		// VUBleManager's singleton is cleared here on its own because Singletons does not cover
		// it. Otherwise getInstance would return the instance an earlier test set up.
		ReflectionHelpers.setStaticField(VUBleManager.class, "instance", null);
		Singletons.reset();
		context = RuntimeEnvironment.getApplication();
		// The adapter is enabled before the manager is created, so initialize reads STATE_ON.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager = LsBleManager.getInstance();
	}

	/** The manager's status: FREE, then the changes of the data receive service and the centres. */
	@Test
	public void statusFollowsTheDataReceiveServiceAndTheCentres() {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setProtocolType(ProtocolType.A6.toString());
		// Before initialize, the manager refuses to pair.
		assertFalse(manager.pairingWithDevice(device, new PairCallback() {
		}));
		manager.initialize(context);
		assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());

		// With no measure device, starting the data receive service fails and the status stays
		// FREE.
		manager.setMeasureDevice(null);
		assertFalse(manager.startDataReceiveService(new ReceiveDataCallback() {
		}));
		assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());
		manager.addMeasureDevice(device);
		assertTrue(manager.startDataReceiveService(new ReceiveDataCallback() {
		}));
		assertEquals(ManagerStatus.DATA_RECEIVE, manager.getLsBleManagerStatus());
		manager.stopDataReceiveService();
		assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());

		// The status is shared with the upgrade centre: its updates show in the manager's status,
		// and after its FREE, pairing is accepted again.
		UpgradeCentre.getInstance().updateManagerStatus(ManagerStatus.UPGRADING, "upgrade");
		assertEquals(ManagerStatus.UPGRADING, manager.getLsBleManagerStatus());
		UpgradeCentre.getInstance().updateManagerStatus(ManagerStatus.FREE, "upgrade done");
		assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());

		assertTrue(manager.pairingWithDevice(device, new PairCallback() {
		}));
		assertEquals(ManagerStatus.PAIRING, manager.getLsBleManagerStatus());
	}

	@Test
	public void bluetoothStateFollowsTheAdapter() {
		manager.initialize(context);
		assertEquals(BluetoothAdapter.STATE_ON, LsBleManager.currentBluetoothState);
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		// The receiver runs on the main looper, so the broadcast takes effect only once that
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothAdapter.STATE_TURNING_OFF, LsBleManager.currentBluetoothState);
	}

	/** An advertisement: its 16-bit service, name, and manufacturer data (company id 0) with broadcast id, status, users, unit. */
	private static ScanResult advertisement(String mac, int service, String name, int... data) {
		byte[] bytes = new byte[9 + name.length() + 4 + data.length];
		int i = 0;
		// Each advertising field is a length byte that counts its type byte plus payload, followed
		// by the type. The service field has type 0x03 and length 3, with the low byte of the
		// 16-bit service first. The name field has type 0x09 and length name+1, which is 6 for
		// "Scale".
		for (int b : new int[] { 3, 0x03, service & 0xff, service >> 8, name.length() + 1, 0x09 }) {
			bytes[i++] = (byte) b;
		}
		for (char c : name.toCharArray()) {
			bytes[i++] = (byte) c;
		}
		// The manufacturer field has type 0xFF, followed by a two-byte company id and then the
		// data, giving length data+3.
		for (int b : new int[] { data.length + 3, 0xFF, 0, 0 }) {
			bytes[i++] = (byte) b;
		}
		for (int b : data) {
			bytes[i++] = (byte) b;
		}
		// RSSI -60 and timestamp 0; the assertions use only the address and the record.
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), ScanRecord.parseFromBytes(bytes), -60, 0);
	}

	/**
	 * Search: each device found comes with what its advertisement tells: broadcast id, pair
	 * and register status, binding, users, unit; a search for pair mode takes only devices in it.
	 */
	@Test
	public void searchFillsEachDeviceFromItsAdvertisement() {
		VUBleManager.getInstance().init(context, (code, message) -> {
		});
		final List<LsDeviceInfo> found = new ArrayList<LsDeviceInfo>();
		SearchCallback callback = new SearchCallback() {
			@Override
			public void onSearchResults(LsDeviceInfo lsDevice) {
				found.add(lsDevice);
			}
		};
		// the scanner hands a new scan what it sees
		for (ScanResult advertisement : new ScanResult[] { advertisement("00:11:22:33:44:01", 0x7892, "Scale", 0xA1, 0xB2, 0xC3, 0xD4, 0x05, 2, 0),
				advertisement("00:11:22:33:44:02", 0x7809, "BPM", 0x01, 0x02, 0x03, 0x04, 0x00, 0, 1),
				advertisement("00:11:22:33:44:03", 0xA602, "A6", 0x0A, 0x0B, 0x0C, 0x0D, 0x02, 0, 0) }) {
			shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
		}

		// With BroadcastType.ALL and a null second argument, all three advertisements are reported
		// once the main looper has run.
		assertTrue(manager.searchLsDevice(callback, null, BroadcastType.ALL));
		shadowOf(Looper.getMainLooper()).idle();
		manager.stopSearch();
		// Sorting by address makes found.get(i) match the i-th advertisement, whatever order the
		// callbacks came in.
		Collections.sort(found, (a, b) -> a.getMacAddress().compareTo(b.getMacAddress()));
		// The broadcast id is the first four data bytes in hex. The fifth byte carries the flags:
		// 0x05 gives pair 1 and binding true, and 0x02 gives register 1. The sixth byte is the
		// user count, and the seventh is the unit (1 gives KPA on the BPM, 0 gives none).
		assertEquals("Scale 02 A3 A1B2C3D4 pair 1 register 0 binding true users 2 unit null", describe(found.get(0)));
		assertEquals("BPM 08 UNKNOWN 01020304 pair 0 register 0 binding false users 0 unit KPA", describe(found.get(1)));
		assertEquals("A6 01 A6 0A0B0C0D pair 0 register 1 binding false users 0 unit null", describe(found.get(2)));

		assertTrue(manager.searchLsDevice(callback, null, BroadcastType.PAIR));
		shadowOf(Looper.getMainLooper()).idle();
		// The earlier three plus one: only the Scale, whose flags have the pair bit set, passes a
		// PAIR search.
		assertEquals(4, found.size());
		assertEquals("Scale", found.get(3).getDeviceName());
		manager.stopSearch();
		VUBleManager.getInstance().terminate();
	}

	/**
	 * Flattens every field the advertisement fills into one string, so a single assertion checks
	 * them all; unset fields print as null.
	 */
	private static String describe(LsDeviceInfo device) {
		return device.getDeviceName() + " " + device.getDeviceType() + " " + device.getProtocolType() + " " + device.getBroadcastID()
				+ " pair " + device.getPairStatus() + " register " + device.getRegisterStatus() + " binding " + device.isSupportedBinding()
				+ " users " + device.getMaxUserQuantity() + " unit " + device.getDeviceUnit();
	}

	/** Body composition: the composition of a 70 kg, 1.75 m man of 30 at 500 ohm; athletes carry less fat. */
	@Test
	public void adiposeDataFromImpedance() {
		WeightAppendData data = manager.parseAdiposeData(SexType.MALE, 70, 1.75, 30, 500, false);
		assertEquals(21.29, data.getBodyFatRatio(), 0.01);
		assertEquals(58.09, data.getBodyWaterRatio(), 0.01);
		assertEquals(15.27, data.getProteinContent(), 0.01);
		assertEquals(3.75, data.getBoneDensity(), 0.01);
		assertEquals(44.80, data.getMuscleMassRatio(), 0.01);
		assertEquals(5.87, data.getVisceralFat(), 0.01);

		// Only the flag differs from the call above, so the lower fat ratio comes from the athlete
		// case alone; likewise, only the sex differs for the woman below.
		WeightAppendData athlete = manager.parseAdiposeData(SexType.MALE, 70, 1.75, 30, 500, true);
		assertEquals(10.84, athlete.getBodyFatRatio(), 0.01);
		WeightAppendData woman = manager.parseAdiposeData(SexType.FEMALE, 70, 1.75, 30, 500, false);
		assertEquals(39.33, woman.getMuscleMassRatio(), 0.01);

		// An impedance of 0 gives no result, so callers must check for null.
		assertNull(manager.parseAdiposeData(SexType.MALE, 70, 1.75, 30, 0, false));
	}
}
