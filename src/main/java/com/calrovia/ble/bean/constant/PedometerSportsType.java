/*
 * Sport kinds without codes; the VolleyballData constructor sets VOLLEYBALL.
 */
package com.calrovia.ble.bean.constant;

public enum PedometerSportsType {
	RUNNING,
	RUNNABLE_NEW,
	BODY_BUILDING,
	CYCLING,
	FOOTBALL,
	BASKETBALL,
	BADMINTON,
	PING_PONG,
	YOGA,
	VOLLEYBALL;
}
