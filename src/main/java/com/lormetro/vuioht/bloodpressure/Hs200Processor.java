/*
 * Drives an HS200 glucose meter over GATT: it finds one service, enables notifications on one
 * characteristic, and sends fixed command frames through another. Validated reply frames become
 * VUGlucose readings for dataListener. Each notification goes through handleResponse, which checks
 * the 0x55 start byte, the 0x90 end byte and a sum checksum, then routes 16-byte frames to
 * parseGlucoseData and all other lengths to handleControlPacket. Time sync is a chain of replies:
 * syncDateTime starts it, an 0xe0 reply triggers the status command, an 0xe4 reply supplies
 * yearBase and triggers sendDateCommand, and an 0xea reply reports the result. Bulk downloads
 * start from the request methods and share receivingRecords, recordCount and glucoseList across
 * replies until an 0xe8 frame with byte 3 equal to 0 delivers the list.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUGlucose;
import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 
 * HS200 Glucose device gatt data processor
 *
 */
public class Hs200Processor extends GattProfileProcessor{
	
	
	private final static UUID SERVICE_UUID=UUID.fromString("0000fc00-0000-1000-8000-00805f9b34fb");
	private final static UUID NOTIFY_UUID=UUID.fromString("0000fca1-0000-1000-8000-00805f9b34fb");
	private final static UUID WRITE_UUID=UUID.fromString("0000fca0-0000-1000-8000-00805f9b34fb");
	/**
	 * Both are cached by onServicesDiscovered; sendCommand does nothing while writeCharacteristic
	 * is null, so commands issued before discovery are dropped without notice.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic,writeCharacteristic;
	/**
	 * Index of the last single reading delivered outside a download. A repeated frame with the
	 * same index is neither delivered nor acknowledged again. Indexes come from two unsigned
	 * bytes, so the starting -1 lets any first index through.
	 */
	private int lastIndex=-1;
	
	private int pendingIndex=-1;
	/**
	 * Number of records announced in the 0xe8 count reply; reset to 0 by each request method and
	 * passed to onProgressUpdate as the total.
	 */
	private int recordCount=-1;
	/**
	 * Year offset taken from the 0xe4 reply; sendDateCommand subtracts it from the calendar year
	 * so that only the difference is sent, in one byte.
	 */
	private int yearBase=0;
	
	/**
	 * Target date stored by syncDateTime and read later by sendDateCommand when the 0xe4 reply
	 * arrives, so syncDateTime must run before that reply is handled.
	 */
	private Calendar calendar;
	
	
	/**
	 * True between the 0xe8 count reply and the 0xe8 finish reply. While it is set, 16-byte frames
	 * are collected into glucoseList instead of being delivered one at a time.
	 */
	private boolean receivingRecords=false;
	
	/**
	 * Records of the current download. Each request method clears it, and the finish reply hands
	 * it as a whole to onRecordDataReceived.
	 */
	private ArrayList<VUGlucose> glucoseList=new ArrayList<VUGlucose>();

