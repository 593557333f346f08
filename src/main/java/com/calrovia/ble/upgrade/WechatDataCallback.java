/*
 * Passes each non-empty wechat-protocol text payload from the device to the model-upgrade task's
 * handleNotify; null or empty content is only logged.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.frame.DataListener;

class WechatDataCallback extends DataListener {
	/**
	 * Task that receives every accepted payload.
	 */
	final ModelUpgradeTask controller;
	
	WechatDataCallback(ModelUpgradeTask controller) {
		this.controller = controller;
	}
	
	@Override
	public void onWechatDataReceived(String deviceAddress,String content) {
		if (content==null || content.length()==0) {
			String error = "Error,failed to receive wechat protocol measure data...." + content;
			Logger.log(this, error, 1);
			return;
		}
		controller.handleNotify(content);
	}
	
}
