/*
 * Receives forehead temperature readings from a thermometer over one vendor GATT characteristic.
 * Service discovery finds that characteristic and enables notifications on it. The bytes of each
 * notification go to parseTemperatureFrame, which checks the frame, skips standby packets and
 * builds a VUTemperature stamped with the current time for the data listener. Disconnect clears
 * the cached characteristic, so the next discovery must find it again.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.VUTemperaturePart;
import com.lormetro.vuioht.model.device_data.VUTemperature;
import com.lormetro.vuioht.utility.Utility;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 
 * 福达康体温计
 * 
 */
public class FudakangTemperatureProcessor extends GattProfileProcessor {

	private final static UUID thermometerServiceUuid = UUID.fromString("00005970-6d75-4753-5053-676e6f6c7553");
	private final static UUID thermometerCharacteristicUuid = UUID.fromString("02005970-6d75-4753-5053-676e6f6c7553");

	/**
	 * Set only when discovery finds a matching service, and cleared on disconnect.
	 */
	private BluetoothGattCharacteristic thermometerCharacteristic;

	public FudakangTemperatureProcessor(String deviceId) {
		super(deviceId);
	}

	@Override
	public void onConnected() {
		Log.v("FudakangTHProcessor", "on Connected");
		connected = true;
	}

	@Override
	public void onBondResult(boolean bonding) {
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {
		Log.v("FudakangTHProcessor", "on Service Discovered");
		for (BluetoothGattService service : services) {
			if (service == null || service.getUuid() == null)
				continue;
			// The break keeps the first service with the matching UUID, so a later service cannot
			// overwrite the characteristic.
			if (thermometerServiceUuid.equals(service.getUuid())) {
				thermometerCharacteristic = service.getCharacteristic(thermometerCharacteristicUuid);
				break;
			}
		}
		if (thermometerCharacteristic != null) {
			connection.enableNotification(thermometerCharacteristic);
		} else {
			Log.e("FudakangTHProcessor", "FDK_HTCharacteristic is null");
		}
	}

	@Override
	public void onDisconnected() {
		Log.v("FudakangTHProcessor","on Disconnected");
		thermometerCharacteristic = null;
		connected = false;
	}

	@Override
	public void onReadComplete(BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void onWriteComplete(BluetoothGattCharacteristic characteristic) {

	}

	@Override
	public void onIndication(BluetoothGattCharacteristic characteristic) {
	}

	@Override
	public void onNotification(BluetoothGattCharacteristic characteristic) {
		byte[] rtnBytes = characteristic.getValue();
		parseTemperatureFrame(rtnBytes);
	}
	
	private void parseTemperatureFrame(byte[] frame) {
		// Only frames of 6 to 8 bytes are accepted; byte 0 is not checked.
		if (frame == null || frame.length < 6 || frame.length > 8) {
			return;
		}
		// Bytes 1 to 3 must equal a fixed signature, otherwise the frame is ignored.
		if (frame[1] != 0x6A || frame[2] != 0x72 || frame[3] != 0x5A) {
			return;
		}
		if (frame[4] == 0x55) {
			// 待机包，跳过
			Log.v("FudakangTHProcessor", "standby skip!");
			return;
		}
		
		Log.v("FudakangTHProcessor", "receive data:"+Utility.byte2Hex(frame));
	
		// Bytes 4 and 5 form a big-endian unsigned 16-bit value. For example, 0x0E and 0x4D give
		// 14*256+77 = 3661.
		int degree_x100 = ((0x00FF & frame[4]) * 256) + (0x00FF & frame[5]);	
		Log.v("FudakangTHProcessor", "degree_x100:"+degree_x100);
		
		//Get Temperature Value
		VUTemperature temperature = new VUTemperature();
		// Integer division drops the hundredths digit, so 3661/10*10 gives 3660.
		temperature.setDegree_x100(degree_x100/10*10);//degree x 100，舍去最后一位
		temperature.setDate(new Date());
		temperature.setTemperaturePart(VUTemperaturePart.FOREHEAD);
		
		// Without a listener the reading is dropped.
		if(dataListener !=null) {
			Log.v("FudakangTHProcessor", "FDK Thermometer " + deviceId + " " + temperature);
			dataListener.onDataReceived(deviceId, temperature);
		}
	}

}
