package com.calrovia.ble.bluetooth;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionManagerTest {

	@Test
	public void remoteDeviceNeedsAValidAddressAndIsCachedWithItsTime() {
		BluetoothConnectionManager manager = BluetoothConnectionManager.getInstance();
		assertNull(manager.getRemoteDevice("aa:bb:cc:dd:ee:ff"));
		BluetoothDevice device = manager.getRemoteDevice("AA:BB:CC:DD:EE:01");
		assertNotNull(device);
		assertSame(device, manager.getCachedDevice("AA:BB:CC:DD:EE:01"));
		assertSame(device, manager.getRemoteDevice("AA:BB:CC:DD:EE:01"));
		assertTrue(manager.getCacheTime("AA:BB:CC:DD:EE:01") > 0);
	}
}
