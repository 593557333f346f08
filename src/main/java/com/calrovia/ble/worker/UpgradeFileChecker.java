/*
 * Classifies upgrade images by their first byte and matches models against the devices
 * DataReceiveManager holds; the eager singleton keeps no state of its own.
 */
package com.calrovia.ble.worker;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.history.DataReceiveManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells which upgrade an image file takes. A DFU image of the upgrade-mode devices comes as Intel
 * HEX text (its first byte ':'); any other readable image is one the A5 device takes through its
 * own DFU service (OfflineUpgradeTask). A HEX image whose check model is the model of a known
 * measure device goes to a device still running its application (ModelUpgradeTask).
 */
public final class UpgradeFileChecker {

	private static final UpgradeFileChecker INSTANCE = new UpgradeFileChecker();

	private UpgradeFileChecker() {
	}

	public static UpgradeFileChecker getInstance() {
		return INSTANCE;
	}

	/** Whether the file is an image for the device's own DFU service: readable, and no Intel HEX. */
	public boolean checkFile(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		try {
			// Any IOException, such as a file that cannot be opened after the isFile check, yields
			// false rather than propagating.
			InputStream in = new FileInputStream(file);
			try {
				int first = in.read();
				// read returns -1 for an empty file, so an empty image is rejected.
				return first >= 0 && first != ':';
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** Whether a measure device of this model is known, so the device runs its application. */
	public boolean checkModel(String checkModel) {
		if (checkModel == null) {
			return false;
		}
		// A device with a null model number never matches, since equalsIgnoreCase returns false
		// for null, and an empty map gives false.
		for (LsDeviceInfo device : DataReceiveManager.getInstance().getDeviceInfoMap().values()) {
			if (checkModel.equalsIgnoreCase(device.getModelNumber())) {
				return true;
			}
		}
		return false;
	}
}
