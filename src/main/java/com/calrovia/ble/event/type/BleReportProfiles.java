/*
 * Holds the report logging settings: whether error, action and statistic logs are saved or
 * uploaded, plus the storage path, user name and app version. The sdkPermission flag drives
 * saving, because the constructor and setSdkPermission copy it into saveActionReport and
 * saveErrorReport. Statistic saving and all three upload flags stay false, since nothing here sets
 * them true. Only the action-save flag has a getter; the other save and upload flags are read only
 * by toString.
 */
package com.calrovia.ble.event.type;

public  class BleReportProfiles {
    /** 系统调用权限 */
    private boolean sdkPermission;
    /** 是否自动上传错误日志 */
    private boolean automaticUploadErrorReport = false;
    /** 是否自动上传操作日志 */
    private boolean automaticUploadActionReport = false;
    /** 是否自动上传状态日志 */
    private boolean automaticUploadStatisticReport = false;
    /** 是否保存错误日志 */
    private boolean saveErrorReport = false;
    /** 是否保存操作日志 */
    private boolean saveActionReport = false;
    /** 是否保存状态日志 */
    private boolean saveStatisticReport = false;
    /** 日志存储路径 */
    private String  filePath;
    /** 用户名称 */
    private String  userName;
    /** 程序版本号 */
    private String  appVersion;

    /**
     * A profile built with false saves nothing; one built with true saves action and error logs
     * but not statistics.
     */
    public BleReportProfiles(boolean permission) {
        this.sdkPermission = permission;
        saveActionReport = permission;
        saveErrorReport = permission;
        saveStatisticReport = false;
        automaticUploadErrorReport = false;
        automaticUploadStatisticReport = false;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Changing the permission re-derives both save flags and overwrites their earlier values;
     * statistic saving is left as it was.
     */
    public void setSdkPermission(boolean sdkPermission) {
        this.sdkPermission = sdkPermission;
        saveActionReport = sdkPermission;
        saveErrorReport = sdkPermission;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public boolean isSaveActionReport() {
        return saveActionReport;
    }

    public boolean isSdkPermission() {
        return sdkPermission;
    }

    @Override
    public String toString() {
        return "BleReportProfiles [sdkPermission=" + sdkPermission + ", automaticUploadErrorReport=" + automaticUploadErrorReport
                + ", automaticUploadActionReport=" + automaticUploadActionReport + ", automaticUploadStatisticReport="
                + automaticUploadStatisticReport + ", saveErrorReport=" + saveErrorReport + ", saveActionReport=" + saveActionReport
                + ", saveStatisticReport=" + saveStatisticReport + ", filePath=" + filePath + ", userName=" + userName + ", appVersion=" + appVersion
                + "]";
    }

}
