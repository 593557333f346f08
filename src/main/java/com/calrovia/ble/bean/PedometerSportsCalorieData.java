/*
 * Extends the running calorie record with a sports mode that defaults to RUNNING, a data type
 * meant to hold MANUAL or AUTO, and a reserved value, each kept through plain accessors.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

/**
 *  运动模式卡路里类
 *  Sports Calorie Class of Pedometer
 */
public class PedometerSportsCalorieData extends PedometerRunningCalorieData{
    /**
     * 手动数据数据
     * Manual type of data
     */
    public static final int MANUAL = 0;

    /**
     * 自动数据
     * Auto type of data
     */
    public static final int AUTO = 1;


    /**
     * 数据类型
     */
    protected int dataType;


    /**
     * 运动模式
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
     * Any int is stored; nothing checks it against MANUAL or AUTO.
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
        // The fields before dataType are inherited from PedometerRunningCalorieData and are listed
        // ahead of the three fields this class adds.
        return "PedometerSportsCalorieData [deviceId=" + deviceId
                + ", broadcastId=" + broadcastId + ", utc=" + utc
                + ", deltaUtc=" + deltaUtc + ", remainCount=" + remainCount
                + ", currentUploadingCount=" + currentUploadingCount
                + ", calories=" + calories + ", measureTime="
                + measureTime + ", dataType=" + dataType
                + ", sportsMode=" + sportsMode
                +", reserved=" + reserved + "]";
    }
}
