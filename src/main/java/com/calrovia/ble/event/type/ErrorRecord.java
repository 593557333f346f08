/*
 * Plain holder for one error report entry, with its time kept as a long and its count in
 * errorCount. Only the count and the start time can be set; the other fields keep their defaults,
 * zero or null, and appear only in toString.
 */
package com.calrovia.ble.event.type;

public class ErrorRecord {
    private long    userId;
    private long    startTime;
    private int     errorSources;
    private String  errorType;
    private String  errorCause;
    private int     errorCount;

    private String  remark;

    public ErrorRecord() {
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public String toString() {
        return "ErrorRecord [userId=" + userId + ", startTime=" + startTime + ", errorSources=" + errorSources + ", errorType=" + errorType + ", errorCount="
                + errorCount + ", errorCause=" + errorCause + ", remark=" + remark + "]";
    }

}
