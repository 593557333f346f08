/*
 * Decodes thermometer advertisements with the parser library and reports each new reading as a
 * VUTemperature. parseAdvertisement hands the raw scan bytes to the parser and, for type 259,
 * calls handleThermometer, which reads the values the parser kept from that call. A static map of
 * the last advertisement index seen per MAC address drops repeats of the same advertisement, so
 * the listener hears each index once.
 */
package com.lormetro.vuioht.advertisement;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.simplive.libblemoduleparser.BleModuleParser;
import com.simplive.libblemoduleparser.devices.Thermometer;
import com.lormetro.vuioht.VUTemperaturePart;
import com.lormetro.vuioht.model.device_data.VUTemperature;

import java.util.Date;
import java.util.HashMap;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;

public class ThermometerAdvertisementReceiver extends BleAdvertisementReceiver {

    /**
     * Created on the first getInstance call; the constructor is private, so getInstance is the
     * only way to obtain one.
     */
    private static ThermometerAdvertisementReceiver instance;
    private BleModuleParser parser;
    /**
     * Maps a MAC address to the parser index of the last advertisement handled for it; being
     * static, it is shared at class level.
     */
    private static HashMap<String, Integer> lastIndexByAddress = new HashMap<>();

    public static ThermometerAdvertisementReceiver getInstance() {
        if (instance == null)
            instance = new ThermometerAdvertisementReceiver();
        return instance;
    }

    private ThermometerAdvertisementReceiver() {
        parser = new BleModuleParser("YOUR_BLE_MODULE_PARSER_KEY");
    }

    @Override
    public void parseAdvertisement(BluetoothDevice device, ScanRecord record) {
        if (parser == null)
            return;
        if (record.getBytes() == null)
            return;
        int type = parser.parser(device, record.getBytes());
        // Only positive type codes mean the parser recognised the bytes; of those only 259 is
        // handled, and every other code, positive or not, is ignored.
        if (type > 0) {
            String mac_address = device.getAddress();
            Log.v("SimpliveAdvParser", "found device, type:" + type + " mac_address:" + mac_address);
            switch (type) {
                case 259:
                    handleThermometer(device);
                    break;
                default:
                    break;
            }
        } else {
            switch (type) {
                default:
                    break;
            }
        }
    }

    private void handleThermometer(BluetoothDevice device) {
        // Reads the values the parser kept from the parser call in parseAdvertisement, so this
        // must run right after that call for the same advertisement.
        Thermometer thermometer = parser.getMeter().getThermometer();
        long temperature_x100 = thermometer.getTemperature();
        int type = thermometer.getType();
        int status = thermometer.getStatus();
        thermometer.getUnit();
        int index = parser.getCurrentIndex();
        String mac_address = device.getAddress();
        // A zero reading is not delivered but still records its index, so a later advertisement
        // with that index counts as a repeat: index 6 with temperature 0 stores 6, and a following
        // nonzero reading at index 6 is dropped.
        if (temperature_x100 == 0) {
            Log.i("SimpliveAdvParser", "temperature = 0, update index: " + index);
            lastIndexByAddress.put(mac_address, index);
            return;
        }

        Integer last_index = lastIndexByAddress.get(mac_address);
        if (last_index == null) {
            Log.i("SimpliveAdvParser", mac_address + " temperature NEW index:" + index);
            lastIndexByAddress.put(mac_address, index);
        } else {
            if (last_index == index) {
                Log.i("SimpliveAdvParser", mac_address + " temperature SAME index:" + index);
                return;
            } else {
                Log.i("SimpliveAdvParser", mac_address + " temperature NEW index:" + index);
                lastIndexByAddress.put(mac_address, index);
            }
        }

        Log.i("SimpliveAdvParser_TEMP", mac_address + " index:" + index + " degree_x100:" + temperature_x100);

        switch (type) {
            default:
                switch (status) {
                    default:
                        VUTemperature temperature = new VUTemperature();
                        // Integer division drops the last digit: 3657 becomes 365, then 3650.
                        temperature.setDegree_x100((int) (temperature_x100 / 10 * 10));
                        temperature.setTemperaturePart(VUTemperaturePart.FOREHEAD);
                        temperature.setDate(new Date());

                        if (listener != null)
                            listener.onReceiveBleAdvertisement(device.getAddress(), temperature);
                        break;
                }
                break;
        }
    }

}
