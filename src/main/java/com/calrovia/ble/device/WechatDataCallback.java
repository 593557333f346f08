/*
 * Passes WeChat-protocol measurement strings received from the device to the session's
 * handleMeasureData, and logs an error when the string is null or empty.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.frame.DataListener;

class WechatDataCallback extends DataListener {
	WechatDataCallback(DeviceSession connection) {
		this.connection = connection;
	}

	final DeviceSession connection;

	@Override
	public void onWechatDataReceived(String deviceMac, String wechatProtocolMeasureData) {
		if (wechatProtocolMeasureData != null) {
			if (wechatProtocolMeasureData.length() != 0) {
				this.connection.handleMeasureData(wechatProtocolMeasureData);
				return;
			}
		}

		// Reached only for a null or empty string, which is printed as is in the log message.
		Logger.log(this, "Error,failed to receive wechat protocol measure data...." + wechatProtocolMeasureData, 1);
	}
}
