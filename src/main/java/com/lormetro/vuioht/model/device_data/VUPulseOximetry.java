/*
 * Holds one oximeter result: the two measured values, the artery check value and three alarm
 * flags. The flags are plain booleans, so an alarm the device does not send reads as false. Every
 * int starts at 0 until a parser sets it.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * A pulse oximetry reading: SpO2 in percent, pulse in beats per minute, the device's artery check
 * value and its alarm flags.
 */
public class VUPulseOximetry extends AbsDeviceData {

    private int spO2;
    private int pulse;
    /**
     * Kept as the raw device value; this class gives it no unit or scale.
     */
    private int arteryCheck;
    private boolean spo2Low;
    private boolean heartRateHigh;
    private boolean heartRateLow;

    public int getSpO2() {
        return spO2;
    }

    public void setSpO2(int spO2) {
        this.spO2 = spO2;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getArteryCheck() {
        return arteryCheck;
    }

    public void setArteryCheck(int arteryCheck) {
        this.arteryCheck = arteryCheck;
    }

    public boolean isSpo2Low() {
        return spo2Low;
    }

    public void setSpo2Low(boolean spo2Low) {
        this.spo2Low = spo2Low;
    }

    public boolean isHeartRateHigh() {
        return heartRateHigh;
    }

    public void setHeartRateHigh(boolean heartRateHigh) {
        this.heartRateHigh = heartRateHigh;
    }

    public boolean isHeartRateLow() {
        return heartRateLow;
    }

    public void setHeartRateLow(boolean heartRateLow) {
        this.heartRateLow = heartRateLow;
    }
}
