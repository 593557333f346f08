/*
 * Holds one glucose value as a whole number, with the shared date and memory index.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * A blood glucose reading in mg/dL.
 */
public class VUGlucose extends AbsDeviceData {

    private int glucose;

    public int getGlucose() {
        return glucose;
    }

    public void setGlucose(int glucose) {
        this.glucose = glucose;
    }
}
