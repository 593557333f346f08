/*
 * Holds one temperature as an int scaled by 100, which keeps two decimals without floating point,
 * together with where it was measured.
 */
package com.lormetro.vuioht.model.device_data;

import com.lormetro.vuioht.VUTemperaturePart;

/**
 * A temperature in hundredths of a degree Celsius (3650 is 36.50 °C) and the part of the body or
 * the object it was taken on.
 */
public class VUTemperature extends AbsDeviceData {

    /**
     * Example: 3712 is 37.12 °C; divide by 100.0 for display.
     */
    private int degree_x100;
    /**
     * Null until set; no default body part is assigned.
     */
    private VUTemperaturePart temperaturePart;

    public int getDegree_x100() {
        return degree_x100;
    }

    public void setDegree_x100(int degree_x100) {
        this.degree_x100 = degree_x100;
    }

    public VUTemperaturePart getTemperaturePart() {
        return temperaturePart;
    }

    public void setTemperaturePart(VUTemperaturePart temperaturePart) {
        this.temperaturePart = temperaturePart;
    }
}
