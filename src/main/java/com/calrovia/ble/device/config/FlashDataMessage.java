/*
 * Describes a flash read: start and end addresses and content as strings, plus a FlashInfoType.
 * All are written through setters and read back only through toString.
 */
package com.calrovia.ble.device.config;

import com.calrovia.ble.bean.constant.FlashInfoType;

/********************************************************************************************/
//
//Flash读取
//
/********************************************************************************************/

public class FlashDataMessage{

		
	/**
	 * Addresses stay as text, with no parsing and no check that start comes before end.
	 */
	private String startAddress;
	
	private String endAddress;

	private String content;
	
	private FlashInfoType type;

	public void setType(FlashInfoType type) {
		this.type = type;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public void setContent(String content) {
		this.content = content;
	}	
	
	
	@Override
	public String toString() {
		// Null fields print as "null".
		return new StringBuilder("FlashDataMessage [startAddress=").append(startAddress).append(", endAddress=")
				.append(endAddress).append(", content=").append(content).append(", type=").append(type).append("]")
				.toString();
	}

	
	
}
