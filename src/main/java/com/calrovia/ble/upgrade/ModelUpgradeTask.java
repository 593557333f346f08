package com.calrovia.ble.upgrade;

import android.content.Context;

import com.calrovia.ble.common.file.TransferController;

import java.io.File;
import java.util.Queue;

/**
 * Upgrade of a device that runs its application: the device's protocol is read from its services,
 * a WeChat device is switched into upgrade mode after its login, and once it is back in upgrade
 * mode the image goes over the DFU steps of FirmwareUpgrader.
 */
public class ModelUpgradeTask extends FirmwareUpgrader {

	public ModelUpgradeTask(Context context, String macAddress, Queue queue, File file) {
		super(context, macAddress, queue, file);
		connectionCallback = new DeviceStateCallback(this);
		gattCallback = new WechatDataCallback(this);
		controllerListener = new UpgradeFileParseCallback(this);
		transferController = new TransferController(controllerListener);
	}
}
