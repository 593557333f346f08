/*
 * Receives the parsed firmware file for an upgrader. A missing or empty frame list fails the
 * upgrade and cancels the connection. Otherwise the image size, frame list and frame count are
 * stored on the upgrader, and the image-size step runs if the flow is already waiting on it.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.common.file.FileParseListener;

import java.util.List;

class ApolloUpgradeFileParseCallback implements FileParseListener {
	final FirmwareUpgrader controller;
	
	ApolloUpgradeFileParseCallback(FirmwareUpgrader controller){
		this.controller = controller;		
	}
	
	@Override
	public void onParseResult(int imageSize, List frameQueue, int frameCount, byte[] sourceByte,String errorMessage){
		if(frameQueue==null || frameQueue.size()==0){
			String error = "failed to parse upgrade file,has exception >> "+errorMessage;
			LogDispatcher.getInstance().dispatch(controller.macAddress, LogLevel.Program_Exception, true, error, null);
			controller.setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 2);
			controller.disconnectWith(DisconnectStatus.CANCEL);
			return;
		}
		String log = "success to parse upgrade file : "+imageSize;
		LogDispatcher.getInstance().dispatch(controller.macAddress, LogLevel.Upgrade_Message, true, log, null);
		controller.frameQueue = frameQueue;
		controller.imageSize = imageSize;
		controller.frameCount = frameCount;		
		// Parsing can finish before the flow reaches WRITE_IMAGE_SIZE_COMMAND; in that case only
		// the fields are stored here and no step is run.
		if(controller.operationState == OperationState.WRITE_IMAGE_SIZE_COMMAND){
			controller.handleState(controller.operationState);
		}
		
	}
	
}
