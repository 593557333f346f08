/*
 * Labels glucose measurement values for logs through the shared record formatter, so measurement
 * and context lines have the same layout.
 */
package com.lormetro.vuioht.ble.formatter;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Glucose Measurement (2A18) values as log text.
 */
public final class MeasurementFormatter {

    private MeasurementFormatter() {
    }

    public static String format(final BluetoothGattCharacteristic characteristic) {
        return CharacteristicFormatter.formatRecord("Glucose measurement", characteristic);
    }
}
