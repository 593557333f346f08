/*
 * Two glucose unit tags, neither with a numeric code attached.
 */
package com.calrovia.ble.bean.constant;

public enum BloodGlucoseMeasureUnit {
	KG_PER_L,
	MOL_PER_L;
}
