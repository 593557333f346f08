/*
 * Turns characteristic values into hex text for logs. A second method also decodes the flags and
 * sequence number at the start of a glucose record.
 */
package com.lormetro.vuioht.ble.formatter;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Characteristic values as log text.
 */
public final class CharacteristicFormatter {

    private CharacteristicFormatter() {
    }

    /**
     * The value as hex bytes, such as "(0x) 01-06-00"; "null" for no value.
     */
    public static String format(final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (value == null) {
            return "null";
        }
        final StringBuilder sb = new StringBuilder("(0x) ");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                sb.append('-');
            }
            // Masking with 0xFF prints a negative byte such as -1 as FF instead of a sign-extended
            // value.
            sb.append(String.format("%02X", value[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * For the glucose records, which start with a flags byte and a UINT16 sequence number:
     * "name #sequence, flags 0x.., " and the hex bytes.
     */
    static String formatRecord(final String name, final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        // Fewer than three bytes cannot hold the flags and the sequence number, so only the label
        // and the hex are shown.
        if (value == null || value.length < 3) {
            return name + " " + format(characteristic);
        }
        final int flags = value[0] & 0xFF;
        // The sequence number is little-endian: bytes 2A 01 after the flags give 0x012A, which is
        // 298.
        final int sequenceNumber = (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
        return name + " #" + sequenceNumber + ", flags 0x" + String.format("%02X", flags) + ", " + format(characteristic);
    }
}
