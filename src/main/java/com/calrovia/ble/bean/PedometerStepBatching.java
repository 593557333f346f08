/*
 * Holds one deprecated batch of step counts with the sending period, sampling interval, battery
 * voltage and unread count. The sampling time is kept both as utc seconds and as a Date, and
 * setUtc and setDate each update both. Equality and hashing use only sendingPeriod and utc.
 */
package com.calrovia.ble.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Deprecated
public class PedometerStepBatching {
    /**
     * 数据发送周期
     */
    private int sendingPeriod;

    /**
     * 数据上传间隔
     */
    private int deltaUtc;
    /**
     * 最近一次采样UTC时间
     */
    private long utc;

    /**
     * 电压
     */
    private float batteryVoltage;
    private Date date;
    /**
     *  skd解析上面数据时，尚未读取的剩余条数
     */
    private int remainCount;

    /**
     *  步数状态列表
     */
    private List steps;

    /**
     * A new batch starts with sending period 2, interval 20 and utc 0, so two fresh instances are
     * equal even when different steps are added, until their time or period differs.
     */
    public PedometerStepBatching() {
        sendingPeriod = 2;
        deltaUtc = 20;
        steps = new ArrayList();
        date = new Date();
    }

    public void addSteps(int steps) {
        this.steps.add(steps);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Steps, deltaUtc, batteryVoltage and remainCount are ignored here, matching hashCode.
        PedometerStepBatching other = (PedometerStepBatching) obj;
        if (this.sendingPeriod != other.sendingPeriod)
            return false;
        if (this.utc != other.utc)
            return false;
        return true;
    }

    public float getBatteryVoltage() {
        return batteryVoltage;
    }

    public Date getDate() {
        return date;
    }

    public int getDeltaUtc() {
        return deltaUtc;
    }

    public int getLength() {
        return steps.size();
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getSendingPeriod() {
        return sendingPeriod;
    }

    public List getSteps() {
        return steps;
    }

    public long getUtc() {
        return utc;
    }

    @Override
    public int hashCode() {
        int result = 31 + this.sendingPeriod;
        result = 31 * result + (int) (this.utc ^ this.utc >>> 32);
        return result;
    }

    public void setBatteryVoltage(float batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public void setDate(Date date) {
        if (date == null)
            return;
        this.date = date;
        // Integer division drops milliseconds: 2500 ms gives utc 2. A null date returns early and
        // leaves both values unchanged.
        this.utc = (date.getTime() / 1000L);
    }

    public void setDeltaUtc(int deltaUtc) {
        this.deltaUtc = deltaUtc;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public void setSendingPeriod(int sendingPeriod) {
        this.sendingPeriod = sendingPeriod;
    }

    public void setUtc(long utc) {
        this.utc = utc;
        // Changes the held Date in place, so a Date given earlier to setDate is modified too.
        this.date.setTime(utc * 1000L);
    }

    @Override
    public String toString() {
        // The output labels deltaUtc as timeGap and leaves out date.
        return "PedometerStepBatching [sendingPeriod=" + this.sendingPeriod
                + ", timeGap=" + this.deltaUtc + ", utc=" + this.utc
                + ", batteryVoltage=" + this.batteryVoltage + ", remainCount="
                + this.remainCount + ", steps=" + this.steps + "]";
    }
}
