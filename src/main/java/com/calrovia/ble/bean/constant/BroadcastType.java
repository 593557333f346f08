/*
 * The three filters carry no codes; callers choose one by constant.
 */
package com.calrovia.ble.bean.constant;

/** Which advertisements a search takes: all, those of devices in pair mode, or the others. */
public enum BroadcastType {
	ALL,
	PAIR,
	NORMAL;
}
