/*
 * Lists the response kinds a queued write can wait for. The value travels with the write, so its
 * completion can be matched to the step that sent it.
 */
package com.calrovia.ble.worker.packet;

/**
 * The response a characteristic write waits for; the write-complete callback hands it back so the
 * worker knows which step the write belonged to.
 */
public enum GattStatus {
	UNKNOWN,
	RESPONSE_A5_AUTH,
	RESPONSE_A5_DATA_CONFIRM,
	RESPONSE_CALL_MESSAGE,
	RESPONSE_PUSH_COMMAND,
	RESPONSE_QUERY_MESSAGE,
	RESPONSE_WECHAT_AUTH,
	RESPONSE_WECHAT_DATA_CONFIRM,
	RESPONSE_WECHAT_INIT,
	/** A setting written outside the work flow; BaseDeviceConnection answers it to its listener. */
	RESPONSE_SETTING_WRITE;
}
