/*
 * Drives a thermometer over one characteristic that both notifies and accepts writes. After
 * discovery it enables notifications, then writes framed commands that set the device clock and
 * start or stop record download. handleResponse decodes each notified frame. A frame starts with
 * 0xA5, then gives its length, a two-byte command code, a payload and a two-byte checksum at the
 * end. Live readings go to the data listener one at a time. During a download, readings collect in
 * records and are delivered as a list. The recording flag, records and recordStartIndex are shared
 * between the public commands and handleResponse.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.VUError;
import com.lormetro.vuioht.VUTemperaturePart;
import com.lormetro.vuioht.model.device_data.VUTemperature;
import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 
 * HC700电子体温计
 * 
 */
public class HC700Processor extends GattProfileProcessor {
	private final static UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private final static UUID characteristicUuid = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");

	private BluetoothGattCharacteristic writeCharacteristic;
	
	private static final byte[] startRecordCommand = new byte[] { (byte)0xA5, 0x05, 0x32, (byte)0xB6, 0x01, 0x47 };
	private static final byte[] stopRecordCommand = new byte[] { (byte)0xA5, 0x05, 0x32, (byte)0xB5, 0x01, 0x46 };
	/**
	 * This array is static, so every syncTime call overwrites bytes 4 to 9 of the one array that
	 * all instances share.
	 */
	private static final byte[] setTimeCommand = new byte[] { (byte)0xA5, 0x09, 0x32, (byte)0xB3, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] ackCommand = new byte[] { (byte)0xA5, 0x05, 0x32, (byte)0xA0, 0x01, 0x31 };
	private ArrayList<VUTemperature> records = new ArrayList<VUTemperature>();
	/**
	 * Index carried by the first indexed record of a download, used as the number of records to
	 * wait for.
	 */
	private int recordStartIndex = 0;
	private boolean recording = false;
	/**
	 * Timestamp of the last live reading, used to drop a repeated notification of the same
	 * measurement.
	 */
	private Calendar lastTime;
	
	public HC700Processor(String deviceId) {
		super(deviceId);
	}

	@Override
	public void onConnected() {
		Log.v("HC700Processor","on Connected");
		connected = true;
	}

	@Override
	public void onBondResult(boolean bondSuccess) {
	}
	
	@Override
	protected void onDisconnected() {
		connected = false;
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {
		Log.v("HC700Processor", "on Service Discovered");
		for(BluetoothGattService service : services) {
			if(service == null || service.getUuid() == null)
				continue;
			if(serviceUuid.equals(service.getUuid())) {
				this.writeCharacteristic = service.getCharacteristic(characteristicUuid);
				break;
			}
		}
		if(writeCharacteristic != null) {
			connection.enableNotification(writeCharacteristic);
		}else {
			Log.e("HC700Processor", "HC700 char is null");
		}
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
		if(characteristic.getUuid().toString().equals(characteristicUuid.toString())) {
			byte[] value = characteristic.getValue();
			handleResponse(value);
		}
	}

	private void writeCommand(byte[] commandBytes) {
		if(writeCharacteristic == null) {
			return;
		}
		writeCharacteristic.setValue(commandBytes);
		connection.writeCharacteristic(writeCharacteristic);
	}

	public void syncTime(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DATE);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Packs year minus 2000 (6 bits), month (4), day (5), hour (5), minute (6) and a zero
		// second (6) into 32 bits across bytes 4 to 7, most significant first.
		String yearStr = formatBits((year-2000), 6);
		String monthStr = formatBits(month, 4);
		String dayStr = formatBits(day, 5);
		String hourStr = formatBits(hour, 5);
		String minuteStr = formatBits(minute, 6);
		String secondStr = formatBits(0, 6);
		
		//byte4
		String byte4 = yearStr + monthStr.substring(0, 2);
		setTimeCommand[4] = (byte)Integer.parseInt(byte4, 2);
		//byte5
		String byte5 = monthStr.substring(2, 4) + dayStr + hourStr.substring(0, 1);
		// Fields cross byte borders. Month 3 is 0011: its 00 ends byte 4 and its 11 starts byte 5.
		// Hour 13 is 01101: its 0 ends byte 5 and 1101 starts byte 6.
		setTimeCommand[5] = (byte)Integer.parseInt(byte5, 2);
		//byte6
		String byte6 = hourStr.substring(1, 5) + minuteStr.substring(0, 4);
		setTimeCommand[6] = (byte)Integer.parseInt(byte6, 2);
		//byte7
		String byte7 = minuteStr.substring(4, 6) + secondStr;
		setTimeCommand[7] = (byte)Integer.parseInt(byte7, 2);
		//checksum
		int sum= 90;
		int len = setTimeCommand.length;
		for(int i = 1;i<len-2;i++){
			sum += setTimeCommand[i] & 0xFF;
		}
		setTimeCommand[len-1] = (byte)(sum%256);
		setTimeCommand[len-2] = (byte)(sum/256);
		
		Log.v("HC700Processor","setTimeCmd:"+ Utility.byte2Hex(setTimeCommand));
		writeCommand(setTimeCommand);
	}
	
