/*
 * Decides whether a device's advertisement data is parsed for readings.
 */
package com.lormetro.vuioht;

/**
 * How a device's advertisements are read: SIMPLIVE ones carry readings, DEFAULT ones carry none.
 */
public enum BLEAdvertisementType {
    SIMPLIVE,
    DEFAULT
}
