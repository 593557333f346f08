/*
 * Device details that reuse the MAC address field as the id, so getId and setId read and write the
 * same value.
 */
package com.lormetro.vuioht;

import com.lormetro.vuioht.model.device_data.VUDeviceInfo;

/**
 * What a connected device tells about itself, kept on its {@link VUBleDevice}; the id is the
 * device's MAC address.
 */
public class DeviceInfo extends VUDeviceInfo {

    public String getId() {
        return getMacAddress();
    }

    public void setId(String id) {
        setMacAddress(id);
    }
}
