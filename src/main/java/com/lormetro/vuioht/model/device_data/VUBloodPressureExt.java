/*
 * Uses three states, so an unreported flag differs from a negative result.
 */
package com.lormetro.vuioht.model.device_data;

/**
 * An extended blood pressure flag: detected, not detected, or not reported by the device.
 */
public enum VUBloodPressureExt {
    TRUE,
    FALSE,
    NONE
}
