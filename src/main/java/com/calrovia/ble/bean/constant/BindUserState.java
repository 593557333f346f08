/*
 * One binding slot, USER1, whose getCommand returns the code 1.
 */
package com.calrovia.ble.bean.constant;

public enum BindUserState {
	USER1(1);

	private final int value;

	private BindUserState(int value) {
		this.value = value;
	}

	public int getCommand() {
		return value;
	}
}
