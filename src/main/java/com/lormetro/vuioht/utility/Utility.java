/*
 * Stateless helpers that turn device-side values into app values and back. The MAC and device-id
 * conversions are inverses, so an address stripped of its colons at pairing can be rebuilt from
 * the id the core reports later.
 */
package com.lormetro.vuioht.utility;

import android.bluetooth.BluetoothAdapter;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Utility {

    public static final Gson GSON = new Gson();

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private Utility() {
    }

    /**
     * Two upper-case hex digits per byte, without separators: {0x0A, (byte) 0xFF} gives "0AFF".
     * Null gives null.
     */
    public static String byte2Hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The arithmetic shift carries a negative byte's sign bits along, so only the 0x0F
            // mask keeps each index in 0..15. For example, (byte) 0xFF gives indexes 15 and 15,
            // which is "FF".
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * A local time from a device's fields; the month runs from 1 to 12, as devices send it.
     */
    public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first drops the current time's milliseconds, so two calls with the same fields
        // give equal Dates.
        calendar.clear();
        // Calendar is lenient by default, so an out-of-range field rolls over instead of failing:
        // month 13 lands in January of the next year.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTime();
    }

    /**
     * True for an address such as "00:11:22:AA:BB:CC" (upper case, as Android gives it).
     */
    public static boolean isValidateMacAddress(String macAddress) {
        return BluetoothAdapter.checkBluetoothAddress(macAddress);
    }

    /**
     * The device id registered with a fat scale at pairing: its MAC address without the colons.
     */
    public static String getLSDeviceIdFromMacAddress(String macAddress) {
        return macAddress.replace(":", "");
    }

    /**
     * Turns a device id made by {@link #getLSDeviceIdFromMacAddress} back into the MAC address, in
     * the upper case Android gives addresses (the core reports a device id in lower case).
     */
    public static String getMacAddressFromLSDeviceId(String deviceId) {
        StringBuilder sb = new StringBuilder();
        // Takes two characters per group, so "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". An
        // odd-length id leaves a one-character last group, and an empty id gives an empty string.
        for (int i = 0; i < deviceId.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(deviceId, i, Math.min(i + 2, deviceId.length()));
        }
        // A fixed locale keeps the case mapping independent of the device's language settings.
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }
}
