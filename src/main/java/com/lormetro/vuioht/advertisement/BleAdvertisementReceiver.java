/*
 * Base type for turning one BLE scan result into device data: a subclass implements
 * parseAdvertisement and may report what it decodes to the single listener stored by setListener,
 * which may be null.
 */
package com.lormetro.vuioht.advertisement;

import android.bluetooth.BluetoothDevice;

import com.lormetro.vuioht.model.device_data.AbsDeviceData;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;

public abstract class BleAdvertisementReceiver {

    public interface OnAdvertisementListener {

        public void onReceiveBleAdvertisement(String mac_address, AbsDeviceData data);

    }

    protected OnAdvertisementListener listener;
    public abstract void parseAdvertisement(final BluetoothDevice device, final ScanRecord record);

    public void setListener(final OnAdvertisementListener listener) {
        this.listener = listener;
    }

}
