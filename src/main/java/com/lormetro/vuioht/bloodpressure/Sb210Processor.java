/*
 * Reads SB210 oximeter notifications from one characteristic and turns each 16-byte packet with a
 * valid checksum into a VUPulseOximetry reading plus twelve PPG samples for dataListener.
 * onServicesDiscovered caches the characteristic and enables notifications, and onNotification
 * passes matching values to parseSpo2Packet. A sequence number in byte 0, remembered in
 * lastSequence, keeps a reading from being delivered twice. PPG samples still go out for repeated
 * packets.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.lormetro.vuioht.model.device_data.VUPulseOximetry;
import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * SB210 device gatt data processor
 *
 */
public class Sb210Processor extends GattProfileProcessor{

    private final static UUID SERVICE_UUID=UUID.fromString("6e40f680-b5a3-f393-e0a9-e50e24dcca9e");
    private final static UUID CHARACTERISTIC_UUID=UUID.fromString("6e40f682-b5a3-f393-e0a9-e50e24dcca9e");
    private BluetoothGattCharacteristic characteristic;
    /**
     * Sequence of the last delivered reading. It is read and written inside synchronized(this), so
     * two notifications cannot both pass the comparison for the same sequence.
     */
    private int lastSequence=0;

    public Sb210Processor(String deviceId){
        super(deviceId);
    }

    @Override
    public void onConnected() {
        Log.v("SB210Processor","On Connected");
        connected=true;
    }

    @Override
    public void onBondResult(boolean result) {

    }

    @Override
    protected void onDisconnected() {
        Log.v("SB210Processor","is Disconnected");
        connected=false;
        characteristic = null;
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {

        for(BluetoothGattService service : services){
            if(service != null && service.getUuid() != null){
                if(SERVICE_UUID.equals(service.getUuid())){
                    //target service
                    characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
                }
            }
        }

        if(characteristic == null){
            Log.e("SB210Processor","Required Service Not Supported");
            return;
        }
        connection.enableNotification(characteristic);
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
        if(characteristic.getUuid().toString().equals(CHARACTERISTIC_UUID.toString())){
            byte[] data=characteristic.getValue();
            parseSpo2Packet(data);
        }
    }

    private void parseSpo2Packet(byte[]data){
        Log.v("VMManager", Utility.byte2Hex(data));
        if(data.length!=16){
            return;
        }
        // The checksum is the sum of bytes 0 to 14 modulo 256, compared with byte 15.
        int checksum=0;
        for(int i=0;i<15;i++){
            checksum+=data[i]&0xff;
        }
        if(checksum%256!=(data[15]&0xff)){
            Log.e("SB210Processor","checksum error");
            return;
        }
        //if the sequence is same to last sequence,this data has been delivered before
        int sequence=data[0]>>4&0xff;
        if(sequence==0){
            return;
        }
        synchronized(this){
            if(sequence!=lastSequence){
                Log.v("SB210Processor","receive Spo2 Data");
                VUPulseOximetry spo2Data=new VUPulseOximetry();
                // Byte 0 also carries the SpO2-low flag in bit 0 and the artery check in bits 1 to
                // 3, so 0x35 gives flag 1 and artery check 2.
                int spo2Low=(data[0]&0x00000001);
                int spo2=(data[1]&0xff);
                int pulse=(data[2]&0xff);
                // Returning here leaves lastSequence unchanged and also skips the PPG update
                // below.
                if(spo2==0 || pulse==0){
                    return;
                }
                if(spo2Low>0){
                    spo2Data.setSpo2Low(true);
                }
                else{
                    spo2Data.setSpo2Low(false);
                }
                spo2Data.setSpO2(spo2);
                spo2Data.setPulse(pulse);
                spo2Data.setArteryCheck((data[0]&0x0E)>>1);
                // The packet carries no timestamp, so the reading is dated with the phone's
                // current time.
                spo2Data.setDate(new Date());
                // It is stored only after a reading is built, so a packet with zero SpO2 or pulse
                // does not block a later packet with the same sequence.
                lastSequence=sequence;
                if(dataListener!=null){
                    dataListener.onDataReceived(deviceId,spo2Data);
                }
            }
        }
        //trigger pulse oximetry PPG graph update
        ArrayList<Double> ppgData=new ArrayList<>();
        // Bytes 3 to 14 become twelve unsigned PPG samples, sent even when the reading itself was
        // a repeat.
        for(int i=3;i<15;i++){
            ppgData.add((double)(data[i]&0xff));
        }
        if(dataListener!=null){
            dataListener.onPulseOximetryPPGDataReceive(deviceId,ppgData);
        }
    }
}
