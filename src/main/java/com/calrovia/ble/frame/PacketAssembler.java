/*
 * Reassembles packets that a device splits over several notifications, and splits outgoing bytes
 * into frames the same way. Each frame starts with a byte holding the frame count in its high
 * nibble and the frame index in its low nibble, followed by a payload-length byte. receive parses
 * each frame and starts a new group at index 0, picking the packet type from the first frame. It
 * collects frames by index in packets until the count matches the total, then joins the hex
 * payloads into lastPacket. dispatchPacket then checks the trailing checksum of multi-frame groups
 * and calls the listener method for the type. packFrames hex-encodes data, appends a checksum when
 * it exceeds one frame, and inserts a two-byte header before every 18 payload bytes.
 */
package com.calrovia.ble.frame;

import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.sleep.HexUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 数据包组装
 * 
 */
public class PacketAssembler extends BaseFrameHandler
{
	private DataListener listener;
	private String deviceAddress;
	/**
	 * Frames of the current group keyed by index. It stays null until the first index-0 frame and
	 * is cleared after each dispatch.
	 */
	private Map packets;
	/**
	 * First frame of the current group. It receives the joined payload and is the packet handed to
	 * dispatchPacket.
	 */
	private DataPacket lastPacket;
	/**
	 * Set when a group starts and read in dispatchPacket to choose the listener callback.
	 */
	private PackageType packageType;
	
