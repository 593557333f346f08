/*
 * Records each setting answer in the list given to it, in call order, so a test can compare
 * successes and failures with the expected sequence.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.OnSettingListener;

import java.util.List;

/** An app's setting listener: writes each answer into a list, "success MAC" or "failure CODE". */
class RecordingSettingListener implements OnSettingListener {

	private final List<String> answers;

	RecordingSettingListener(List<String> answers) {
		this.answers = answers;
	}

	@Override
	public void onSuccess(String macAddress) {
		answers.add("success " + macAddress);
	}

	@Override
	public void onFailure(int errorCode) {
		answers.add("failure " + errorCode);
	}
}
