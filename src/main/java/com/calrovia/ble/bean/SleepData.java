/*
 * Mutable record of one sleep session, with a getter and setter per field, plus
 * getSleepStatusArray, which hands out the slot string one character per slot. No field is checked
 * against another, so the order of start and end and the minute totals rest on whoever fills the
 * record.
 */
package com.calrovia.ble.bean;

/**
 * One night of sleep: start and end (ms), the intensity of each 5-minute slot, deep, light and awake minutes, wake-ups and quality level (0 good .. 2 poor).
 */
public class SleepData {
	private long startTime;
	private long endTime;
	/**
	 * May be null, which getSleepStatusArray treats as having no slots.
	 */
	private String sleepStatus;
	private int deepSleep;
	private int somnolence;
	private int wakeUp;
	private int timeWakeUp;
	private int avgLevel;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getSleepStatus() {
		return sleepStatus;
	}

	public void setSleepStatus(String sleepStatus) {
		this.sleepStatus = sleepStatus;
	}

	public int getDeepSleep() {
		return deepSleep;
	}

	public void setDeepSleep(int deepSleep) {
		this.deepSleep = deepSleep;
	}

	public int getSomnolence() {
		return somnolence;
	}

	public void setSomnolence(int somnolence) {
		this.somnolence = somnolence;
	}

	public int getWakeUp() {
		return wakeUp;
	}

	public void setWakeUp(int wakeUp) {
		this.wakeUp = wakeUp;
	}

	public int getTimeWakeUp() {
		return timeWakeUp;
	}

	public void setTimeWakeUp(int timeWakeUp) {
		this.timeWakeUp = timeWakeUp;
	}

	public int getAvgLevel() {
		return avgLevel;
	}

	public void setAvgLevel(int avgLevel) {
		this.avgLevel = avgLevel;
	}

	public char[] getSleepStatusArray() {
		// Returns a new array on each call and never null: a null status gives length 0, and a
		// status of 96 characters gives 96 slots, which is 8 hours.
		return sleepStatus == null ? new char[0] : sleepStatus.toCharArray();
	}
}
