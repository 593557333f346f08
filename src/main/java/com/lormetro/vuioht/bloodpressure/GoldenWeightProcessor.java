/*
 * Requests and decodes weight readings from a scale through one vendor service that holds a
 * command characteristic and an indication characteristic. After discovery it enables indications
 * and writes a single request byte. When that write completes, it reads the indication
 * characteristic. Both that read result and any indication go through onIndication to
 * parseWeightData. The decoded weight is wrapped in a VUWeight stamped with the current time and
 * handed to the data listener.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUWeight;
import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 
 * Golden Health Weight Scale
 * 
 */
public class GoldenWeightProcessor extends GattProfileProcessor {
	private final static UUID serviceUuid = UUID.fromString("000078a2-0000-1000-8000-00805f9b34fb");
	private static String indicationUuidText = "00008a21-0000-1000-8000-00805f9b34fb";
	private static String commandUuidText = "00008a81-0000-1000-8000-00805f9b34fb";
	private final static UUID indicationUuid = UUID.fromString(indicationUuidText);
	private final static UUID commandUuid = UUID.fromString(commandUuidText);

	private BluetoothGattCharacteristic indicationCharacteristic;
	private BluetoothGattCharacteristic commandCharacteristic;
	
	public GoldenWeightProcessor(String deviceId) {
		super(deviceId);
	}

	@Override
	public void onConnected() {
		Log.v("GoldenWeightProcessor", "on Connected");
		connected = true;
	}

	@Override
	public void onBondResult(boolean bondSuccess) {
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {
		Log.v("GoldenWeightProcessor", "on Services Discovered");
		for(BluetoothGattService service : services) {
			if(service == null || service.getUuid() == null)
				continue;
			// UUIDs are compared as case-insensitive strings. The loop does not break, so the last
			// matching service supplies both characteristics.
			if(serviceUuid.toString().equalsIgnoreCase(service.getUuid().toString())) {
				this.commandCharacteristic = service.getCharacteristic(UUID.fromString(commandUuidText));
				this.indicationCharacteristic = service.getCharacteristic(UUID.fromString(indicationUuidText));								
			}
		}
		connection.enableIndication(indicationCharacteristic);
		sendWeightRequest();
	}

	@Override
	public void onDisconnected() {
		Log.v("GoldenWeightProcessor", "on Disconnected");
		connected = false;
	}

	@Override
	public void onReadComplete(BluetoothGattCharacteristic characteristic) {
		// Read results reuse the indication path, so polled data and pushed data are parsed the
		// same way.
		onIndication(characteristic);
	}

	@Override
	public void onWriteComplete(BluetoothGattCharacteristic characteristic) {
		Log.v("GoldenWeightProcessor","onCharacteristicWrite");		
		// Only a completed write of the request leads to the read; writes to other characteristics
		// trigger nothing.
		if(characteristic.getUuid().equals(commandUuid)) {
			connection.readCharacteristic(indicationCharacteristic);		
		}					
	}

	@Override
	public void onIndication(BluetoothGattCharacteristic characteristic) {
		if(indicationUuid.equals(characteristic.getUuid())) {
			Log.v("GoldenWeightProcessor","On onCharacteristicIndication");	
			//Get Weight Value
			parseWeightData(Utility.byte2Hex(characteristic.getValue()));
		}	
	}

	@Override
	public void onNotification(BluetoothGattCharacteristic characteristic) {
		
	}

	private void sendWeightRequest(){
		if(commandCharacteristic == null) {
			return;
		}
		byte[] requestCommand = new byte[]{0x02};
		// Writes 0x02 as one unsigned byte at offset 0. Nothing is sent when the command
		// characteristic was not found.
		commandCharacteristic.setValue(requestCommand[0], BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		connection.writeCharacteristic(commandCharacteristic);
	}
	
	private void parseWeightData(String value){  
		Log.i("VMManager","weight data " + value);
        if(value == null) 
            return;    

        //split the string by step=2
        List<String> list = new ArrayList<String>();
        // Splits the hex text into two-character pieces, so that data[i] holds the text of one
        // byte. An odd length leaves a one-character last piece.
        for(int i=0;i<value.length();i+=2) {  
            list.add(value.substring(i,Math.min(value.length(),i+2)));  
        }

        String[] data = list.toArray(new String[] {});
        // At least 17 pieces are needed, because the parsing below reads up to data[16].
        if (data.length < 17) {
            Log.e("GoldenWeightProcessor", "weight data length error");
            return;
        }
        
		// 计算体重数据
        //权重参数
		int w01 = Integer.valueOf(data[1],16)+Integer.valueOf(data[2],16)*256;
		int w02 = Integer.valueOf(data[3],16);
		int w03 = 256- Integer.valueOf(data[4],16);
		// Bytes 1 and 2 form a little-endian 16-bit value, and byte 3 adds bits 16 to 23. The
		// divisor is 10 raised to 256 minus byte 4. For example, bytes 2C 01 00 FF give 300/10^1 =
		// 30.0.
		String weight = (w01+w02*Math.pow(2, 16))/ Math.pow(10, w03) + "";
                
        //体脂参数
		int bf01 = Integer.valueOf(data[13],16)+Integer.valueOf(data[14],16)*256;
		int bf02 = Integer.valueOf(data[15],16);
		int bf03 = 256 - Integer.valueOf(data[16],16);
		int bodyFat = (int) ((bf01+bf02*Math.pow(2, 16)) / Math.pow(10, bf03));
        
        
        // The weight was turned into text from a double, so parsing it back returns that same
        // quotient.
        notifyWeight(Double.valueOf(weight));
	}

	private void notifyWeight(double weightValue) {
		VUWeight weight = new VUWeight();
		weight.setDate(new Date());
		weight.setWeight(weightValue);
		
		if(dataListener != null) {
			dataListener.onDataReceived(deviceId,weight);
		}
	}
}
