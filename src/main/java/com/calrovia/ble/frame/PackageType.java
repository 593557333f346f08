/*
 * Six group kinds, matching DataListener's A6 callbacks: login, init, ack, setting, user info and
 * measure data.
 */
package com.calrovia.ble.frame;

/**
 * The kind of an A6 frame group, chosen from its first frame.
 */
public enum PackageType
{
	LOGIN_REQUEST_PACKAGE,
	INIT_REQUEST_PACKAGE,
	ACK_DATA_PACKAGE,
	SETTING_RESPONSE_DATA_PACKAGE,
	USER_INFO_DATA_PACKAGE,
	MEASURE_DATA_PACKAGE;
}
