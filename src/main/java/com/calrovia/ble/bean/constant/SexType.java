/*
 * Two sex tags without codes; WeightUserInfo stores sex as an int instead.
 */
package com.calrovia.ble.bean.constant;

public enum SexType {
	MALE,
	FEMALE;
}
