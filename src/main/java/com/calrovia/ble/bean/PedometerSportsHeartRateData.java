/*
 * Extends the heart rate record with a sports mode that defaults to RUNNING, a data type meant to
 * hold MANUAL or AUTO, and a reserved value, each kept through plain accessors.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

/**
 *  运动模式心率类
 *  sports Heart Rate  Class of Pedometer
 */
public class PedometerSportsHeartRateData extends PedometerHeartRateData{

    /**
     * 手动数据数据
     * Manual data
     */
    public static final int MANUAL = 0;

    /**
     * 自动数据
     * Auto data
     */
    public static final int AUTO = 1;

    /**
     * 数据类型
     * Data type
     */
    protected int dataType;

    /**
     * sports mode
     */
    private PedometerSportsType sportsMode = PedometerSportsType.RUNNING;


    public int getDataType() {
        return dataType;
    }

    /**
     * 保留
     */
    protected int reserved;

    public int getReserved() {
        return reserved;
    }

    public PedometerSportsType getSportsMode() {
        return sportsMode;
    }

    /**
     * Any int is stored; nothing limits it to MANUAL or AUTO.
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setSportsMode(PedometerSportsType sportsMode) {
        this.sportsMode = sportsMode;
    }


    @Override
    public String toString() {
        // The fields before dataType come from PedometerHeartRateData, and heartRates is
        // concatenated as it stands.
        return "PedometerSportsHeartRateData [deviceId=" + deviceId
                + ", broadcastId=" + broadcastId + ", sendingPeriod="
                + sendingPeriod + ", utc=" + utc + ", remainCount=" + remainCount
                + ", deltaUtc=" + deltaUtc
                +", heartRates=" + heartRates + ", measureTime="
                + measureTime + ", dataType=" + dataType
                + ", sportsMode=" + sportsMode
                +", reserved=" + reserved + "]"; 
    }
}
