/*
 * Describes Bluetooth LE scan filters as values holding an optional device name, MAC address and
 * service UUID, and supplies ready-made filter lists per device model. Each per-model generator
 * creates one or more filters through the nested Builder, one Builder per filter, and each
 * per-category generator concatenates the model lists in call order.
 * generateAllDeviceScanFilterList concatenates every model list. Every generator call returns a
 * new ArrayList holding newly built filters, so a caller may modify the result without affecting
 * later calls. None of the generators set a MAC address.
 */
package com.lormetro.vuioht;

import android.os.ParcelUuid;
import android.support.annotation.Nullable;

import com.lormetro.vuioht.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class for Bluetooth LE scan filter.
 */
public class VUBleScanFilter {

    /**
     * Any of the three criteria may be null; the fields are final and assigned only by the private
     * constructor, so a filter cannot change after Builder.build returns it.
     */
    @Nullable
    private final String mDeviceName;
    @Nullable
    private final String mMacAddress;
    @Nullable
    private final ParcelUuid mServiceUuid;

    @Nullable
    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Returns the same ParcelUuid reference that was handed to the Builder, not a copy.
     */
    @Nullable
    public ParcelUuid getServiceUuid() {
        return mServiceUuid;
    }

    @Nullable
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Private so that filters come only from Builder.build; the parameter order is MAC address,
     * device name, service UUID, which differs from the field declaration order.
     */
    private VUBleScanFilter(String macAddress, String deviceName, ParcelUuid serviceUuid) {
        mMacAddress = macAddress;
        mServiceUuid = serviceUuid;
        mDeviceName = deviceName;
    }

    /**
     * 掃描所有裝置的過濾條件
     */
    public static List<VUBleScanFilter> generateAllDeviceScanFilterList() {
        // The result holds 14 filters in the order of the calls below: 2 + 2 + 1 + 1 + 1 + 1 + 1 +
        // 1 + 1 + 2 + 1. The X3 list has the same content as the X5 list. Three of the oximeter
        // filters carry the device name RM_SPO2. Filters do not override equals, so these are
        // separate objects with equal contents.
        List<VUBleScanFilter> list = new ArrayList<>();
        list.addAll(generateRossmaxBloodPressureX5ScanFilterList());
        list.addAll(generateRossmaxBloodPressureX3ScanFilterList());
        list.addAll(generateRossmaxBloodGlucoseHT100ScanFilterList());
        list.addAll(generateRossmaxBloodGlucoseHS200ScanFilterList());
        list.addAll(generateRossmaxThermometerHC700ScanFilterList());
        list.addAll(generateFDKThermometerScanFilterList());
        list.addAll(generateSimpliveThermometerScanFilterList());
        list.addAll(generateRossmaxPulseOximeterSA300ScanFilterList());
        list.addAll(generateRossmaxPulseOximeterSA310ScanFilterList());
        list.addAll(generateRossmaxPulseOximeterSB210ScanFilterList());
        list.addAll(generateRossmaxWeightScaleLS212BScanFilterList());
        return list;
    }

