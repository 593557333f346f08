/*
 * Describes a single phone call event, with the contact name, the number and a PhoneState,
 * timestamped when it is created. The name, number and state accessors each lock the instance. The
 * caller time is set in the constructor and is read or replaced without a lock.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PhoneState;

public class PhoneStateMessage {

	private String contactsName;
	private String callNumber;
	private PhoneState phoneState;
	private long callerTime;

	public PhoneStateMessage() {
		// Milliseconds since the epoch when the object is built. An event object created after the
		// call began therefore records the later time unless setCallerTime overrides it.
		this.callerTime = System.currentTimeMillis();
	}

	public String getCallNumber() {
		synchronized (this) {
			return callNumber;
		}
	}

	public long getCallerTime() {
		return callerTime;
	}

	public String getContactsName() {
		synchronized (this) {
			return contactsName;
		}
	}

	public PhoneState getPhoneState() {
		synchronized (this) {
			return phoneState;
		}
	}

	public void setCallNumber(String callNumber) {
		synchronized (this) {
			this.callNumber = callNumber;
		}
	}

	public void setCallerTime(long callerTime) {
		this.callerTime = callerTime;
	}

	public void setContactsName(String contactsName) {
		synchronized (this) {
			this.contactsName = contactsName;
		}
	}

	public void setPhoneState(PhoneState phoneState) {
		synchronized (this) {
			this.phoneState = phoneState;
		}
	}

	@Override
	public String toString() {
		return "PhoneStateMessage [contactsName=" + contactsName + ", callNumber=" + callNumber + ", phoneState=" + phoneState + ", callerTime=" + callerTime + "]";
	}

}
