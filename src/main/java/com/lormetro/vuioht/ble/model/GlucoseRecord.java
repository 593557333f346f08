/*
 * Holds one decoded glucose measurement as public fields. Its context is attached later, when the
 * matching context notification arrives. Until then context is null, so readers must check it
 * before use.
 */
package com.lormetro.vuioht.ble.model;

import java.util.Calendar;

/**
 * One Glucose Measurement record (characteristic 2A18) and, once its context notification
 * (2A34) arrives, that context; the fields hold the values as the characteristics define them.
 */
public class GlucoseRecord {

    public int sequenceNumber;
    public Calendar timestamp;
    /** Minutes. */
    public int timeOffset;
    /** In kg/L when unit is 0, in mol/L when unit is 1. */
    public float concentration;
    public int unit;
    public int type;
    public int sampleLocation;
    /** Sensor status annunciation bits. */
    public int status;
    public Context context;

    /**
     * A nested holder that keeps the context fields together, so the whole context can be present
     * or absent at once.
     */
    public static class Context {
        public int carbohydrateId;
        /** Grams. */
        public float carbohydrateAmount;
        public int meal;
        public int tester;
        public int health;
        /** Seconds. */
        public int exerciseDuration;
        /** Percent. */
        public int exerciseIntensity;
        public int medication;
        public float medicationAmount;
        /** 0 for kilograms, 1 for litres. */
        public int medicationUnit;
        /** Percent. */
        public float hbA1c;
    }
}
