/*
 * STAND-IN for outside code that no registry serves: a thermometer reading of the Simplive BLE
 * module advertisement parser (see BleModuleParser for the layout it comes from).
 */
package com.simplive.libblemoduleparser.devices;

/**
 * Holds one reading exactly as passed to the constructor, unchecked and unconverted.
 */
public class Thermometer {

    private final long temperature;
    private final int type;
    private final int status;
    private final int unit;

    public Thermometer(long temperature, int type, int status, int unit) {
        this.temperature = temperature;
        this.type = type;
        this.status = status;
        this.unit = unit;
    }

    /** Hundredths of a degree. */
    public long getTemperature() {
        return temperature;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    /** 0 Celsius, 1 Fahrenheit. */
    public int getUnit() {
        return unit;
    }
}
