package com.lormetro.vuioht;

/**
 * Scan callback
 */
public abstract class VUScanCallback {

    /**
     * Triggered when scan finished.
     */
    public void onScanFinish() {
    }

    /**
     * Triggered when error occur.
     *
     * @param errorCodeEnum error code
     */
    public void onScanFailed(int errorCodeEnum) {
    }

    /**
     * Triggered when scan a new device.
     *
     * @param device a {@link VUBleDevice}
     */
    public void onScanResult(VUBleDevice device) {

    }
}
