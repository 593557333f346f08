/*
 * Feeds ThermometerAdvertisementReceiver hand-built advertisements and records what it passes to
 * its listener. The receiver is a singleton that keeps the last delivered index per address in a
 * static map, so setUp swaps in an empty map before each test; without that, a reading from one
 * test could count as already seen in the next. Each advertisement is parsed by the scanner
 * library's own non-public parser through reflection, so the receiver gets a record shaped as a
 * scan would give it.
 */
package com.lormetro.vuioht.advertisement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.lormetro.vuioht.VUTemperaturePart;
import com.lormetro.vuioht.model.device_data.AbsDeviceData;
import com.lormetro.vuioht.model.device_data.VUTemperature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ThermometerAdvertisementReceiverTest {

    private final List<AbsDeviceData> received = new ArrayList<>();
    private ThermometerAdvertisementReceiver receiver;

    @Before
    public void setUp() {
        // the receiver keeps the last index per device in a static map: each test starts without one
        ReflectionHelpers.setStaticField(ThermometerAdvertisementReceiver.class, "lastIndexByAddress", new HashMap<String, Integer>());
        receiver = ThermometerAdvertisementReceiver.getInstance();
        receiver.setListener(new BleAdvertisementReceiver.OnAdvertisementListener() {
            @Override
            public void onReceiveBleAdvertisement(String mac_address, AbsDeviceData data) {
                received.add(data);
            }
        });
    }

    /** Flags, then manufacturer data in the layout the parser stand-in states. */
    private static ScanRecord advertisement(int deviceType, int index, int temperatureX100) throws Exception {
        // A full 31-byte advertisement; everything after the data stays zero.
        byte[] bytes = new byte[31];
        // A flags AD (length 2, type 1), then a manufacturer AD (length 11, type 0xFF) holding two
        // company bytes, the device type low byte first, the index byte, and the temperature low
        // byte first.
        byte[] data = {0x02, 0x01, 0x06, 0x0B, (byte) 0xFF, 0x34, 0x12,
                (byte) deviceType, (byte) (deviceType >> 8), (byte) index,
                (byte) temperatureX100, (byte) (temperatureX100 >> 8), 0, 0, 0};
        System.arraycopy(data, 0, bytes, 0, data.length);
        // parseFromBytes is not public, so it is reached by reflection; the cast passes the array
        // as the single argument.
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        return (ScanRecord) parse.invoke(null, (Object) bytes);
    }

    private static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Test
    public void newReadingIsDeliveredOncePerIndex() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:01");

        // Type 259 is 0x0103 and is accepted. The repeat of index 5 is dropped, and type 0x0101
        // delivers nothing even with a new index.
        receiver.parseAdvertisement(device, advertisement(259, 5, 3658));
        receiver.parseAdvertisement(device, advertisement(259, 5, 3658));
        receiver.parseAdvertisement(device, advertisement(0x0101, 6, 3700));
        receiver.parseAdvertisement(device, advertisement(259, 6, 3712));

        assertEquals(2, received.size());
        VUTemperature first = (VUTemperature) received.get(0);
        // Degrees come back cut to tens: 3658 gives 3650, and later 3712 gives 3710.
        assertEquals(3650, first.getDegree_x100());
        assertEquals(VUTemperaturePart.FOREHEAD, first.getTemperaturePart());
        assertNotNull(first.getDate());
        assertEquals(3710, ((VUTemperature) received.get(1)).getDegree_x100());
    }

    @Test
    public void zeroReadingMarksItsIndexAsSeen() throws Exception {
        BluetoothDevice device = device("00:11:22:33:44:02");

        // A zero temperature delivers nothing but still records index 7, so the same index with a
        // real value is ignored; index 8 is new and is delivered.
        receiver.parseAdvertisement(device, advertisement(259, 7, 0));
        receiver.parseAdvertisement(device, advertisement(259, 7, 3600));
        assertEquals(0, received.size());

        receiver.parseAdvertisement(device, advertisement(259, 8, 3600));
        assertEquals(1, received.size());
    }
}
