/*
 * Holds one outgoing BLE command (its bytes, target service and characteristic, write mode,
 * command code and expected response type) and checks whether packets coming back carry those same
 * bytes. The constructor hex-encodes the content once and cuts it into fixed-size chunks.
 * addReceivedPacket then collects incoming packets until their count reaches the chunk count. It
 * compares the two sets and starts a fresh round either way.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DataPackage {
	private byte[] content;
	private UUID service;
	private UUID characteristic;
	private int writeMode;
	private PacketProfile cmdCode;
	private GattStatus responseType;
	
	/**
	 * Expected hex chunks in send order; for example, 45 bytes of content give chunks of 20, 20
	 * and 5 bytes, that is 40, 40 and 10 hex characters.
	 */
	private List chunks;
	/**
	 * Hex strings of packets received in the current round; never holds more than chunks.size()
	 * entries between calls.
	 */
	private List receivedChunks;
	private int chunkSize = 20;
	
	public DataPackage(byte[] content,UUID service,UUID characteristic,int writeMode,PacketProfile cmdcode,GattStatus type){
		chunks = new ArrayList();
		receivedChunks = new ArrayList();
		this.content = content;
		this.service = service;
		this.characteristic = characteristic;
		this.writeMode = writeMode;
		this.cmdCode = cmdcode;
		this.responseType = type;
		String hex = HexUtils.toHexString(content);
		// split the hex text into chunks of chunkSize bytes (two hex chars per byte)
		for(int index = 0;index<content.length;index+=chunkSize){
			// Hex length of this chunk; the last chunk is shorter when the length is not a
			// multiple of chunkSize.
			int unit = Math.min(chunkSize, content.length-index)*2;
			String chunk = hex.substring(index*2,index*2+unit);
			chunks.add(chunk);
		}
	}
	
	/**
	 * Returns true only when the round just completed holds exactly the expected chunks, in any
	 * order, with duplicates counted. With empty content there are no chunks, so every call clears
	 * the round and returns false.
	 */
	public boolean addReceivedPacket(byte[] packet){
		receivedChunks.add(HexUtils.toHexString(packet));
		boolean result = false;
		if(receivedChunks.size() == chunks.size()){
			List unmatched = new ArrayList(receivedChunks);
			for(int index=0;index<chunks.size();index++){
				String chunk = (String) chunks.get(index);
				for(int j =0;j<unmatched.size();j++){
					String received = (String) unmatched.get(j);
					if(chunk.equals(received)){
						// Removes one equal entry, so each received packet can satisfy only one
						// expected chunk.
						unmatched.remove(received);
						break;
					}
				}
			}
			if(unmatched.size()==0)
				result = true;
		}
		if(receivedChunks.size() >= chunks.size()){
			// Cleared once a full set has come, matched or not, so the same package can be
			// received again.
			receivedChunks.clear();
		}
		return result;
	}
	
	public byte[] getContent() {
		return content;
	}
	public UUID getService() {
		return service;
	}
	public UUID getCharacteristic() {
		return characteristic;
	}
	public int getWriteMode() {
		return writeMode;
	}
	public PacketProfile getCmdCode() {
		return cmdCode;
	}
	
	public GattStatus getResponseType() {
		return responseType;
	}

	@Override
	public String toString() {
		return "DataPackageA6 [content=" + content + ", service=" + service + ", characteristic="
				+ characteristic + ", writeMode=" + writeMode + ", cmdCode="
				+ cmdCode + ", responseType=" + responseType + "]";
	}

	
}
