/*
 * A device that keeps advertising is reported again each time, so a caller that needs a list must
 * remove duplicates, for example by MAC.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.LsDeviceInfo;

/**
 * Receives the devices that a search finds: each advertisement that carries the service of a device
 * type asked for, once per advertisement.
 */
public abstract class SearchCallback {

	public abstract void onSearchResults(LsDeviceInfo lsDevice);

}
