/*
 * An immutable wrapper over the feature int, where each query masks one bit.
 */
package com.calrovia.ble.bean;

/**
 * The feature bits a device reports (FeatureParser.parseFeature): bit 0 binding, bit 1 unbinding.
 */
public class DeviceFeature {
	private final int features;

	public DeviceFeature(int features) {
		this.features = features;
	}

	public boolean isBind() {
		// For example, features 3 gives bind and unbind, and 2 gives unbind only; higher bits are
		// ignored.
		return (features & 0x01) != 0;
	}

	public boolean isUnbind() {
		return (features & 0x02) != 0;
	}

	@Override
	public String toString() {
		return "DeviceFeature [bind=" + isBind() + ", unbind=" + isUnbind() + "]";
	}
}
