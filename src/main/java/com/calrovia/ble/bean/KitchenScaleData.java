package com.calrovia.ble.bean;

import java.util.List;

/**
 *Save data for KitchenScale SDK.
 */
public class KitchenScaleData {

    /**
     * device ID.
     */
    private String deviceId;

    /**
     * measuring data.
     */
    private double weight;

    /**
     * Carrier electricity, devices with batteries have this parameter milli-Volt.
     */
    private int battery;

    /**
     * Counting 
     */
    private int countDownSeconds;

    /**
     * Weight interval
     */
    private int sectionWeight;

    /**
     * unit, one of [g,lb,floz,ml]
     */
    private String unit;

    /**
     * sn  if scale with SNs and if Multi-member
     */
    private String deviceSn;

    /**
     *  measuring data status
     */
    private List measureStatus;

    /**
     * Compares all eight fields, the same ones hashCode uses. The setters can change any of them,
     * so an instance altered after being put in a hash-based collection can no longer be found
     * there.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        KitchenScaleData other = (KitchenScaleData) obj;
        if (battery != other.battery) {
            return false;
        }
        if (countDownSeconds != other.countDownSeconds) {
            return false;
        }
        // For each String field, two nulls count as equal, and null never equals a non-null value.
        if (deviceId == null) {
            if (other.deviceId != null) {
                return false;
            }
        } else if (!deviceId.equals(other.deviceId)) {
            return false;
        }
        if (deviceSn == null) {
            if (other.deviceSn != null) {
                return false;
            }
        } else if (!deviceSn.equals(other.deviceSn)) {
            return false;
        }
        // Uses List.equals, which compares element by element in order. The same statuses in
        // another order are not equal.
        if (measureStatus == null) {
            if (other.measureStatus != null) {
                return false;
            }
        } else if (!measureStatus.equals(other.measureStatus)) {
            return false;
        }
        if (sectionWeight != other.sectionWeight) {
            return false;
        }
        if (unit == null) {
            if (other.unit != null) {
                return false;
            }
        } else if (!unit.equals(other.unit)) {
            return false;
        }
        // Compares the bit patterns rather than using ==. So NaN equals NaN, while 0.0 and -0.0
        // differ, matching the bits hashed in hashCode.
        if (Double.doubleToLongBits(weight) != Double.doubleToLongBits(other.weight)) {
            return false;
        }
        return true;
    }

    /**
     * 
     * get battery status, [-1,0-5] where -1 is not enable, multi-gear dynamic detection[0,5]
     * 
     */
    public int getBattery() {
        // No range is checked here; the value is returned exactly as set.
        return battery;
    }

    /**
     * get CountDownSeconds
     *
     * @return
     */
    public int getCountDownSeconds() {
        return countDownSeconds;
    }

    /**
     * get deviceId
     * 
     * @return
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * get deviceSn
     *
     * @return
     */
    public String getDeviceSn() {
        return deviceSn;
    }

    /**
     * get scale status
     * if weightData is in UnStableWeight status,weightStatus = 2
     * if weightData is in normal status, moving = false, weightStatus = 0, complete = false;
     * if reached limit weight, weightStatus = 1, complete = true;
     * otherwise moving state,  moving = true, weightStatus = 0, complete = false
     *
     * @return
     */
    public List getMeasureStatus() {
        // Returns the stored list itself, so changes by the caller alter this object's equals and
        // hashCode.
        return measureStatus;
    }

    /**
     * get SectionWeight.
     */
    public int getSectionWeight() {
        return sectionWeight;
    }

    /**
     * get unit
     *
     * @return
     */
    public String getUnit() {
        return unit;
    }

    /**
     * get weight.
     *
     * @return
     */
    public double getWeight() {
        return weight;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + battery;
        result = prime * result + countDownSeconds;
        // Null fields add 0, matching equals treating two nulls as equal.
        result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
        result = prime * result + ((deviceSn == null) ? 0 : deviceSn.hashCode());
        result = prime * result + ((measureStatus == null) ? 0 : measureStatus.hashCode());
        result = prime * result + sectionWeight;
        result = prime * result + ((unit == null) ? 0 : unit.hashCode());
        long temp;
        // Weight is hashed from the same bit pattern equals compares, so equal objects always get
        // equal hashes.
        temp = Double.doubleToLongBits(weight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * set battery
     *
     * @param battery
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * set CountDownSeconds
     *
     * @param countDownSeconds
     */
    public void setCountDownSeconds(int countDownSeconds) {
        this.countDownSeconds = countDownSeconds;
    }

    /**
     * set deviceId
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @param deviceSn the deviceSn to set
     */
    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    /**
     * Stores the reference as given. Null is allowed and is handled by equals and hashCode.
     */
    public void setMeasureStatus(List measureStatus) {
        this.measureStatus = measureStatus;
    }

    /**
     * set SectionWeight
     */
    public void setSectionWeight(int sectionWeight) {
        this.sectionWeight = sectionWeight;
    }

    /**
     * set unit
     *
     * @param unit
     */
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * set weight
     *
     * @param weight
     */
    public void setWeight(double weight) {
        this.weight = weight;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return "KitchenScaleData [deviceId=" + deviceId + ", deviceSn=" + deviceSn + ", weight=" + weight + ", battery=" + battery + ", unit=" + unit + ", countDownSeconds=" + countDownSeconds + ", sectionWeight=" + sectionWeight + ", measureStaus=" + measureStatus + "]";
    }

}
