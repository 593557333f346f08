package com.calrovia.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightAppendData;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.SexType;
import com.calrovia.ble.core.upgrade.UpgradeCentre;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		Singletons.reset();
		context = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		manager = LsBleManager.getInstance();
	}

	/** The manager's status: FREE, then the changes of the data receive service and the centres. */
	@Test
	public void statusFollowsTheDataReceiveServiceAndTheCentres() {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setProtocolType(ProtocolType.A6.toString());
		assertFalse(manager.pairingWithDevice(device, new PairCallback() {
		}));
		manager.initialize(context);
		assertEquals(ManagerStatus.FREE, manager.getLsBleManagerStatus());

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
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BluetoothAdapter.STATE_TURNING_OFF, LsBleManager.currentBluetoothState);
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

		WeightAppendData athlete = manager.parseAdiposeData(SexType.MALE, 70, 1.75, 30, 500, true);
		assertEquals(10.84, athlete.getBodyFatRatio(), 0.01);
		WeightAppendData woman = manager.parseAdiposeData(SexType.FEMALE, 70, 1.75, 30, 500, false);
		assertEquals(39.33, woman.getMuscleMassRatio(), 0.01);

		assertNull(manager.parseAdiposeData(SexType.MALE, 70, 1.75, 30, 0, false));
	}
}
