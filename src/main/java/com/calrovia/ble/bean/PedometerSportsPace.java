/*
 * Holds one upload of pace samples from a sports session, with device and broadcast identifiers,
 * the sampling time in utc, the sampling interval, unread and currently uploading counts, a data
 * type and the sports mode, which defaults to RUNNING. Paces are appended one at a time with
 * addPace, or the whole list is replaced with setPaces. Unlike the sleep record, utc stands alone
 * with no Date kept in step. equals and hashCode are not overridden, so two instances are equal
 * only when they are the same object.
 */
package com.calrovia.ble.bean;

import com.calrovia.ble.bean.constant.PedometerSportsType;

import java.util.ArrayList;
import java.util.List;

public class PedometerSportsPace {
    /**
     * Upload device code of this sports pace data
     */
    private String deviceId;

    /**
     * Broadcast ID for upstream
     */
    private String broadcastId;

    /**
     * Data sampling UTC time
     */
    private long utc;

    /**
     * skd resolves the number of unread sports pace before the last upload
     */
    private int remainCount;

    /**
     * Time gap
     */
    private int deltaUtc;

    /**
     * current uploading count
     */
    private int currentUploadingCount;

    /**
     * paces
     */
    private List paces;


    /**
     * Data type
     */
    protected int dataType;


    /**
     * Motion Mode
     */
    private PedometerSportsType sportsMode = PedometerSportsType.RUNNING;


    public PedometerSportsPace() {
        paces = new ArrayList();
    }

    /**
     * The int is boxed to Integer on insertion; after setPaces(null) this call throws
     * NullPointerException.
     */
    public void addPace(int pace) {
        paces.add(pace);
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public int getCurrentUploadingCount() {
        return currentUploadingCount;
    }

    public int getDataType() {
        return dataType;
    }

    public int getDeltaUtc() {
        return deltaUtc;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public List getPaces() {
        return paces;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public PedometerSportsType getSportsMode() {
        return sportsMode;
    }

    public long getUtc() {
        return utc;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setCurrentUploadingCount(int currentUploadingCount) {
        this.currentUploadingCount = currentUploadingCount;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setDeltaUtc(int deltaUtc) {
        this.deltaUtc = deltaUtc;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Keeps the given list itself, not a copy, so later addPace calls append to the caller's list
     * and getPaces returns that same list.
     */
    public void setPaces(List paces) {
        this.paces = paces;
    }


    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public void setSportsMode(PedometerSportsType sportsMode) {
        this.sportsMode = sportsMode;
    }

    public void setUtc(long utc) {
        this.utc = utc;
    }

    @Override
    public String toString() {
        // paces prints through the list's own toString, for example "[5, 6]".
        return "PedometerSportsPace [deviceId=" + deviceId
                + ", broadcastId=" + broadcastId + ", utc=" + utc
                + ", deltaUtc=" + deltaUtc + ", remainCount=" + remainCount
                + ", currentUploadingCount=" + currentUploadingCount
                + ", paces=" + paces + ", dataType=" + dataType
                + ", sportsMode=" + sportsMode + "]";
    }
}
