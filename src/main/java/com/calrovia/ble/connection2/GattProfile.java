/*
 * Holds two lists of characteristics for one connection: all notifiable ones found at discovery,
 * and the ones the worker will actually switch on. The setters store their own copies, while the
 * getters hand out the live lists.
 */
package com.calrovia.ble.connection2;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The characteristics a connection switches on after discovery: all notifiable ones the services
 * offer, or the subset a worker picks for its protocol.
 */
public class GattProfile {

	private LinkedList characteristics = new LinkedList();
	private LinkedList discoveredCharacteristics = new LinkedList();

	public void setCharacteristics(Queue characteristics) {
		// A copy is taken so that later changes to the caller's queue leave the profile alone, and
		// null becomes an empty list rather than a null field.
		this.characteristics = characteristics != null ? new LinkedList(characteristics) : new LinkedList();
	}

	/** A list and a queue at once, as the workers take it. */
	public LinkedList getCharacteristics() {
		// This is the stored list itself, so polling it as a queue empties the profile.
		return characteristics;
	}

	public void setDiscoveredCharacteristics(Queue discoveredCharacteristics) {
		this.discoveredCharacteristics = discoveredCharacteristics != null ? new LinkedList(discoveredCharacteristics) : new LinkedList();
	}

	/** All notifiable characteristics found at discovery, whatever subset the worker picks. */
	public LinkedList getDiscoveredCharacteristics() {
		return discoveredCharacteristics;
	}

	public String getServiceDescription() {
		// Counts only the chosen characteristics; for example, 3 chosen out of 7 discovered gives
		// "characteristics=3".
		return "characteristics=" + characteristics.size();
	}
}