	private final static byte[] TIME_SYNC_START={(byte)0x55,(byte)0x00,(byte)0xe0,(byte)0x00,(byte)0xe0,(byte)0x90};
	private final static byte[] RECORDS_REQ_ALL_1={(byte)0x55,(byte)0x01,(byte)0xe8,(byte)0x03,
		(byte)0x03,(byte)0x00,(byte)0x00,(byte)0xef,(byte)0x90};
	private final static byte[] RECORDS_REQ_ALL_2={(byte)0x55,(byte)0x01,(byte)0xe8,(byte)0x03,
		(byte)0x13,(byte)0x00,(byte)0x00,(byte)0xff,(byte)0x90};
	private final static byte[] RECORDS_REQ_NEW_1={(byte)0x55,(byte)0x01,(byte)0xe8,(byte)0x03,
		(byte)0x01,(byte)0x00,(byte)0x00,(byte)0xed,(byte)0x90};
	private final static byte[] RECORDS_REQ_NEW_2={(byte)0x55,(byte)0x01,(byte)0xe8,(byte)0x03,
		(byte)0x11,(byte)0x00,(byte)0x00,(byte)0xfd,(byte)0x90};
	private final static byte[] RECORDS_REQ_FIRST_1={(byte)0x55,(byte)0x01,(byte)0xe8,(byte)0x03,
		(byte)0x02,(byte)0x00,(byte)0x00,(byte)0xee,(byte)0x90};
	private final static byte[] RECORDS_REQ_FIRST_2={(byte)0x55,(byte)0x01,(byte)0xe8,(byte)0x03,
		(byte)0x12,(byte)0x00,(byte)0x00,(byte)0xfe,(byte)0x90};
	
	
	private final static byte[] ACK_COMMAND={(byte)0x55,(byte)0x00,(byte)0xe8,(byte)0x00,(byte)0xe8,(byte)0x90};
	private final static byte[] STATUS_COMMAND={(byte)0x55,(byte)0x01,(byte)0xe4,(byte)0x00,(byte)0xe5,(byte)0x90};
	/**
	 * Template whose bytes 4 to 9 are overwritten by sendDateCommand before each send. The array
	 * is static, so all instances share it.
	 */
	private final static byte[] DATE_TIME_COMMAND={(byte)0x55,(byte)0x00,(byte)0xea,(byte)0x05,
		(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x90};
	
	
	public Hs200Processor(String deviceId){
		super(deviceId);
	}

	@Override
	public void onConnected() {
		Log.v("HS200Processor","on Connected");
		connected=true;
	}

	@Override
	public void onBondResult(boolean result) {
		
	}

	@Override
	protected void onDisconnected() {
		Log.v("HS200Processor","is Disconnected");
		connected=false;
		notifyCharacteristic = null;
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {
		
		for(BluetoothGattService service : services){
			if(service != null && service.getUuid() != null){
				if(SERVICE_UUID.equals(service.getUuid())){
					//target service
					this.notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
					this.writeCharacteristic = service.getCharacteristic(WRITE_UUID);
				}
			}
		}
		
		// Without the notify characteristic no replies can arrive, so setup stops here and
		// notifications are not enabled.
		if(notifyCharacteristic == null){
			Log.e("HS200Processor","Required Service Not Supported");
			return;
		}
		connection.enableNotification(notifyCharacteristic);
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
		if(characteristic.getUuid().equals(NOTIFY_UUID)){
			byte[] data=characteristic.getValue();
			handleResponse(data);
		}
	}
	
	
	/**
	 * Request HS200 Devices stored data
	 * (read device last time disconnected and now , get the new data)
	 */
	public void requestFirstRecords(){
		// Resetting the count and the list before sending keeps records from an earlier download
		// out of the progress numbers and out of the delivered list.
		recordCount=0;
		glucoseList.clear();
		sendCommand(RECORDS_REQ_NEW_1);
		sendCommand(RECORDS_REQ_NEW_2);
	}
	
	/**
	 * Request HS200 Devices stored data
	 * (Read last data after device had first Connected to device)
	 */
	public void requestNewRecords(){
		recordCount=0;
		glucoseList.clear();
		sendCommand(RECORDS_REQ_FIRST_1);
		sendCommand(RECORDS_REQ_FIRST_2);
	}
	
	/**
	 * Request All Records in HS200 storage 
	 */
	public void requestAllRecords(){
		glucoseList.clear();
		recordCount=0;
		sendCommand(RECORDS_REQ_ALL_1);
		sendCommand(RECORDS_REQ_ALL_2);
	}
	
	
	/**
	 * Request HS200 Sync Time to Phone Date
	 */
	public void syncDateTime(Date date){
		// Only the start frame goes out here. The date itself is sent later by sendDateCommand,
		// after the device has answered the start and status steps, which is why the calendar is
		// kept in a field.
		sendCommand(TIME_SYNC_START);
		calendar=Calendar.getInstance();
		calendar.setTime(date);
	}
	
	/**
	 * after set HS200 year Base value to Phone Year Base Value
	 * set actually date time
	 */
	private void sendDateCommand(){
		// The year travels as an offset from yearBase; for example, a 2024 date with yearBase 2000
		// gives 24. A negative offset returns without sending anything, so onSetDateTimeFinish is
		// not called for that attempt.
		int year=calendar.get(Calendar.YEAR)-yearBase;
		if(year<0){
			//year out of HS200 Range
			return;
		}
		DATE_TIME_COMMAND[4]=(byte)year;
		// Calendar months count from 0, so 1 is added to send January as 1.
		DATE_TIME_COMMAND[5]=(byte)(calendar.get(Calendar.MONTH)+1);
		DATE_TIME_COMMAND[6]=(byte)calendar.get(Calendar.DAY_OF_MONTH);
		DATE_TIME_COMMAND[7]=(byte)calendar.get(Calendar.HOUR_OF_DAY);
		DATE_TIME_COMMAND[8]=(byte)calendar.get(Calendar.MINUTE);
		
		// Uses the same rule that handleResponse checks: the sum of bytes 1 through length-3
		// modulo 256, stored just before the 0x90 end byte, at index 9 of this 11-byte frame.
		int checksum=0;
		for(int i=1,length=DATE_TIME_COMMAND.length;i<length-2;i++){
			checksum+=DATE_TIME_COMMAND[i]&0xff;
		}
		DATE_TIME_COMMAND[9]=(byte)((checksum)%256);
		sendCommand(DATE_TIME_COMMAND);
	}
	
	
	/**
	 * Send Command to HS200 
	 */
	private void sendCommand(byte[]command){
		if(writeCharacteristic==null){
			return ;
		}
		Log.v("VMManager","send command:"+Utility.byte2Hex(command));
		writeCharacteristic.setValue(command);
		connection.writeCharacteristic(writeCharacteristic);
	}
	
	/**
	 * handle packet when HS200 return data
	 * @param response packet
	 */
	private void handleResponse(byte[] response){
		String log=Utility.byte2Hex(response);
		Log.v("HS200Processor","receive "+log);
		
		// Frames must start with 0x55 and end with 0x90; anything else is logged and dropped.
		if(response[0]!=0x55 || response[response.length-1]!=(byte)0x90){
			Log.v("HS200Processor","SB or EB error");
			return;
		}
		
		// Sums bytes 1 through length-3 as unsigned values, and the low 8 bits must equal the
		// second-to-last byte. For a 6-byte frame, bytes 1 to 3 are checked against byte 4.
		int checksum=0;
		for(int i=1,length=response.length;i<length-2;i++){
			checksum+=response[i]&0xff;
		}
		if(checksum%256 != (response[response.length-2]&0xff)){
			Log.e("HS200Processor","checksum error");
			return;
		}
		
		// A 16-byte frame is a glucose record; any other length is treated as a control reply
		// keyed by byte 2.
		if(response.length==16){
			parseGlucoseData(response);
		}
		else{
			handleControlPacket(response);
		}
	}

	
	/**
	 * Parse Glucose Data and send to the OnBleDataReceivedListener
	 * @param data , glucose Data
	 */
	private void parseGlucoseData(byte[]data){
		
		// Record index is big-endian in bytes 9 and 10, so 0x01, 0x02 gives 258.
		int index=((data[9]&0xff)<<8)+(data[10]&0xff);
		@SuppressWarnings("unused")
		byte unit=data[11];
		// Base year is big-endian in bytes 12 and 13, and the low 6 bits of byte 4 are added to
		// it.
		int glucoseYear=((data[12]&0xff)<<8)+(data[13]&0xff);
		
		@SuppressWarnings("unused")
		int second=data[4]>>6;
		int year=glucoseYear+(data[4]&0x3f);
		// Month is the high nibble of byte 5 and day is the low 5 bits of byte 6. Hour joins bit 7
		// of byte 6, worth 16, with the low nibble of byte 5. For example, byte 5 = 0x35 and byte
		// 6 = 0x8A give month 3, day 10 and hour 16 + 5 = 21.
		int month=(data[5]&0xff)>>4;
		int day=data[6]&0x1F;
		int hour=((data[6]&0x80)>>3)+(data[5]&0x0f);
		// Minute is the top 6 bits of byte 8, whose low 2 bits are also the high bits of the
		// 10-bit glucose value. Byte 7 = 0x2C and byte 8 = 0x79 give minute 30 and glucose 44 +
		// 256 = 300.
		int minute=(data[8]&0xff)>>2;
		int glucose=(data[7]&0xff)+((data[8]&0x03)<<8);
		@SuppressWarnings("unused")
		int flag=((data[6]&0xff)>>5)&0x3;
		
		VUGlucose glucoseData=new VUGlucose();
		glucoseData.setIndex(index);
		glucoseData.setGlucose(glucose);
		glucoseData.setDate(Utility.getDate(year, month, day, hour, minute, 0));
		Log.v("HS200Processor","data index :"+index);
		// With no listener the record is neither collected nor acknowledged.
		if(dataListener!=null){
			// During a download, progress is reported as the announced count against the number
			// collected so far.
			if(receivingRecords){
				//add to list
				glucoseList.add(glucoseData);
				dataListener.onProgressUpdate(deviceId,recordCount,glucoseList.size());
			}
			else{
				//check if the same glucose data will be received repeatly
				if(lastIndex!=index){
					lastIndex=index;
					dataListener.onDataReceived(deviceId, glucoseData);
					//send ACK to device
					sendCommand(ACK_COMMAND);
				}
			}
		}
	}
	
	/**
	 * Handle INIT and TIME_SYNC command from HS200
	 */
	private void handleControlPacket(byte[]response){
		// Byte 2 selects the reply type; values not listed here are ignored.
		switch(response[2]){
			case (byte)0xe0:
				//Init,should send status command to HS200
				this.sendCommand(STATUS_COMMAND);
				break;
			case (byte)0xe4:
				//yearBase control command
				yearBase=((response[4]&0xff)<<8)+(response[5]&0xff);
				this.sendDateCommand();
				break;
			case (byte)0xe8:
				switch(response[3]){
					// Byte 3 separates the record count (3) from the end of the download (0);
					// other values do nothing.
					case 3:
						//record count received
						receivingRecords=true;
						// Count is big-endian in bytes 5 and 6. Setting receivingRecords first
						// routes the following 16-byte frames into glucoseList.
						recordCount=((response[5]&0xff)<<8)+(response[6]&0xff);
						Log.v("HS200Processor","record count:"+recordCount);
						break;
					case 0:
						//all download finish
						if(dataListener!=null){
							// The collected list is delivered in one call. receivingRecords is
							// cleared afterwards, so later frames return to single-reading
							// handling.
							dataListener.onRecordDataReceived(deviceId, glucoseList, VUGlucose.class);
						}
						receivingRecords=false;
						break;
				}
				break;
			case (byte)0xea:
				//date time set
				if(dataListener==null){
					break;
				}
				if(response[4]==(byte)0xA5){
					Log.v("HS200Processor", "set time success");
					dataListener.onSetDateTimeFinish(deviceId, true);
				}
				else{
					Log.v("HS200Processor", "set time error");
					dataListener.onSetDateTimeFinish(deviceId, false);
				}
				break;
		}
	}

}
