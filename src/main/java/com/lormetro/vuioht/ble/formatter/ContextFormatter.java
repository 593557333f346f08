/*
 * Labels glucose context values for logs by handing them to the shared record formatter, which
 * adds the sequence number, flags and hex bytes.
 */
package com.lormetro.vuioht.ble.formatter;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Glucose Measurement Context (2A34) values as log text.
 */
public final class ContextFormatter {

    private ContextFormatter() {
    }

    public static String format(final BluetoothGattCharacteristic characteristic) {
        return CharacteristicFormatter.formatRecord("Glucose context", characteristic);
    }
}
