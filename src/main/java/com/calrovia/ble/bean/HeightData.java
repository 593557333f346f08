/*
 * Extends BaseMeasureData with a height reading, the unit it is in and a battery value; the fields
 * are plain storage with unchecked setters.
 */
package com.calrovia.ble.bean;

/**
 * A height-ruler record: height in the unit given ("m" or "inch").
 */
public class HeightData extends BaseMeasureData {
	private double height;
	/**
	 * Any string is stored, and changing it never rescales height.
	 */
	private String unit;
	private int battery;

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}
}
