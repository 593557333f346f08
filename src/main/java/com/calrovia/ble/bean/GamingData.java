/*
 * Holds the summary of one body-building training session read from a broadcasting device. It
 * extends PedometerSportsStatus, and its constructor fixes the inherited sports mode. Callers fill
 * totals such as time, calories and heart rates through setters, and append per-state samples one
 * by one with add. The fields marked deprecated can still be set but have no getters, so toString
 * is the only place their values show up.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

/**
 *创建该类用于减脂训练
 */
public class GamingData extends PedometerSportsStatus {

    public static final int DATA_TYPE_AUTO = 1;

    public static final int DATA_TYPE_MANUAL = 0;

    private String deviceId;

    /**
     * 用于在广播时识别不同的广播帧的标志
     */
    private String broadcastId;

    /**
     * 存放运动中的每个状态数据
     */
    private List stateList = new ArrayList();

    /**
     * 运动总时长 单位：秒
     */
    private int sportTime;

    /**
     * 总消耗的卡路里 单位：卡路里
     */
    private float totalCalories;

    /**
     * 最高心率数据 单位BPM
     */
    private int maxHeartRate;

    /**
     * 平均心率数据 单位BPM
     */
    private int avgHeartRate;

    //以下字段已经废弃

    /**
     * 训练中最大速度 单位 km/h
     * @deprecated
     */
    @Deprecated
    private float maxSpeed;

    /**
     * 训练中平均速度 单位 km/h
     * @deprecated
     */
    @Deprecated
    private float avgSpeed;

    /**
     * 训练中跑步距离 单位：米
     * @deprecated
     */
    @Deprecated
    private int distance;

    /**
     * 跑步姿态的最大值，0-50 数值越大，代表震动幅度允许在合理范围
     * @deprecated
     */
    @Deprecated
    private int maxPitch;

    /**
     * 跑步姿态的平均值 0-50 数值越大，代表震动幅度允许在合理范围
     * @deprecated
     */
    @Deprecated
    private int avgPitch;

    /**
     * 总步数  累加值
     * @deprecated
     */
    @Deprecated
    private int totalSteps;


    /**
     * The inherited sportsMode is preset here, so every new instance reports body-building mode
     * unless a caller changes it afterwards.
     */
    public GamingData() {
        this.sportsMode = PedometerSportsType.BODY_BUILDING;
    }

    /**
     * add walking state instance which built from broadcast device
     *
     * @param broadStates
     */
    public void add(SportsWalkingState broadStates) {
        // setStateList may have stored null, so the list is re-created here and the first add
        // after a null set still succeeds.
        if (stateList == null) {
            stateList = new ArrayList();
        }
        // The raw List accepts anything, including null and duplicates. Order of insertion is
        // kept, so states stay in the order the device broadcast them.
        stateList.add(broadStates);
    }
    
    /**
     * get avgHeartRate
     * @return
     */
    public int getAvgHeartRate() {
    	return this.avgHeartRate;
    }
    
    /**
     * get broadcastId
     * 
     * @return
     */
    public String getBroadcastId() {
        return broadcastId;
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
     * get maxHeartRate
     * @return
     */
    public int getMaxHeartRate() {
        return this.maxHeartRate;
    }

    /**
     * get sportTime
     *
     * @return
     */
    public int getSportTime() {
        return sportTime;
    }

    /**
     * get stateList
     *
     * @return
     */
    public List getStateList() {
        // This is the object's own list, not a copy, so changes a caller makes to it change this
        // session's states.
        return stateList;
    }

    /**
     * get totalCalories
     *
     * @return
     */
    public float getTotalCalories() {
        return totalCalories;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public void setAvgPitch(int avgPitch) {
        this.avgPitch = avgPitch;
    }

    public void setAvgSpeed(float avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    /**
     * set broadcastId
     * 
     * @param broadcastId
     */
    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    /**
     * set deviceId
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public void setMaxPitch(int maxPitch) {
        this.maxPitch = maxPitch;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setSportTime(int sportTime) {
        this.sportTime = sportTime;
    }

    /**
     * set stateList
     *
     * @param stateList
     */
    public void setStateList(List stateList) {
        // The given reference is kept as is, so later add calls append to the caller's list.
        // Passing null is allowed, since add replaces it with a new empty list.
        this.stateList = stateList;
    }

    /**
     * set totalCalories
     *
     * @param totalCalories
     */
    public void setTotalCalories(float totalCalories) {
        this.totalCalories = totalCalories;
    }

    /**
     * totalSteps has no getter. Its value is only visible through toString.
     */
    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }

    @Override
    public String toString() {
        // Every field, deprecated ones included, is printed. The state list prints through each
        // element's own toString.
        return "GamingData [deviceId=" + deviceId + ", broadcastId=" + broadcastId
                + ", stateList=" + stateList
                + ", sportTime=" + sportTime + ", totalSteps=" + totalSteps + ", totalCalories="
                + totalCalories + ", maxHeartRate=" + maxHeartRate + ", avgHeartRate=" + avgHeartRate
                + ", maxSpeed=" + maxSpeed + ", avgSpeed=" + avgSpeed + ", distance=" + distance
                + ", maxPitch=" + maxPitch + ", avgPitch=" + avgPitch + "]";
    }

}
