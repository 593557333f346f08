/*
 * Holds one heartbeat value with its time offset; both are fixed by the constructor, since the
 * class has no setters.
 */
package com.calrovia.ble.bean;

/**
 * One heartbeat entry: its time offset and value.
 */
public class HeartbeatData {
	private int time;
	private int heartbeat;

	public int getTime() {
		return time;
	}

	public int getHeartbeat() {
		return heartbeat;
	}

	public HeartbeatData(int time, int heartbeat) {
		this.time = time;
		this.heartbeat = heartbeat;
	}
}