    /**
     * 掃描血壓計的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxBloodPressureScanFilterList() {
        // Returns four filters, the two from the X5 list followed by the two from the X3 list,
        // which have equal contents.
        List<VUBleScanFilter> list = new ArrayList<>();
        list.addAll(generateRossmaxBloodPressureX5ScanFilterList());
        list.addAll(generateRossmaxBloodPressureX3ScanFilterList());
        return list;
    }

    /**
     * 掃描X5血壓計的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxBloodPressureX5ScanFilterList() {
        List<VUBleScanFilter> list = new ArrayList<>();
        // Both filters below share this one ParcelUuid object and differ only in the device name
        // string.
        ParcelUuid serviceUuid = new ParcelUuid(
                UUID.fromString("00001810-0000-1000-8000-00805f9b34fb")
        );
        VUBleScanFilter.Builder builder1 = new VUBleScanFilter.Builder();
        builder1.setServiceUuid(serviceUuid);
        builder1.setDeviceName("RM_BPM");
        list.add(builder1.build());
        VUBleScanFilter.Builder builder2 = new VUBleScanFilter.Builder();
        builder2.setServiceUuid(serviceUuid);
        builder2.setDeviceName("ROSSMAX");
        list.add(builder2.build());
        return list;
    }

    /**
     * Builds the same two filters as the X5 generator: the same service UUID string and the names
     * RM_BPM and ROSSMAX, in that order.
     */
    public static List<VUBleScanFilter> generateRossmaxBloodPressureX3ScanFilterList() {
        List<VUBleScanFilter> list = new ArrayList<>();
        ParcelUuid serviceUuid = new ParcelUuid(
                UUID.fromString("00001810-0000-1000-8000-00805f9b34fb")
        );
        VUBleScanFilter.Builder builder1 = new VUBleScanFilter.Builder();
        builder1.setServiceUuid(serviceUuid);
        builder1.setDeviceName("RM_BPM");
        list.add(builder1.build());
        VUBleScanFilter.Builder builder2 = new VUBleScanFilter.Builder();
        builder2.setServiceUuid(serviceUuid);
        builder2.setDeviceName("ROSSMAX");
        list.add(builder2.build());
        return list;
    }

