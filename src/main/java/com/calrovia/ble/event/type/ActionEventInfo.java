/*
 * Captures one BLE SDK event at the moment it is created and renders it as a tab-separated line
 * for the action log. The constructor stamps the current time, sets count to 1 and, depending on
 * the event type, files its remark and source arguments into the remark, dataType or sourceData
 * field. toLogLine later prints those fields in fixed columns and puts "  /" in place of any empty
 * one. eventCount is set afterwards by the event handler so that repeated service starts can be
 * split apart with blank lines.
 */
package com.calrovia.ble.event.type;

import java.util.Date;

public class ActionEventInfo {
    private String      status;
    private String      sourceData;
    private int         count;
    private String      startTime;
    private LogLevel    eventType;
    private int         eventCount;
    private boolean     success;
    private String      remark;
    private String      dataType;

    public ActionEventInfo(LogLevel eventType, boolean isSuccess, String sourceData, String remark) {
        super();
        this.eventType = eventType;
        long time = System.currentTimeMillis();
        this.startTime = com.calrovia.ble.sleep.DateUtil.hourDateFormat.format(new Date(time));
        this.count = 1;
        this.success = isSuccess;
        // Status prints as S on success and F on failure; connection-state and parse events
        // overwrite it with a slash below.
        this.status = (isSuccess ? "  S" : "  F");
        // For these types the remark argument is stored as the data type, not as the remark.
        if (LogLevel.Connect_State_Change == eventType || LogLevel.Data_Parse == eventType) {
            this.status = "  /";
            this.dataType = remark;
            this.sourceData = sourceData;
            return;
        }
        // Enable_Character keeps only the source argument and stores it as the remark, so
        // sourceData stays null and that column prints a slash.
        if (LogLevel.Enable_Character == eventType) {
            this.remark = sourceData;
            return;
        }
        if (LogLevel.Gatt_Message == eventType) {
            this.remark = remark;
            this.sourceData = sourceData;
            return;
        }
        if (LogLevel.Call_State_Changed == eventType||LogLevel.Message_Remind==eventType || LogLevel.Data_Parse == eventType || LogLevel.Write_Push_Msg == eventType) {
            this.sourceData = sourceData;
            this.remark = remark;
            return;
        }
        // In the remaining cases a source shorter than two characters is dropped, e.g.
        // Receive_Data with source "A" keeps sourceData null and prints "  /"; Receive_Data files
        // its remark as remark, while every other type files it as dataType.
        if (LogLevel.Receive_Data == eventType) {
            this.remark = remark;
            if (sourceData == null || sourceData.length() < 2) return;
            this.sourceData = sourceData;
        } else {
            this.dataType = remark;
            if (sourceData == null || sourceData.length() < 2) return;
            this.sourceData = sourceData;
        }
    }

    public LogLevel getEventType() {
        return eventType;
    }

    /**
     * 根据设置，获取一行动作列表
     */
    public String toLogLine(boolean afterStopService) {
        StringBuffer result = new StringBuffer();
        // A blank line goes before an abnormal disconnect unless the service is already stopped,
        // before every app message, and before the second and later service starts.
        if (getEventType() == LogLevel.Abnormal_Disconnect && !afterStopService) {
            result.append("\r\n");
        }
        if (getEventType() == LogLevel.App_Message) {
            result.append("\r\n");
        }
        if (LogLevel.Start_Service == getEventType() && eventCount > 1) {
            result.append("\r\n");
        }
        result.append("[" + getStartTime() + "]");
        result.append("\t\t");
        // Underscores in the enum name become spaces, e.g. Connect_Device prints as "Connect
        // Device".
        result.append(getEventType().toString().replace("_", " "));
        if (getEventType().getValue() >= 0xf000) {
            result.append("\t");
        } else {
            result.append("\t\t");
        }
        result.append(getStatus());
        result.append("\t\t");
        if (getDataType() != null && getDataType().length() > 0) {
            result.append("  " + getDataType());
        } else {
            result.append("  /");
        }
        result.append("\t\t");
        if (getRemark() != null && getRemark().length() > 0) {
            result.append(" " + getRemark());
        } else {
            // Without a remark, scan, connect, cancel and close events print their occurrence
            // count, which this class always sets to 1.
            if (getEventType() == LogLevel.Start_Scan || getEventType() == LogLevel.Connect_Device || getEventType() == LogLevel.Cancel_Connection
                    || getEventType() == LogLevel.Close_Gatt) {
                result.append("  " + getCount());
            } else {
                result.append("  /");
            }
        }
        result.append("\t\t");
        if (getSourceData() != null && getSourceData().length() > 0) {
            // Outgoing writes get a >> prefix on their raw data.
            if (getEventType() == LogLevel.Write_Response || getEventType() == LogLevel.Write_Call_Msg || getEventType() == LogLevel.Write_Push_Msg) {
                result.append(">>" + getSourceData());
            } else {
                result.append(getSourceData());
            }
        } else {
            result.append("  /");
        }
        // trailing line break after these events
        if (getEventType() == LogLevel.Abnormal_Disconnect || getEventType() == LogLevel.App_Message || getEventType() == LogLevel.Close_Gatt) {
            // The trailing break for an abnormal disconnect follows the same afterStopService rule
            // as the leading one, so a disconnect after a stop is logged as a plain line.
            if (getEventType() == LogLevel.Abnormal_Disconnect) {
                if (!afterStopService) result.append("\r\n");
            } else {
                result.append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Called by the event handler with the running number of service starts; only Start_Service
     * lines read it.
     */
    public void setEventCount(int count) {
        this.eventCount = count;
    }

    public void setEventType(LogLevel type) {
        this.eventType = type;
    }

    /** 开始时间 */
    public String getStartTime() {
        return startTime;
    }

    /** 发生次数 */
    public int getCount() {
        return count;
    }

    /** 状态 */
    public String getStatus() {
        return status;
    }

    /** 备注 */
    public String getRemark() {
        return remark;
    }

    /** 原始数据 */
    public String getSourceData() {
        return sourceData;
    }

    /** 结果（数据） */
    public String getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "ActionEventInfo [eventType=" + eventType + ", startTime=" + startTime + ", count=" + count + ", status=" + status + ", remark=" + remark
                + ", sourceData=" + sourceData + ", dataType=" + dataType + ", isSuccess=" + success + ", eventCount=" + eventCount + "]";
    }

}
