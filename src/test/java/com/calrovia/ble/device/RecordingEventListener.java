/*
 * Turns a worker's callbacks into text lines in a caller's list, a connect state as its name and
 * measure data as "profile content", so tests can compare the event order as strings.
 */
package com.calrovia.ble.device;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.DeviceEventListener;

import java.util.List;

/** Writes a worker's connect states and measure data into a list, as text. */
class RecordingEventListener extends DeviceEventListener {

	private final List<String> log;

	RecordingEventListener(List<String> log) {
		this.log = log;
	}

	@Override
	public void onConnectStateChanged(String macAddress, DeviceConnectState state, ProtocolHandler handler) {
		// Only the state is kept; the address and the handler are dropped.
		log.add(state.toString());
	}

	@Override
	public void onMeasureDataReceived(LsDeviceInfo device, String content, PacketProfile profile) {
		log.add(profile + " " + content);
	}
}
