package com.calrovia.ble.pairing;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.calrovia.ble.PairCallback;
import com.calrovia.ble.Singletons;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.ManagerCentre;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairCentreTest {

	private static final String MAC = "00:11:22:33:44:55";
	private final List<String> events = new ArrayList<String>();
	private final List<ManagerStatus> statuses = new ArrayList<ManagerStatus>();
	private final PairCallback callback = new PairCallback() {
		@Override
		public void onPairResults(LsDeviceInfo lsDevice, int status) {
			events.add("result " + lsDevice.getMacAddress() + " " + status);
		}

		@Override
		public void onDeviceOperationCommandUpdate(String macAddress, OperationCommand command, Object value) {
			events.add("request " + macAddress + " " + command + " " + value);
		}

		@Override
		public void onWifiPasswordConfigResults(LsDeviceInfo lsDevice, boolean success, int errorCode) {
			events.add("wifi " + success + " " + errorCode);
		}
	};
	private PairCentre centre;

	@Before
	public void setUp() {
		Singletons.reset();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		centre = PairCentre.getInstance();
		centre.setStatusListener(new DeviceEventListener() {
			@Override
			public void onStatusChanged(ManagerCentre managerCentre, ManagerStatus status) {
				statuses.add(status);
			}
		});
	}

	private static LsDeviceInfo device(ProtocolType protocol) {
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress(MAC);
		device.setDeviceType("02");
		device.setProtocolType(protocol.toString());
		return device;
	}

	private BaseDeviceConnection worker() {
		return (BaseDeviceConnection) centre.getProtocolHandler(MAC);
	}

	@Test
	public void theWorkersResultReachesTheCallbackAndFreesTheManager() {
		LsDeviceInfo device = device(ProtocolType.A3);
		assertTrue(centre.pairingWithDevice(RuntimeEnvironment.getApplication(), device, callback));
		assertFalse(centre.pairingWithDevice(RuntimeEnvironment.getApplication(), device, callback));
		assertEquals("[PAIRING]", statuses.toString());

		worker().getEventListener().onPairResults(device, 0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[result " + MAC + " 0]", events.toString());
		assertEquals(ManagerStatus.FREE, statuses.get(statuses.size() - 1));
		assertTrue(centre.pairingWithDevice(RuntimeEnvironment.getApplication(), device, callback));
	}

	@Test
	public void aRequestOfTheDeviceReachesTheCallbackAsAnOperationCommand() {
		assertTrue(centre.pairingWithDevice(RuntimeEnvironment.getApplication(), device(ProtocolType.A6), callback));

		worker().getEventListener().onPairingModeRequest(MAC, OperationCommand.CMD_DEVICE_ID);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[request " + MAC + " CMD_DEVICE_ID null]", events.toString());
		assertEquals("[PAIRING]", statuses.toString());
	}

	@Test
	public void theWifiConfigResultReachesTheCallbackAndFreesTheManager() {
		assertTrue(centre.configWifiPassword(RuntimeEnvironment.getApplication(), device(ProtocolType.A3), "home", "secret", callback));
		ConnectCallback gatt = ReflectionHelpers.getField(worker(), "connectCallback");

		gatt.onCharacteristicChanged(null, null, new byte[] { (byte) 0x81, 0 });

		assertEquals("[wifi true 0]", events.toString());
		assertEquals(ManagerStatus.FREE, statuses.get(statuses.size() - 1));
	}
}