	public void startRecording() {
		records.clear();
		recording = true;
		writeCommand(startRecordCommand);
	}

	public void stopRecording() {
		records.clear();
		recording = false;
		writeCommand(stopRecordCommand);
	}
	
	private String formatBits(int num, int totalBits) {
		StringBuilder bf = new StringBuilder();
		// Emits the low totalBits bits of num as 0 and 1 characters, most significant first, so
		// formatBits(5, 4) gives 0101. Higher bits are dropped.
		for(int i = totalBits-1; i>=0; i--){
		  bf.append(bit(num, i));
		}
		return bf.toString();
	}
	
	private int bit(int num, int offset){
		return (num>>offset)&0x01;
	}
	
	private void handleResponse(byte[] rtnBytes) {
		// Without a listener every frame is ignored, so no acknowledgement is written either.
		if(dataListener == null) {
			return;
		}
		// 数据异常判断
		if (rtnBytes == null || rtnBytes.length < 4) {
			Log.e("HC700Processor", "data length error");
			return;
		}
		if (rtnBytes[0] != (byte) 0xA5) {
			Log.e("HC700Processor", "SB error");
			return;
		}
		int len = rtnBytes.length;
		// Byte 1 counts the bytes after byte 0, for example 5 for a 6-byte frame.
		if (rtnBytes[1] != len - 1) {
			Log.e("HC700Processor", "data length error");
			return;
		}

		// 检验码验证
		int sum = 90;
		for (int i = 1; i < len-2; i++) {
			sum += rtnBytes[i] & 0xFF;
		}
		if (sum % 256 != (rtnBytes[len - 1] & 0xFF)
				|| sum / 256 != (rtnBytes[len - 2] & 0xFF)) {
			Log.e("HC700Processor", "checksum error");
			return;
		}
		String rtnValue = Utility.byte2Hex(rtnBytes);
		Log.v("HC700Processor", "rtn value:" + rtnValue);

		// 数据解析
		int cmd = (rtnBytes[2] & 0XFF) << 8 | rtnBytes[3] & 0XFF;

		VUTemperature record = null;
		// 记录序号
		int recordIndex = 0;
		// The command code is bytes 2 and 3 read big-endian, so 0x32 0x11 gives 0x3211.
		switch (cmd) {
		case 0x3100: {
			dataListener.onSetDateTimeFinish(deviceId, true);
			Log.v("HC700Processor", "set time success");
			return;
		}
		// There is no break here. After reading the index from the high nibble of byte 4, it runs
		// the 0x3211 steps, while cmd stays 0x3217 for the second switch.
		case 0x3217:
			// 带序号，继续按0x3211解析
			if (len < 11) {
				Log.e("HC700Processor", "data length error");
				return;
			}
			recordIndex = (rtnBytes[4] & 0xF0)>>4;
		case 0x3211:
			if (len < 11) {
				Log.e("HC700Processor", "data length error");
				return;
			}
			record = parseRecord(rtnBytes, cmd);
			// Live readings are acknowledged even when parseRecord drops a duplicate. During a
			// download no acknowledgement is sent here.
			if(!recording) {
				writeCommand(ackCommand);
			}
			break;
		case 0x3214: {
			if (len < 5) {
				Log.e("HC700Processor", "data length error");
				return;
			}
			// Error frames are acknowledged before the code in byte 4 is reported.
			writeCommand(ackCommand);
			VUError error = parseError(rtnBytes);
			dataListener.onErrorReceived(deviceId, VUTemperature.class, error);
			return;
		}
		case 0x3218:
			recording = false;
			dataListener.onRecordDataReceived(deviceId, new ArrayList<>(), VUTemperature.class);
			return;
		}

		// A null record means a duplicate timestamp, and nothing is delivered for it.
		if(record != null) {
			record.setIndex(recordIndex);
			switch (cmd) {
				case 0x3211:
					// A plain record that arrives during a download ends the download with that
					// record added to the list.
					if(recording) {
						records.add(record);
						recording = false;
						dataListener.onRecordDataReceived(deviceId, this.records, VUTemperature.class);
					}else {
						dataListener.onDataReceived(deviceId, record);
					}
					break;
				case 0x3217:
					// The first indexed record sets the expected count. For example, a first index
					// of 3 delivers the list when the third record arrives, with a progress update
					// after each record.
					if(records.size() == 0) {
						recordStartIndex = recordIndex;
					}
					records.add(record);
					dataListener.onProgressUpdate(deviceId, recordStartIndex, records.size());
					if(records.size() == recordStartIndex) {
						recording = false;
						dataListener.onRecordDataReceived(deviceId, this.records, VUTemperature.class);
					}
					break;
			}
		}
	}

