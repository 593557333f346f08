/*
 * Holds one blood pressure result: the three main values, the user id, six three-state rhythm
 * flags and two plain boolean flags. The rhythm flags use VUBloodPressureExt, so a parser can tell
 * a flag the device reported as false from one it never sent. The two booleans have no third
 * state.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * A blood pressure reading in mmHg. The extended flags start as NONE, so a reading without a
 * status field reports them as not given.
 */
public class VUBloodPressure extends AbsDeviceData {

    /**
     * The main values are plain ints starting at 0, so 0 means not set, not a measured value.
     */
    private int systolic;
    private int diastolic;
    private int pulse;
    /**
     * Defaults to 0, so a reading without a user id cannot be told apart from user 0.
     */
    private int userId;
    private VUBloodPressureExt ARR = VUBloodPressureExt.NONE;
    private VUBloodPressureExt IHB = VUBloodPressureExt.NONE;
    private VUBloodPressureExt PC = VUBloodPressureExt.NONE;
    private VUBloodPressureExt AFib = VUBloodPressureExt.NONE;
    private VUBloodPressureExt tachycardia = VUBloodPressureExt.NONE;
    private VUBloodPressureExt bradycardia = VUBloodPressureExt.NONE;
    /**
     * Plain booleans default to false, so a body movement or cuff fit result the device never sent
     * reads as false, not as unknown.
     */
    private boolean bodyMovement;
    private boolean cuffFit;

    public int getSystolic() {
        return systolic;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public VUBloodPressureExt getARR() {
        return ARR;
    }

    public void setARR(VUBloodPressureExt ARR) {
        this.ARR = ARR;
    }

    public VUBloodPressureExt getIHB() {
        return IHB;
    }

    public void setIHB(VUBloodPressureExt IHB) {
        this.IHB = IHB;
    }

    public VUBloodPressureExt getPC() {
        return PC;
    }

    public void setPC(VUBloodPressureExt PC) {
        this.PC = PC;
    }

    public VUBloodPressureExt getAFib() {
        return AFib;
    }

    public void setAFib(VUBloodPressureExt AFib) {
        this.AFib = AFib;
    }

    public VUBloodPressureExt getTachycardia() {
        return tachycardia;
    }

    public void setTachycardia(VUBloodPressureExt tachycardia) {
        this.tachycardia = tachycardia;
    }

    public VUBloodPressureExt getBradycardia() {
        return bradycardia;
    }

    public void setBradycardia(VUBloodPressureExt bradycardia) {
        this.bradycardia = bradycardia;
    }

    public boolean isBodyMovement() {
        return bodyMovement;
    }

    public void setBodyMovement(boolean bodyMovement) {
        this.bodyMovement = bodyMovement;
    }

    public boolean isCuffFit() {
        return cuffFit;
    }

    public void setCuffFit(boolean cuffFit) {
        this.cuffFit = cuffFit;
    }
}
