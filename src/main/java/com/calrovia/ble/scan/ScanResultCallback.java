/*
 * Forwards scan events to the owning ScanResultManager's handler: arg1 3 with the results in obj,
 * and arg1 4 when scanning stops.
 */
package com.calrovia.ble.scan;

import android.os.Message;

import com.calrovia.ble.bean.BleScanResults;
import com.calrovia.ble.scan.BleScanCallback;

class ScanResultCallback extends BleScanCallback {

	final ScanResultManager owner;
	
	ScanResultCallback(ScanResultManager ref) {
		this.owner=ref;
	}

	@Override
	public void onScanStopped() {
		// Stop events are skipped when the owner has no handler.
		if (owner.handler != null) {
			Message msg = owner.handler.obtainMessage();
			msg.arg1 = 4;
			owner.handler.sendMessage(msg);
		}
	}

	@Override
	public void onScanResult(BleScanResults results) {
		// Null results are dropped before any message is obtained.
		if(results==null)
			return;
		Message msg = owner.handler.obtainMessage();
		msg.arg1 = 3;
		msg.obj=results;
		owner.handler.sendMessage(msg);
	}

}
