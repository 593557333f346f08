package com.calrovia.ble.connection2;

import java.util.LinkedList;
import java.util.Queue;

/**
 * The characteristics a connection switches on after discovery: all notifiable ones the services
 * offer, or the subset a worker picks for its protocol.
 */
public class GattProfile {

	private LinkedList characteristics = new LinkedList();
	private LinkedList workingSteps = new LinkedList();

	public void setCharacteristics(Queue characteristics) {
		this.characteristics = characteristics != null ? new LinkedList(characteristics) : new LinkedList();
	}

	/** A list and a queue at once, as the workers take it. */
	public LinkedList getCharacteristics() {
		return characteristics;
	}

	public void setWorkingSteps(Queue workingSteps) {
		this.workingSteps = workingSteps != null ? new LinkedList(workingSteps) : new LinkedList();
	}

	/** All notifiable characteristics found at discovery, whatever subset the worker picks. */
	public LinkedList getWorkingSteps() {
		return workingSteps;
	}

	public String getServiceDescription() {
		return "characteristics=" + characteristics.size();
	}
}
