package com.calrovia.ble.bean;

/**
 * Base of the device properties read back from a device (ReceiveDataCallback.onReceiveDeviceProperty).
 */
public class BaseDeviceProperty {
}
