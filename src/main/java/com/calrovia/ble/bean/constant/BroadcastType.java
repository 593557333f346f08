package com.calrovia.ble.bean.constant;

public enum BroadcastType {
	ALL;
}
