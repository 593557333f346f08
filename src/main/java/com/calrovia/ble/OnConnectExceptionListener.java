/*
 * Each record arrives as one immutable ExcepetionRecord, so the code and both versions always come
 * together.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.ExcepetionRecord;

/**
 * Told of each connection exception the SDK records (code, firmware and hardware version).
 */
public interface OnConnectExceptionListener {

	void onConnectException(ExcepetionRecord record);
}
