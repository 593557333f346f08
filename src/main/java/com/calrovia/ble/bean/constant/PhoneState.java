/*
 * Phone state with the single tag RINGING and no code.
 */
package com.calrovia.ble.bean.constant;

public enum PhoneState {
	RINGING;
}
