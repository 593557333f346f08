/*
 * Reads stored glucose records from a device over GATT and reports them as VUGlucose objects.
 * onConnected starts bonding; once bonding has succeeded and services are discovered, in either
 * order, configureIfReady enables notifications on the measurement and context characteristics and
 * an indication on the record access control point. A request method clears records and writes a
 * control point command; measurement notifications are then stored by sequence number, context
 * notifications are attached to them, and a final indication makes deliverRecords send one record
 * or the whole list to dataListener. onDisconnected clears the characteristics and readiness flags
 * so each connection repeats this.
 */
package com.lormetro.vuioht.bloodpressure;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;
import android.util.SparseArray;

import com.lormetro.vuioht.model.device_data.VUGlucose;
import com.lormetro.vuioht.ble.model.GlucoseRecord;
import com.lormetro.vuioht.ble.formatter.CharacteristicFormatter;
import com.lormetro.vuioht.ble.formatter.ContextFormatter;
import com.lormetro.vuioht.ble.formatter.MeasurementFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class GlucoseProfileProcessor extends GattProfileProcessor {

    public static final UUID serviceUuid = UUID.fromString("00001808-0000-1000-8000-00805f9b34fb");
    private final static UUID measurementUuid = UUID.fromString("00002A18-0000-1000-8000-00805f9b34fb");
    private final static UUID contextUuid = UUID.fromString("00002A34-0000-1000-8000-00805f9b34fb");
    private final static UUID featureUuid = UUID.fromString("00002A51-0000-1000-8000-00805f9b34fb");
    private final static UUID racpUuid = UUID.fromString("00002A52-0000-1000-8000-00805f9b34fb");
    /**
     * Kept from onServicesDiscovered so configureIfReady can search it later, when the bond result
     * arrives after discovery.
     */
    private List<BluetoothGattService> services;

    private BluetoothGattCharacteristic measurementCharacteristic;
    private BluetoothGattCharacteristic contextCharacteristic;
    private BluetoothGattCharacteristic racpCharacteristic;
    /**
     * Chooses delivery: true sends the whole record list, false sends a single record. Each
     * request method sets it; it goes back to false after a list is delivered or when the device
     * reports no records.
     */
    private boolean multipleRecordRequest = false;
    /**
     * The measurement records received from the device, keyed by sequence number
     */
    private final SparseArray<GlucoseRecord> records = new SparseArray<>();
    /**
     * servicesReady and bonded are the two conditions configureIfReady waits for; onDisconnected
     * resets both.
     */
    private boolean servicesReady = false;
    private boolean bonded = false;

    public GlucoseProfileProcessor(final String deviceId) {
        super(deviceId);
    }

    @Override
    public void onConnected() {
        connected = true;
        // Bonding is requested on every connection; configuration waits for its result in
        // onBondResult.
        connection.createBond();
    }

    @Override
    public void onBondResult(final boolean bondingSucceeded) {
        // A failed bond leaves bonded false, so configureIfReady enables nothing.
        if (bondingSucceeded) {
            bonded = true;
        } else {
            Log.e("BloodGlucoseProcessor", "CreateBond Fail");
        }
        // Called from both onBondResult and onServicesDiscovered; whichever arrives second does
        // the work. Example: discovery first sets servicesReady and returns, then a successful
        // bond sets bonded and configures.
        configureIfReady();
    }

    @Override
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        this.services = services;
        servicesReady = true;
        configureIfReady();
    }

    private void configureIfReady() {
        if (!(bonded && servicesReady))
            return;

        for (BluetoothGattService service : services) {
            if (service == null || service.getUuid() == null) {
                continue;
            }
            // If several services match, the last one's characteristics are kept.
            if (serviceUuid.equals(service.getUuid())) {
                measurementCharacteristic = service.getCharacteristic(measurementUuid);
                contextCharacteristic = service.getCharacteristic(contextUuid);
                racpCharacteristic = service.getCharacteristic(racpUuid);
            }
        }
        // Verify Service Instance Check
        if (measurementCharacteristic == null || racpCharacteristic == null) {
            Log.e("BloodGlucoseProcessor", "Required Service Not Supported");
        } else {
            connection.enableNotification(measurementCharacteristic);
            if (contextCharacteristic != null) {
                connection.enableNotification(contextCharacteristic);
            }
            connection.enableIndication(racpCharacteristic);
        }
    }

    @Override
    public void onDisconnected() {
        // With racpCharacteristic null the request methods return at once until configuration runs
        // again; records and the services list are kept.
        measurementCharacteristic = null;
        contextCharacteristic = null;
        racpCharacteristic = null;
        bonded = false;
        servicesReady = false;
        connected = false;
    }

    @Override
    public void onReadComplete(BluetoothGattCharacteristic characteristic) {

    }

    @Override
    public void onWriteComplete(BluetoothGattCharacteristic characteristic) {
        Log.v("BloodGlucoseProcessor", "\"" + CharacteristicFormatter.format(characteristic) + "\" sent");
    }

    @Override
    public void onIndication(BluetoothGattCharacteristic characteristic) {
        // Only control point indications are handled; others are dropped.
        if (racpUuid.equals(characteristic.getUuid())) {
            handleIndication(characteristic);
        }
    }

    @Override
    public void onNotification(final BluetoothGattCharacteristic characteristic) {
        final UUID characteristicUuid = characteristic.getUuid();
        if (measurementUuid.equals(characteristicUuid)) {
            handleMeasurement(characteristic);
        } else if (contextUuid.equals(characteristicUuid)) {
            handleContext(characteristic);
        }
    }

    private void clearRecords() {
        records.clear();
    }

    /**
     * Handles the Record Access Control Point indication. The indication contains information about a procedure that was finished.
     *
     * @param characteristic the characteristic from wchich the data were read
     */
    private void handleIndication(final BluetoothGattCharacteristic characteristic) {
        Log.v("BloodGlucoseProcessor", "Indication \"" + CharacteristicFormatter.format(characteristic)
                + "\" received");
        int offset = 0;
        final int operationCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        // Skips the op code and the byte after it, so the operand or requested op code is read
        // from offset 2.
        offset += 2; /*operation code */

        // If any records exist, request them; otherwise deliver an empty list
        if (operationCode == 5) {
            final int operand = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            if (operand > 0) {
                writeRacpCommand(racpCharacteristic, 1, 1);
                connection.writeCharacteristic(racpCharacteristic);
            } else {
                multipleRecordRequest = false;
                if (dataListener != null)
                    dataListener.onRecordDataReceived(deviceId, new ArrayList<VUGlucose>(), VUGlucose.class);
            }
        } else if (operationCode == 6) {

            // Op code 6 carries the requested op code at offset 2 and a response code at offset 3.
            final int requestedOpCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            final int responseCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 1);
            Log.v("BloodGlucoseProcessor", "Response result for: " + requestedOpCode + " is: " + responseCode);
            // Response codes 1 and 6 lead to deliverRecords, except that code 1 goes to
            // onPendingSuccess while operationPending is set; code 2 and all others go to empty
            // hooks.
            switch (responseCode) {
                case 1:
                    if (!operationPending) {
                        Log.v("BloodGlucoseProcessor", "RESPONSE_SUCCESS");
                        deliverRecords();
                    } else {
                        onPendingSuccess();
                    }
                    break;
                case 2:
                    onOpNotSupported();
                    break;
                case 6:
                    deliverRecords();
                    break;
                default:
                    onUnknownResponse();
                    break;
            }

            // Cleared after every op code 6 response, whatever its code.
            operationPending = false;
        }
    }

    private boolean operationPending;

    private void onPendingSuccess() {

    }

    private void onOpNotSupported() {

    }

    private void onUnknownResponse() {

    }

    /**
     * Handles the Field Notified by the device. The notification contains the correct record received from the Device.
     *
     * @param characteristic the characteristic from which the data were read
     */
    private void handleMeasurement(final BluetoothGattCharacteristic characteristic) {
        Log.v("BloodGlucoseProcessor", "Notification \"" + MeasurementFormatter.format(characteristic) + "\" received");
        int offset = 0;
        // Layout: flags byte, 16-bit sequence number at 1, 7-byte base time at 3, then the
        // optional fields in flag order, each advancing offset only when its flag bit is set.
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        offset += 1;

        final boolean timeOffsetPresent = (flags & 0x01) > 0;
        final boolean typeAndLocationPresent = (flags & 0x02) > 0;
        // Bit 0x04 gives unit 1, otherwise 0; toGlucose converts only these two units.
        final int concentrationUnit = (flags & 0x04) > 0 ? 1 : 0;
        final boolean sensorStatusAnnunciationPresent = (flags & 0x08) > 0;
        final boolean contextInfoFollows = (flags & 0x10) > 0;

        final GlucoseRecord record = new GlucoseRecord();
        record.sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        offset += 2;

        final int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        // Calendar months count from 0, so device month 3 becomes index 2.
        final int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2) - 1; // months are 1-based
        final int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 3);
        final int hours = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 4);
        final int minutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 5);
        final int seconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 6);
        offset += 7;
        final Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hours, minutes, seconds);
        record.timestamp = calendar;

        if (timeOffsetPresent) {
            record.timeOffset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
            offset += 2;
        }

        if (typeAndLocationPresent) {
            // Concentration is a 2-byte SFLOAT. The next byte holds the type in its low nibble
            // and the sample location in its high nibble: 0x21 gives type 1, location 2.
            record.concentration = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
            record.unit = concentrationUnit;
            final int typeAndLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
            record.type = typeAndLocation & 0x0F;
            record.sampleLocation = (typeAndLocation & 0xF0) >> 4;
            offset += 3;
        }

        if (sensorStatusAnnunciationPresent) {
            // The status is read last, so offset need not advance past it.
            record.status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        }
        // A second record with the same sequence number replaces the first.
        records.put(record.sequenceNumber, record);
    }

    /**
     * Handles the Glucose Measurement Context notifications.
     *
     * @param characteristic the characteristic from which the data were read
     */
    private void handleContext(final BluetoothGattCharacteristic characteristic) {
        Log.v("BloodGlucoseProcessor", "Notification  \"" + ContextFormatter.format(characteristic) + "\" received");
        int offset = 0;
        final int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        offset += 1;

        final boolean carbohydratePresent = (flags & 0x01) > 0;
        final boolean mealPresent = (flags & 0x02) > 0;
        final boolean testTypeAndSampleLocationPresent = (flags & 0x04) > 0;
        final boolean exercisePresent = (flags & 0x08) > 0;
        final boolean medicationPresent = (flags & 0x10) > 0;
        final int medicationUnit = (flags & 0x20) > 0 ? 1 : 0;
        final boolean hba1cPresent = (flags & 0x40) > 0;
        final boolean extededFlagsPresent = (flags & 0x80) > 0;

        final int sequenceNumber = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
        offset += 2;

        // Context for a sequence number without a stored measurement is dropped, so the
        // measurement notification must come first.
        final GlucoseRecord record = records.get(sequenceNumber);
        if (record == null) {
            Log.w("BloodGlucoseProcessor", "Context information with unknown sequence number: " + sequenceNumber);
            return;
        }

        // The context object is attached before its fields are filled and replaces any earlier
        // context for that record.
        final GlucoseRecord.Context context = new GlucoseRecord.Context();
        record.context = context;

        // The extended flags byte is skipped, not decoded.
        if (extededFlagsPresent) {
            offset += 1;
        }

        // A carbohydrate ID byte followed by a 2-byte SFLOAT amount: 3 bytes.
        if (carbohydratePresent) {
            context.carbohydrateId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            context.carbohydrateAmount = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset + 1);
            offset += 3;
        }

        if (mealPresent) {
            context.meal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset += 1;
        }
        if (testTypeAndSampleLocationPresent) {
            final int testTypeAndSampleLocation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            // High nibble to tester, low nibble to health: 0x12 gives tester 1, health 2.
            context.tester = (testTypeAndSampleLocation & 0xF0) >> 4;
            context.health = testTypeAndSampleLocation & 0x0F;
            offset += 1;
        }

        if (exercisePresent) {
            // A 16-bit duration then one intensity byte, 3 bytes in all.
            context.exerciseDuration = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            context.exerciseIntensity = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset + 2);
            offset += 3;
        }

        if (medicationPresent) {
            // Medication ID byte, SFLOAT amount, and the unit taken from flag bit 0x20.
            context.medication = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            context.medicationAmount = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset + 1);
            context.medicationUnit = medicationUnit;
            offset += 3;
        }

        if (hba1cPresent) {
            context.hbA1c = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
        }
    }

    /**
     * Writes a command into the Record Access Control Point characteristic.
     *
     * @param characteristic characteristic the RACP characteristic
     * @param opCode         the operation code
     * @param operator       the operator
     * @param params         optional parameters, each written as a two bytes long integer
     */
    private void writeRacpCommand(final BluetoothGattCharacteristic characteristic, final int opCode, final int operator, final Integer... params) {
        // 1 byte for opCode, 1 for operator, 1 more byte and 2 for each parameter if parameters exist
        final byte[] parameters = new byte[2 + (params.length > 0 ? 1 : 0) + params.length * 2];
        // Sizing the value first lets the offset writes below fit: no params gives 2 bytes, one
        // param gives 2 + 1 + 2 = 5.
        characteristic.setValue(parameters);

        int offset = 0;
        characteristic.setValue(opCode, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        offset++;
        characteristic.setValue(operator, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
        offset++;
        if (params.length > 0) {
            characteristic.setValue(1, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            offset++;

            for (final Integer param : params) {
                characteristic.setValue(param, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;
            }
        }
    }

    /**
     * Requests for all records from the device.
     */
    public void requestAllRecords() {

        // Returns without effect until configureIfReady has found the control point, for example
        // before bonding completes or after a disconnect.
        if (racpCharacteristic == null) {
            return;
        }
        // Clearing first keeps records from an earlier request out of this delivery.
        clearRecords();
        multipleRecordRequest = true;
        // Sends op code 1 (report stored records) with operator 1 (all records).
        writeRacpCommand(racpCharacteristic, 1, 1);
        connection.writeCharacteristic(racpCharacteristic);
    }

    /**
     * Requests to get the last record from the device
     */
    public void requestLastRecord() {
        if (racpCharacteristic == null) {
            return;
        }
        clearRecords();
        multipleRecordRequest = true;
        // Sends op code 1 with operator 6 (last record).
        writeRacpCommand(racpCharacteristic, 1, 6);

        connection.writeCharacteristic(racpCharacteristic);
    }

    public void abortRequest() {
        if (racpCharacteristic == null) {
            return;
        }
        clearRecords();
        multipleRecordRequest = true;
        // Sends op code 3 (abort) with operator 0. Records are still cleared and the list flag is
        // set.
        writeRacpCommand(racpCharacteristic, 3, 0);

        connection.writeCharacteristic(racpCharacteristic);
    }


    /**
     * Delivers the received records to the data listener.
     */
    private void deliverRecords() {
        // With no listener the records stay in records and nothing is sent.
        if (dataListener == null)
            return;

        if (!multipleRecordRequest) {
            // SparseArray keeps keys sorted, so index 0 is the record with the lowest sequence
            // number.
            final GlucoseRecord record = records.valueAt(0);
            if (record != null) {
                VUGlucose glucose = toGlucose(record);
                dataListener.onDataReceived(deviceId, glucose);
            } else {
                Log.e("BloodGlucoseProcessor", "record is null");
            }
        } else {
            // The list is built in ascending sequence number order, and the flag is cleared once
            // it is sent.
            ArrayList<VUGlucose> list = new ArrayList<>();
            for (int i = 0; i < records.size(); i++) {
                int key = records.keyAt(i);
                VUGlucose glucose = toGlucose(records.get(key));
                list.add(glucose);
            }
            dataListener.onRecordDataReceived(deviceId, list, VUGlucose.class);
            multipleRecordRequest = false;
        }
    }

    /**
     * Any unit other than 0 or 1 leaves converted_value at 0, so the glucose value is 0.
     */
    private VUGlucose toGlucose(GlucoseRecord record) {
        VUGlucose glucose = new VUGlucose();
        double converted_value = 0;
        // To mg/dL, rounded: kg/L times 100000 (0.0055 gives 550), mol/L times 18016 for glucose's
        // 180.16 g/mol (0.0072, i.e. 7.2 mmol/L, gives 130).
        if (record.unit == 0)
            converted_value = (int) ((record.concentration * 100000) + 0.5);
        else if (record.unit == 1)
            converted_value = (int) ((record.concentration * 18016) + 0.5);

        glucose.setGlucose((int) converted_value);
        // The date comes from the device's base time, read in handleMeasurement.
        glucose.setDate(record.timestamp.getTime());
        return glucose;
    }

}
