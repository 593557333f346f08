package com.calrovia.ble.connection2;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The characteristics a connection switches on after discovery: all notifiable ones the services
 * offer, or the subset a worker picks for its protocol.
 */
public class GattProfile {

	private LinkedList characteristics = new LinkedList();

	public void setCharacteristics(Queue characteristics) {
		this.characteristics = characteristics != null ? new LinkedList(characteristics) : new LinkedList();
	}

	/** A list and a queue at once, as the workers take it. */
	public LinkedList getCharacteristics() {
		return characteristics;
	}

	public String getServiceDescription() {
		return "characteristics=" + characteristics.size();
	}
}