	private VUTemperature parseRecord(byte[] rtnBytes, int cmd) {
		// rtnBytes[4]: 标志, rtnBytes[5]~[6]: 温度值, rtnBytes[7]~[10]: 时间
		// 数据时间判断
		int year = 2000 + ((rtnBytes[7] & 0xFC)>>2);
		int month = ((rtnBytes[7] & 0x03)<<2) + ((rtnBytes[8] & 0xC0)>>6);
		int day = (rtnBytes[8] & 0x3E)>>1;
		int hour = ((rtnBytes[8] & 0x01)<<4) + ((rtnBytes[9] & 0xF0)>>4);
		int minute = ((rtnBytes[9] & 0x0F)<<2) + ((rtnBytes[10] & 0xC0)>>6);
		int second = (rtnBytes[10] & 0x3F);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);

		// Duplicate filtering applies only to live readings. lastTime first takes c itself, and
		// later has c's time copied into it.
		if(!recording) {
			if(lastTime == null) {
				lastTime = c;
			}else {
				if(lastTime.compareTo(c) == 0) {
					return null;
				}
				lastTime.setTime(c.getTime());
			}
		}

		// 数据格式判断
		int part = rtnBytes[4] & 0X07;
		// 是否有体温补偿？
		boolean fix = (rtnBytes[4] & 0X08) > 0;
		//温度数据
		int degreeX100 = (rtnBytes[5] & 0XFF) * 100 + (rtnBytes[6] & 0XFF);
		// degreeX100 is byte 5 (whole degrees) times 100 plus byte 6 (hundredths), so 36 and 52
		// give 3652. The low three bits of byte 4 pick the body site below; the value 7 sets no
		// site.
		Log.v("HC700Processor", "degree x100:" + degreeX100);
		VUTemperature temperature = new VUTemperature();
		double value = Math.round(degreeX100/10.0)/10.0;
		Log.v("HC700Processor", "value:" + value);
		temperature.setDegree_x100(degreeX100);
		//体温所在部位
		if(part == 0){
			//物体
			temperature.setTemperaturePart(VUTemperaturePart.OBJECT);
		}else if(part == 1){
			//腋下
			temperature.setTemperaturePart(VUTemperaturePart.ARMPIT);
		}else if(part == 2){
			//体温（一般）
			temperature.setTemperaturePart(VUTemperaturePart.BODY_GENERAL);
		}else if(part == 3){
			//耳朵
			temperature.setTemperaturePart(VUTemperaturePart.EAR);
		}else if(part == 4){
			//嘴巴
			temperature.setTemperaturePart(VUTemperaturePart.MOUTH);
		}else if(part == 5){
			//鼓膜
			temperature.setTemperaturePart(VUTemperaturePart.TYMPANUM);
		}else if(part == 6){
			//前额
			temperature.setTemperaturePart(VUTemperaturePart.FOREHEAD);
		}
		temperature.setDate(Utility.getDate(year, month, day, hour, minute, second));
		return temperature;
	}
	
	private VUError parseError(byte[] rtnBytes) {
		byte code = rtnBytes[4];
		VUError error = new VUError();
		error.setCode(code);
		// Codes other than the six listed set only the numeric code.
		switch (code) {
			case 0x01:
				error.setMsg("Low"); 
				break;
			case 0x02:
				error.setMsg("High");
				break;
			case 0x04:
				error.setMsg("E1");
				break;
			case 0x08:
				error.setMsg("EE");
				break;
			case 0x10:
				error.setMsg("Low Battery(2.6V ~ 2.7V)");
				break;
			case 0x20:
				error.setMsg("Low Battery(< 2.6V)");
				break;
		}
		return error;
	}
}
