/*
 * Reads the standard Bluetooth Device Information service (0x180A) to fill one VUDeviceInfo with
 * manufacturer name, model number and serial number. Service discovery issues one read for each of
 * these characteristics the device exposes and counts the reads. Each read result passes from
 * onReadComplete into collectDeviceInfo, which stores the trimmed text and counts replies. When
 * the replies reach the number of reads, the device id is set as the MAC address and the object
 * goes to the data listener.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUDeviceInfo;

import java.util.List;
import java.util.UUID;

/**
 * 
 * 读取Device Information
 * 
 */
public class DeviceInfoProcessor extends GattProfileProcessor {
	
	//UUIDs
	
	private final static UUID deviceInfoServiceUuid= UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
	private final static UUID manufacturerUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	private final static UUID modelUuid = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	private final static UUID serialUuid = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
		
	/**
	 * One instance is reused for every discovery on this processor, so a field set earlier keeps
	 * its value unless a later read overwrites it.
	 */
	private VUDeviceInfo deviceInfo = new VUDeviceInfo();
	/**
	 * Number of reads issued in the last discovery; collectDeviceInfo compares receivedCount
	 * against it to know when every reply has arrived.
	 */
	private int expectedCount;
	private int receivedCount;
	
	public DeviceInfoProcessor(String deviceId) {
		super(deviceId);
	}

	@Override
	public void onConnected() {
	}	
	
	@Override
	public void onBondResult(boolean bonding) {
	}
	
	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {
		Log.v("DeviceInfoProcessor", "on Service Discovered");
		// Both counters restart so that a new discovery is counted from zero.
		expectedCount = 0;
		receivedCount = 0;
		for(BluetoothGattService service : services) {
			if(service == null || service.getUuid() == null)
				continue;
			if (!deviceInfoServiceUuid.equals(service.getUuid())) {
				continue;
			}
			BluetoothGattCharacteristic manufacturerCharacteristic = service.getCharacteristic(manufacturerUuid);
			if(manufacturerCharacteristic != null) {
				expectedCount ++;
				connection.readCharacteristic(manufacturerCharacteristic);
			}
			BluetoothGattCharacteristic modelCharacteristic = service.getCharacteristic(modelUuid);
			if(modelCharacteristic != null) {
				expectedCount ++;
				connection.readCharacteristic(modelCharacteristic);
			}
			BluetoothGattCharacteristic serialCharacteristic = service.getCharacteristic(serialUuid);
			if(serialCharacteristic != null) {
				expectedCount ++;
				connection.readCharacteristic(serialCharacteristic);
			}
			// Only the first matching service is read. For example, a service with model and
			// serial but no manufacturer ends with expectedCount at 2.
			break;
		}
	}

	@Override
	protected void onDisconnected() {
	}

	@Override
	public void onReadComplete(BluetoothGattCharacteristic characteristic) {
		Log.v("DeviceInfoProcessor", "onCharacteristicRead");
		collectDeviceInfo(characteristic);
	}

	@Override
	public void onWriteComplete(BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void onIndication(BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void onNotification(BluetoothGattCharacteristic characteristic) {
	}

	private void collectDeviceInfo(BluetoothGattCharacteristic characteristic) {
		if (manufacturerUuid.equals(characteristic.getUuid())) {
			deviceInfo.setManufacturer(characteristic.getStringValue(0).trim());
		}
		if (modelUuid.equals(characteristic.getUuid())) {
			deviceInfo.setModel(characteristic.getStringValue(0).trim());
		}

		if (serialUuid.equals(characteristic.getUuid())) {
			deviceInfo.setSerial(characteristic.getStringValue(0).trim());
		}
		// Every read result is counted here, even one whose UUID matches none of the three fields.
		receivedCount ++;
		// With zero expected reads nothing is published, because this check is only reached after
		// an increment.
		if(receivedCount == expectedCount) {
			deviceInfo.setMacAddress(deviceId);
			notifyDeviceInfo(deviceInfo);	
		}
	}

	private void notifyDeviceInfo(VUDeviceInfo deviceInfo) {
		if(dataListener != null) {
			dataListener.onDataReceived(deviceId, deviceInfo);
		}
		
	}
}
