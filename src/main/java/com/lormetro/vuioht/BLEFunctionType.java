/*
 * Names each device function the library can handle, from generic GATT profiles to vendor-specific
 * models. A device keeps lists of these for what it advertises and what a connection uses.
 */
package com.lormetro.vuioht;

/**
 * A function a device offers, found from its advertisement; each one a connection handles gets
 * its own GATT processor.
 */
public enum BLEFunctionType {
    BLOOD_PRESSURE,
    BLOOD_GLUCOSE,
    DEVICE_INFO,
    FDK_TEMPERATURE,
    FDK_SIMPLIVE_TEMPERATURE,
    GOLDEN_WEIGHT,
    PULSE_OXIMETER,
    ROSSMAX_BLOOD_PRESSURE,
    ROSSMAX_HT100_BLOOD_GLUCOSE,
    ROSSMAX_HS200_BLOOD_GLUCOSE,
    ROSSMAX_SA300_SA310_PULSE_OXIMETER,
    ROSSMAX_SB210_PULSE_OXIMETER,
    ROSSMAX_SB210_OLD_PULSE_OXIMETER,
    ROSSMAX_HC700_THERMOMETER,
    ROSSMAX_FAT_SCALE
}
