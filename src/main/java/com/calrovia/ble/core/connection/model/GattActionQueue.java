/*
 * Keeps a device's connect attempts in insertion order: add appends, get reads by position, and
 * peek returns the last one added.
 */
package com.calrovia.ble.core.connection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent connect attempts of a device, oldest first; peek gives the newest.
 */
public class GattActionQueue {

	private final List<GattAction> actions = new ArrayList<GattAction>();

	public int size() {
		return actions.size();
	}

	public void add(GattAction action) {
		// Appends to the end, which is why peek returns the newest attempt.
		actions.add(action);
	}

	public GattAction get(int index) {
		// An index outside 0..size()-1 throws IndexOutOfBoundsException from the ArrayList.
		return actions.get(index);
	}

	public GattAction peek() {
		// Returns null on an empty queue instead of throwing, so callers must check for null.
		return actions.isEmpty() ? null : actions.get(actions.size() - 1);
	}
}
