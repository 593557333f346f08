/*
 * Holds the identifying strings a device reports, plus the shared date and index. All four strings
 * start as null and stay null for any value that is not read.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * The Device Information service values a processor reads, keyed by the device's MAC address.
 */
public class VUDeviceInfo extends AbsDeviceData {

    /**
     * DeviceInfo exposes this same field as its id, so setting either one changes both.
     */
    private String macAddress;
    private String manufacturer;
    private String model;
    private String serial;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
