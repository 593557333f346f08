/*
 * Carries one enable flag for phone anti-loss, set by setEnable and shown by toString.
 */
package com.calrovia.ble.device.config;

/************************************************************/
//
//手机防丢
//
/************************************************************/

public class AntilostMessage {
	
	
	
	/**
	 * Defaults to false until setEnable runs.
	 */
	private boolean enable;

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return new StringBuilder("AntilostMessage [enable=").append(enable).append("]").toString();
	}
	
	
}