	public PacketAssembler(String deviceAddress,DataListener listener)
	{
		super();
		this.deviceAddress = deviceAddress;
		this.listener=listener;
	}
	
	
	/**
	 * Looks up keys 0 to size-1, so it expects indexes without gaps. With frames 0 and 2 held, key
	 * 1 is skipped and frame 2 is never appended.
	 */
	private String concatPayload(Map map) 
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < map.size(); i++) 
		{
			DataPacket packet = (DataPacket) map.get(i);
			if (packet == null || packet.getPayload() == null)
			{
				continue;
			}
			sb.append(packet.getPayload());
		}
		return sb.toString().replace(" ", "");
	}

	/**
	 * 是否收到全部的数据
	 */
	private boolean isComplete(DataPacket packet) 
	{
		// Repeated indexes overwrite the same key, so a duplicate frame does not raise the count.
		// A total-0, index-0 frame completes by itself.
		boolean complete = false;
		if (packet != null) 
		{
			if (packet.getTotal() == packets.keySet().size() || isEmptyPacket(packet)) 
			{
				complete = true;
			}
		}
		return complete;
	}
	
	private DataPacket parsePacket(byte[] data) 
	{
		 DataPacket packet = null;
		 if (data.length > 2) 
		 {
			 String val = "";
			 // For example, first byte 0x31 gives total 3 and index 1, and length byte 0x12 gives
			 // 18 payload bytes. The mask removes the sign bits, so 0xF0 gives total 15.
			 int total = (data[0] >> 4) & 0x0f;
			 int index = data[0] & 0x0f;
			 int length = data[1] & 0xff;
			 String extra = "";
			 
			 int packetLength = 2 + length;
			 // If the declared length exceeds the bytes received, the packet is still built, with
			 // an empty payload. Input of two bytes or fewer yields null.
			 if (packetLength <= data.length) 
			 {
				 // 校验第一个数据包有没有数据
				 if (index == 0 && total != 0 && data.length >= 4) 
				 {
					 byte[] extraData=new byte[2];
					 System.arraycopy(data, 2,extraData, 0, extraData.length);
					 extra = HexUtils.toHexString(extraData);
				 }
				 byte[] packetData=new byte[length];
				 System.arraycopy(data, 2,packetData, 0, packetData.length);
				 val = HexUtils.toHexString(packetData);
			 }
			 packet = new DataPacket();
			 packet.setTotal(total);
			 packet.setIndex(index);
			 packet.setLength(length);
			 packet.setPayload(val);
			 packet.setExtra(extra);
		 }
		return packet;
	}
	
	
	/**
	 * 分发处理数据
	 */
	private void dispatchPacket(DataPacket packet) 
	{
		 boolean isValid = true;
		 if (listener != null) 
		 {
			 DataPacket result = new DataPacket();
			 result.setPayload(packet.getPayload());
			 result.setChecksum(packet.getChecksum());
			 result.setLength(packet.getLength());
			 result.setIndex(packet.getIndex());
			 result.setExtra(packet.getExtra());
			 result.setHeader(packet.getHeader());
			 result.setCrc(packet.getCrc());
			 result.setTotal(packet.getTotal());
			 result.setBody(packet.getBody());
			 
			 // A multi-frame payload ends in 8 hex characters of checksum, which are split off and
			 // compared with one computed over the rest. A shorter payload is marked invalid, and
			 // single-frame packets are always valid.
			 if (result.getTotal() > 1) 
			 {
				 // 验竖对比数据
				 String payload = result.getPayload();
				 if (payload != null && payload.length() >= 8)
				 {
					 String checksum = payload.substring(payload.length() - 8);
					 result.setChecksum(checksum);
					 payload = payload.substring(0, payload.length() - 8);
					 result.setPayload(payload);
					 String currChecksum = HexUtils.computeChecksum(result.getPayload());
					 isValid=HexUtils.verifyChecksum(checksum,currChecksum);
				 }
				 else
				 {
					 isValid = false;
				 }
			 }
			 result.setCrcValid(isValid);
			 if (packageType ==PackageType.LOGIN_REQUEST_PACKAGE)
			 {
				 listener.onLoginRequest(deviceAddress, result);
			 } 
			 else if (packageType==PackageType.INIT_REQUEST_PACKAGE)
			 {
				 listener.onInitRequest(deviceAddress, result);
			 }
			 else if (packageType ==PackageType.ACK_DATA_PACKAGE)
			 {
				 listener.onAckReceived(deviceAddress, result);
			 }
			 else if (packageType==PackageType.SETTING_RESPONSE_DATA_PACKAGE)
			 {
				 listener.onSettingRequest(deviceAddress, result);
			 }else if (packageType==PackageType.USER_INFO_DATA_PACKAGE)
			 {
				 listener.onUserInfoRequest(deviceAddress, result);
			 }
			 else
			 {
				 listener.onPacketReceived(deviceAddress, result);
			 }
		 }
	}
	
	
	private boolean isFirstPacket(DataPacket packet) 
	{
		if (packet.getIndex() == 0) 
		{
			return true;
		}
		return false;
	}
	
	
	private boolean isEmptyPacket(DataPacket packet) 
	{
		if (packet.getTotal() == 0 && packet.getIndex() == 0) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 是否为登录请求
	 */
	private boolean isLoginRequest(DataPacket packet) {
		// The payload is hex, so the 16-bit command value is turned into the same hex form before
		// the prefix test.
		String headerString=HexUtils.toHexString(HexUtils.shortToBytes((short) PacketProfile.DEVICE_A6_RECEIVER_AUTH.getCommndValue()));
		return packet.getPayload().startsWith(headerString);
	}
	
	/**
	 * 是否为初始化请求
	 */
	private boolean isInitRequest(DataPacket packet) 
	{
		String headerString=HexUtils.toHexString(HexUtils.shortToBytes((short) PacketProfile.DEVICE_A6_RECEIVER_INIT.getCommndValue()));
		return packet.getPayload().startsWith(headerString);
	}
	
	private boolean isSettingCallback(DataPacket packet) 
	{
		String headerString=HexUtils.toHexString(HexUtils.shortToBytes((short) PacketProfile.DEVICE_A6_SETTING_CALLBACK.getCommndValue()));
		return packet.getPayload().startsWith(headerString);
	}
	
	
	private boolean isUserInfoPacket(DataPacket packet)
	{
		String extra=packet.getExtra();
		if(extra==null||extra.length()==0)
		{
			return false;
		}
		// extra is 4 hex characters. "2010" gives 0x2010 and matches, while "2000" and "2fff" fall
		// outside the strict bounds.
		int head=Integer.parseInt(extra, 16);
		if((head>0x2000)&&(head<0x2fff))
		{
			return true;
		}
		return false;
	}

	public void receive(UUID characteristicUUID, byte[] data)
	{
		if(data!=null)
		{
			DataPacket packet=parsePacket(data);
			if(packet==null)
			{
				return;
			}
			// Index 0 starts a new group. Any frames still held from an unfinished group are
			// handed over first through onUntreatedPacket.
			if(isFirstPacket(packet))
			{
				if(packets!=null&&packets.size()>0)
				{
					listener.onUntreatedPacket(deviceAddress, packets.values());
				}
				lastPacket = packet;
				packets = new HashMap();
				//find the package type
				if(isLoginRequest(packet))
				{
					packageType=PackageType.LOGIN_REQUEST_PACKAGE;
				}else if(isInitRequest(lastPacket))
				{
					packageType=PackageType.INIT_REQUEST_PACKAGE;
				}else if(isEmptyPacket(packet))
				{
					packageType=PackageType.ACK_DATA_PACKAGE;
				}else if(isSettingCallback(packet)){
					packageType=PackageType.SETTING_RESPONSE_DATA_PACKAGE;
				}
				else if(isUserInfoPacket(packet)){
					packageType=PackageType.USER_INFO_DATA_PACKAGE;
				}else
				{
					packageType=PackageType.MEASURE_DATA_PACKAGE;
				}			
			}
			// Frames with a non-zero index that arrive before any index-0 frame are dropped.
			if(packets==null||lastPacket==null)
			{
				return;
			}
			packets.put(packet.getIndex(), packet);
			if (isComplete(packet)) 
		    {
				 String payload = concatPayload(packets);
				 lastPacket.setPayload(payload);
			   // The dispatched packet keeps the total, index and extra of the first frame.
			   dispatchPacket(lastPacket);
			   packets.clear();
		    }
		}
	}
	
	
   /**
    * Returns three bytes: 0x00 and 0x01, then 0x01 for success or 0x02 for failure.
    */
   public byte[] buildAckCommand(boolean  success)
   {

	   byte[] header=new byte[3];
	   header[1]=0x01;
	   header[2]=(byte) (success?0x01:0x02);
	   return header ;
   }

  @Override
	public void onDataReceived(UUID characteristicUUID, byte[] data,String frameType)
  {
	 
  }
  
  /**
   * Example with 60 hex characters: that is over 36, so the checksum is appended first. Ignoring
   * the checksum, i=0 gives header 0x20 and length 18, inserted at 0. At i=1, the earlier header
   * has lengthened the buffer by 4, so 64-40 leaves 24 characters, giving length 12 with header
   * 0x21 inserted at 40. Because the total sits in one nibble, a count above 15 does not fit it.
   */
  public byte[] packFrames(byte[] data) 
   {
		String payloadString=HexUtils.toHexString(data);
		StringBuffer sb=new StringBuffer(payloadString);
		int maxLength = 18;
		String checksum = HexUtils.computeChecksum(sb.toString());
		// the checksum is only appended when the data needs more than one frame
		if(sb.length() > maxLength * 2)
		{
			sb.append(checksum);
		}
		int totalPakcage=sb.length() / (maxLength * 2);
		if(sb.length() %(maxLength * 2)>0)
		{
			totalPakcage++;
		}
		
		for (int i = 0; i < totalPakcage; i++) 
		{
			int index=i & 0xff;
			int counter=totalPakcage<<4;
			int total=counter&0xff;
			int frameHeader=total|index;
			byte packet_header=(byte)frameHeader;
			int frame_length_hex=0x00ff&(Math.min(sb.length()-(i * (maxLength + 2) * 2), maxLength*2)/2);
			byte frame_length=(byte)frame_length_hex;
			//construct the frame header
			byte[] headerBuffer=new byte[2];
			headerBuffer[0]=packet_header;
			headerBuffer[1]=frame_length;
			String insertString=HexUtils.toHexString(headerBuffer);
			sb.insert(i * (maxLength + 2) * 2, insertString);
		}
		return HexUtils.hexToBytes(sb.toString().toCharArray());
 }
}
