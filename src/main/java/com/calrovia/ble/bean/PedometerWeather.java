/*
 * Holds one weather report for the pedometer in four int fields, each with a getter and setter.
 * Nothing is checked or converted: a field stays 0 until it is set and keeps whatever value the
 * caller passes.
 */
package com.calrovia.ble.bean;

/**
 * The weather shown on the pedometer: state code, temperatures (degrees) and air quality index.
 */
public class PedometerWeather {
	private int weatherState;
	private int lowTemperature;
	private int highTemperature;
	private int aqi;

	public int getWeatherState() {
		return weatherState;
	}

	public void setWeatherState(int weatherState) {
		this.weatherState = weatherState;
	}

	public int getLowTemperature() {
		return lowTemperature;
	}

	public void setLowTemperature(int lowTemperature) {
		this.lowTemperature = lowTemperature;
	}

	public int getHighTemperature() {
		return highTemperature;
	}

	public void setHighTemperature(int highTemperature) {
		this.highTemperature = highTemperature;
	}

	public int getAqi() {
		return aqi;
	}

	public void setAqi(int aqi) {
		this.aqi = aqi;
	}
}