    /**
     * 掃描血糖計的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxBloodGlucoseScanFilterList() {
        // Returns two filters, the HT100 filter first and then the HS200 filter.
        List<VUBleScanFilter> list = new ArrayList<>();
        list.addAll(generateRossmaxBloodGlucoseHT100ScanFilterList());
        list.addAll(generateRossmaxBloodGlucoseHS200ScanFilterList());
        return list;
    }

    /**
     * 掃描血糖計HT100的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxBloodGlucoseHT100ScanFilterList() {
        // One filter combining a name and a service UUID. UUID.fromString throws
        // IllegalArgumentException on a string that is not in the 8-4-4-4-12 hex form, so any edit
        // to the literal must keep that form.
        String deviceName = "TBMT";
        List<VUBleScanFilter> list = new ArrayList<>();
        String uuidString = "00001808-0000-1000-8000-00805f9b34fb";
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        ParcelUuid serviceUuid = new ParcelUuid(UUID.fromString(uuidString));
        builder.setServiceUuid(serviceUuid);
        builder.setDeviceName(deviceName);
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描血糖計HS200的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxBloodGlucoseHS200ScanFilterList() {
        // Built the same way as the HT100 filter; only the name and the UUID literal differ.
        String deviceName = "Tysonbio_BGM";
        List<VUBleScanFilter> list = new ArrayList<>();
        String uuidString = "0000fc00-0000-1000-8000-00805f9b34fb";
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        ParcelUuid serviceUuid = new ParcelUuid(UUID.fromString(uuidString));
        builder.setServiceUuid(serviceUuid);
        builder.setDeviceName(deviceName);
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描體溫計的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxThermometerScanFilterList() {
        // Wraps the HC700 list, so it returns one filter.
        List<VUBleScanFilter> list = new ArrayList<>();
        list.addAll(generateRossmaxThermometerHC700ScanFilterList());
        return list;
    }

    public static List<VUBleScanFilter> generateRossmaxThermometerHC700ScanFilterList() {

        // Name-only filter: the service UUID and MAC address stay null because the Builder starts
        // them as null.
        String deviceName = "RM_FH";
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        builder.setDeviceName(deviceName);
        List<VUBleScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描FDK體溫計的過濾條件
     */
    public static List<VUBleScanFilter> generateFDKThermometerScanFilterList() {

        // UUID-only filter: no device name is set, so getDeviceName returns null for it.
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        ParcelUuid serviceUuid = new ParcelUuid(
                UUID.fromString("00005970-6d75-4753-5053-676e6f6c7553")
        );
        builder.setServiceUuid(serviceUuid);
        List<VUBleScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描Simplive體溫計的過濾條件
     */
    public static List<VUBleScanFilter> generateSimpliveThermometerScanFilterList() {

        // Name-only filter; getServiceUuid and getMacAddress return null for it.
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        String deviceName = "SLBLE";
        builder.setDeviceName(deviceName);
        List<VUBleScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描血氧機的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxPulseOximeterScanFilterList() {
        // The order here is SB210, SA310, SA300, the reverse of the order in the all-device list.
        // The four filters include three named RM_SPO2, and only the SB210 one of those also
        // carries a service UUID.
        List<VUBleScanFilter> list = new ArrayList<>();
        list.addAll(generateRossmaxPulseOximeterSB210ScanFilterList());
        list.addAll(generateRossmaxPulseOximeterSA310ScanFilterList());
        list.addAll(generateRossmaxPulseOximeterSA300ScanFilterList());
        return list;
    }

    /**
     * 掃描血氧機SB-210的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxPulseOximeterSB210ScanFilterList() {
        // The two filters share one UUID object and differ only in name; the second name, RM_SPO2,
        // is also used by the SA-310 and SA-300 filters, which set no UUID.
        ParcelUuid serviceUuid = new ParcelUuid(
                UUID.fromString("6e40f680-b5a3-f393-e0a9-e50e24dcca9e")
        );
        List<VUBleScanFilter> list = new ArrayList<>();
        VUBleScanFilter.Builder builder1 = new VUBleScanFilter.Builder();
        builder1.setServiceUuid(serviceUuid);
        builder1.setDeviceName("RM_SP BT");
        list.add(builder1.build());
        VUBleScanFilter.Builder builder2 = new VUBleScanFilter.Builder();
        builder2.setServiceUuid(serviceUuid);
        builder2.setDeviceName("RM_SPO2");
        list.add(builder2.build());
        return list;
    }

    /**
     * 掃描血氧機SA-310的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxPulseOximeterSA310ScanFilterList() {

        // Has the same content as the SA-300 filter: only the name RM_SPO2 is set.
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        String deviceName = "RM_SPO2";
        builder.setDeviceName(deviceName);
        List<VUBleScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描血氧機SA-300的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxPulseOximeterSA300ScanFilterList() {

        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        String deviceName = "RM_SPO2";
        builder.setDeviceName(deviceName);
        List<VUBleScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        return list;
    }

    /**
     * 掃描體重計的過濾條件
     */
    public static List<VUBleScanFilter> generateRossmaxWeightScaleScanFilterList() {
        // Wraps the LS212-B list, so it returns one filter.
        List<VUBleScanFilter> list = new ArrayList<>();
        list.addAll(generateRossmaxWeightScaleLS212BScanFilterList());
        return list;
    }

    public static List<VUBleScanFilter> generateRossmaxWeightScaleLS212BScanFilterList() {
        // One filter that sets both the name LS212-B and a service UUID.
        String deviceName = "LS212-B";
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder();
        ParcelUuid serviceUuid = new ParcelUuid(
                UUID.fromString("0000a602-0000-1000-8000-00805f9b34fb")
        );
        builder.setServiceUuid(serviceUuid);
        builder.setDeviceName(deviceName);
        List<VUBleScanFilter> list = new ArrayList<>();
        list.add(builder.build());
        return list;
    }

    /**
     * Mutable and reusable: each build call copies the current three field values into a new
     * filter, so a later setter call does not alter filters already built. Setters return this for
     * chaining, although the generators above call them as separate statements.
     */
    public static final class Builder {

        private String mDeviceName = null;
        private String mMacAddress = null;
        private ParcelUuid mServiceUuid = null;

        /**
         * The address is stored only when Utility.isValidateMacAddress accepts it. A rejected
         * value is dropped without any error, and the previous value, null by default, remains.
         */
        public Builder setMacAddress(String macAddress) {
            if (Utility.isValidateMacAddress(macAddress)) {
                mMacAddress = macAddress;
            }
            return this;
        }

        /**
         * Stores the argument as given, so passing null clears a previously set UUID.
         */
        public Builder setServiceUuid(ParcelUuid serviceUuid) {
            mServiceUuid = serviceUuid;
            return this;

        }

        /**
         * Stores the argument as given, so passing null clears a previously set name.
         */
        public Builder setDeviceName(String name) {
            mDeviceName = name;
            return this;
        }

        public VUBleScanFilter build() {
            return new VUBleScanFilter(mMacAddress, mDeviceName, mServiceUuid);
        }
    }
}
