package com.lormetro.vuioht;

/**
 * Part of temperature measurement.
 */
public enum VUTemperaturePart {
    /**
     * Constant order fixes ordinal() and values(). Inserting a value shifts every later ordinal.
     */
    OBJECT,
    ARMPIT,
    BODY_GENERAL,
    EAR,
    MOUTH,
    TYMPANUM,
    FOREHEAD
}
