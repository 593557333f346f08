/*
 * Adjusts FirmwareUpgrader's step sequence for a device that may still be running its application.
 * The constructor swaps in this flow's callbacks, and three overrides hook into inherited steps.
 * protocolType, read from the services, picks the path: any protocol other than UPGRADE also gets
 * FEC8 switched on, while UPGRADE skips the upgrade-mode step.
 */
package com.calrovia.ble.upgrade;

import android.content.Context;

import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.common.file.UpgradeFileParser;
import com.calrovia.ble.worker.operation.OperationState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Upgrade of a device that runs its application: the device's protocol is read from its services,
 * a WeChat device is switched into upgrade mode after its login, and once it is back in upgrade
 * mode the image goes over the DFU steps of FirmwareUpgrader.
 */
public class ModelUpgradeTask extends FirmwareUpgrader {

	public ModelUpgradeTask(Context context, String macAddress, Queue queue, File file) {
		super(context, macAddress, queue, file);
		// These callbacks replace the superclass's and all receive this task; the parser comes
		// last because it is built on controllerListener.
		connectionCallback = new DeviceStateCallback(this);
		gattCallback = new WechatDataCallback(this);
		controllerListener = new UpgradeFileParseCallback(this);
		fileParser = new UpgradeFileParser(controllerListener);
	}

	/** A device still running its application sends its WeChat login (0x2711) on FEC8: that is switched on too. */
	@Override
	void handleState(OperationState state) {
		super.handleState(state);
		// Runs after the superclass has handled the same state, so FEC8 is added to what it
		// already switched on.
		if (OperationState.SET_INDICATE_FOR_CHARACTERISTICS == state && ProtocolType.UPGRADE != protocolType) {
			List<String> names = new ArrayList<String>();
			names.add("FEC8");
			enableCharacteristics(names, gattProfile.getCharacteristics());
		}
	}

	/** A device found in upgrade mode (DFU service only) goes from its indications straight to the start of the DFU (DeviceStateCallback). */
	@Override
	public OperationState nextStep() {
		OperationState step = super.nextStep();
		if (OperationState.WRITE_UPGRADE_MODE_TO_DEVICE == step && ProtocolType.UPGRADE == protocolType) {
			// A second nextStep call moves past the upgrade-mode step and returns the step after
			// it.
			step = super.nextStep();
		}
		return step;
	}

	/** The device's answer to the image size (10 01), not the write, moves on (DeviceStateCallback). */
	@Override
	void handleWriteResponse(byte[] value, UUID characteristicUuid) {
		// In every other step the write confirmation is handled as usual.
		if (OperationState.WRITE_IMAGE_SIZE_COMMAND != operationState) {
			super.handleWriteResponse(value, characteristicUuid);
		}
	}
}
