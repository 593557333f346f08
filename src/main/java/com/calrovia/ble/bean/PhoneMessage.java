/*
 * Carries descriptive details of a phone: brand, model, product, OS version string and SDK level.
 * Every getter and setter locks the instance, so a value written on one thread is seen by a reader
 * on another. All fields start as null or 0 until their setters run.
 */
package com.calrovia.ble.bean;

public class PhoneMessage {
	private String brand;
	private String model;
	private String product;
	private String osVersion;
	private int sdkVersion;

	
	public String getBrand() {
		// Locking on this rather than on a private object means outside code that synchronizes on
		// the same instance can block these accessors.
		synchronized (this) {
			return brand;
		}
	}

	public String getModel() {
		synchronized (this) {
			return model;
		}
	}

	public String getOsVersion() {
		synchronized (this) {
			return osVersion;
		}
	}

	public String getProduct() {
		synchronized (this) {
			return product;
		}
	}

	public int getSdkVersion() {
		synchronized (this) {
			return sdkVersion;
		}
	}

	public void setBrand(String brand) {
		synchronized (this) {
			this.brand = brand;
		}
	}

	public void setModel(String model) {
		synchronized (this) {
			this.model = model;
		}
	}

	public void setOsVersion(String osVersion) {
		synchronized (this) {
			this.osVersion = osVersion;
		}
	}

	public void setProduct(String product) {
		synchronized (this) {
			this.product = product;
		}
	}

	public void setSdkVersion(int sdkVersion) {
		synchronized (this) {
			this.sdkVersion = sdkVersion;
		}
	}

	@Override
	public String toString() {
		return "PhoneMessage [brand=" + brand + ", model=" + model + ", product=" + product + ", osVersion=" + osVersion + ", sdkVersion=" + sdkVersion + "]";
	}
	
	

}
