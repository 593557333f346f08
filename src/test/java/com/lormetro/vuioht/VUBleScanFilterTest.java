package com.lormetro.vuioht;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VUBleScanFilterTest {

    private static boolean hasFilter(List<VUBleScanFilter> list, String name, String uuid) {
        for (VUBleScanFilter filter : list) {
            if (name.equals(filter.getDeviceName())
                    && ParcelUuid.fromString(uuid).equals(filter.getServiceUuid())
                    && filter.getMacAddress() == null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void allDeviceListJoinsTheDevicePresets() {
        List<VUBleScanFilter> all = VUBleScanFilter.generateAllDeviceScanFilterList();

        assertTrue(hasFilter(all, "RM_BPM", "00001810-0000-1000-8000-00805f9b34fb"));
        assertTrue(hasFilter(all, "Tysonbio_BGM", "0000fc00-0000-1000-8000-00805f9b34fb"));
        assertTrue(hasFilter(all, "LS212-B", "0000a602-0000-1000-8000-00805f9b34fb"));
    }

    @Test
    public void builderTakesOnlyAValidMacAddress() {
        VUBleScanFilter.Builder builder = new VUBleScanFilter.Builder().setMacAddress("00:11:22:AA:BB:CC");
        builder.setMacAddress("00:11:22:AA:BB");

        assertEquals("00:11:22:AA:BB:CC", builder.build().getMacAddress());
        assertNull(new VUBleScanFilter.Builder().setMacAddress("00-11-22-AA-BB-CC").build().getMacAddress());
    }
}
