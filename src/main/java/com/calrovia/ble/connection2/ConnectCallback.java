/*
 * Defines one hook per GATT event a connection reports, from connecting through service discovery
 * to characteristic traffic, and the worker's subclass overrides only the events it handles.
 * Events about a characteristic carry both its service UUID and its characteristic UUID, because
 * the same characteristic UUID can appear under more than one service.
 */
package com.calrovia.ble.connection2;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.worker.packet.GattStatus;

import java.util.UUID;

/**
 * What a connection reports to its worker, one GATT event at a time. Every method does nothing
 * unless the worker's callback overrides it.
 */
public abstract class ConnectCallback {

	public void onConnecting(String macAddress) {
	}

	public void onConnectStateChanged(String macAddress, DeviceConnectState state) {
	}

	public void onConnectTimeout(String macAddress) {
	}

	public void onNameChanged(String name) {
	}

	public void onServicesDiscovered(GattServiceInfo serviceInfo) {
	}

	/**
	 * The success flag reports whether this characteristic reached the given status, so a false
	 * here belongs to one characteristic only.
	 */
	public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUuid, UUID characteristicUuid) {
	}

	public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
	}

	public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
	}

	/**
	 * The GattStatus is passed next to the bytes so the worker can match a failed write to the
	 * data it sent.
	 */
	public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattStatus status) {
	}
}
