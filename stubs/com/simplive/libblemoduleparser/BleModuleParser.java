/*
 * STAND-IN for outside code that no registry serves: the Simplive BLE module advertisement
 * parser. Only the members the project calls, written from those callers.
 *
 * Layout it decodes. The advertisement bytes are AD structures (length byte, AD type, data). The
 * reading is in the manufacturer specific data (AD type 0xFF), all numbers little-endian:
 *   data[0..1]  company id (any)
 *   data[2..3]  device type, UINT16: 259 (0x0103) is a thermometer
 *   data[4]     measurement index, UINT8; it changes with every new measurement
 *   data[5..6]  temperature x 100, UINT16 (3658 is 36.58)
 *   data[7]     measurement type, UINT8
 *   data[8]     status, UINT8 (0 is a good reading)
 *   data[9]     unit, UINT8 (0 Celsius, 1 Fahrenheit)
 * parser() returns the device type when such data is found, 0 when the advertisement has no
 * manufacturer data, and -1 when the data is too short or the AD structures are broken.
 *
 * The key is the licence key of the outside parser; this stand-in checks none.
 */
package com.simplive.libblemoduleparser;

import android.bluetooth.BluetoothDevice;

import com.simplive.libblemoduleparser.devices.Thermometer;

/**
 * Walks the AD structures to the first manufacturer-data block and returns its device type. Only a
 * thermometer type updates the meter and the current index, so after any other advertisement both
 * getters still give the previous thermometer reading.
 */
public class BleModuleParser {

    public static final int TYPE_THERMOMETER = 259;

    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int DATA_LENGTH = 10;

    private final Meter meter = new Meter();
    private int currentIndex;

    public BleModuleParser(String key) {
    }

    /**
     * Decodes one advertisement; the meter and the current index then hold its reading.
     */
    public int parser(BluetoothDevice device, byte[] advertisement) {
        int offset = 0;
        while (offset < advertisement.length) {
            int length = advertisement[offset] & 0xFF;
            if (length == 0) {
                return 0;
            }
            if (offset + length >= advertisement.length) {
                return -1;
            }
            if ((advertisement[offset + 1] & 0xFF) == AD_TYPE_MANUFACTURER_DATA) {
                return parseManufacturerData(advertisement, offset + 2, length - 1);
            }
            offset += length + 1;
        }
        return 0;
    }

    private int parseManufacturerData(byte[] bytes, int start, int length) {
        if (length < DATA_LENGTH) {
            return -1;
        }
        int type = uint16(bytes, start + 2);
        if (type == TYPE_THERMOMETER) {
            currentIndex = bytes[start + 4] & 0xFF;
            meter.thermometer = new Thermometer(uint16(bytes, start + 5), bytes[start + 7] & 0xFF,
                    bytes[start + 8] & 0xFF, bytes[start + 9] & 0xFF);
        }
        return type;
    }

    private static int uint16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    public Meter getMeter() {
        return meter;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** The readings of the last advertisement parsed, per kind of meter. */
    public static class Meter {

        private Thermometer thermometer;

        public Thermometer getThermometer() {
            return thermometer;
        }
    }
}
