/*
 * Abstract receiver of scan results and scan-stop notices; subclasses decide where each goes.
 */
package com.calrovia.ble.scan;

import com.calrovia.ble.bean.BleScanResults;

/**
 * Receives what the Bluetooth LE scan of {@link ScanResultManager} finds, and the end of a scan.
 */
public abstract class BleScanCallback {

	public abstract void onScanStopped();

	public abstract void onScanResult(BleScanResults results);

}
