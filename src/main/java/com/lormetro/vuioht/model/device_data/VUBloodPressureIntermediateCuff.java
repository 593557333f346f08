/*
 * Carries one cuff pressure sample taken while a measurement runs, separate from the final
 * VUBloodPressure result, with the shared date and index.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * The cuff pressure in mmHg while a blood pressure measurement runs.
 */
public class VUBloodPressureIntermediateCuff extends AbsDeviceData {

    private int intermediateCuff;

    public int getIntermediateCuff() {
        return intermediateCuff;
    }

    public void setIntermediateCuff(int intermediateCuff) {
        this.intermediateCuff = intermediateCuff;
    }
}
