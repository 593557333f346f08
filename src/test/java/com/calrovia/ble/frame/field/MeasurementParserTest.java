/*
 * Checks MeasurementParser.parseList and parseObject against hand-built hex messages. Each test
 * joins a command byte and fixed-width fields, wraps them with message() in a HandlerMessage that
 * carries a device, parses into a bean class and asserts the decoded fields. The constants and the
 * message helper are shared by all tests. Since every field is positional, changing one width in a
 * string shifts every field after it.
 */
package com.calrovia.ble.frame.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.BloodGlucoseData;
import com.calrovia.ble.bean.GamingData;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerBatching;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.SportsWalkingState;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.device.config.PedometerAlarmClockSetting;
import com.calrovia.ble.device.config.PedometerSedentarySetting;
import com.calrovia.ble.sleep.ByteParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Records are built field by field in the layouts of FieldMapFactory. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementParserTest
{
    /**
     * Four-byte big-endian timestamp reused by every record below; the sport test's end time
     * 6553F20C differs from it by 0x10C, i.e. 268 seconds.
     */
    private static final String UTC = "6553F100"; // 1700000000
    // steps 1234, utc, examount 12.5, calories 30.2, 15 min, 900 m, battery 4 / sleep 1 / intensity 3, 3.8 V
    private static final String PER_TIME_ROW = "000004D2" + UTC + "F07D" + "F12E" + "000F" + "0384" + "8B" + "DC";

    /**
     * Every record's deviceId is copied from this device, which is why assertions expect dev1; the
     * broadcast ID is set too but no test asserts it.
     */
    private static HandlerMessage message(String hex)
    {
        LsDeviceInfo device = new LsDeviceInfo();
        device.setDeviceId("dev1");
        device.setBroadcastID("B1B2C3D4");
        HandlerMessage msg = new HandlerMessage();
        msg.setData(hex);
        msg.setLsDevice(device);
        return msg;
    }

    @Test
    public void pedometerRowsPerTimeAndDetail()
    {
        // The same two rows in two layouts: command 51 with the rows back to back, and command 8B
        // with two extra bytes 0102 before each row. Both must decode to identical records.
        for (String hex : new String[] { "51" + PER_TIME_ROW + PER_TIME_ROW, "8B" + "0102" + PER_TIME_ROW + "0102" + PER_TIME_ROW })
        {
            List list = MeasurementParser.parseList(PedometerData.class, message(hex));
            assertEquals(2, list.size());
            PedometerData data = (PedometerData) list.get(1);
            assertEquals(1234, data.getWalkSteps());
            assertEquals(1700000000L, data.getUtc());
            // F07D is a 12-bit mantissa 0x07D = 125 with exponent -1 from the top nibble F, giving
            // 12.5; F12E likewise gives 302 × 0.1 = 30.2.
            assertEquals(12.5f, data.getExamount(), 0.001);
            assertEquals(30.2f, data.getCalories(), 0.001);
            assertEquals(15, data.getExerciseTime());
            assertEquals(900, data.getDistance());
            assertEquals(4, data.getBattery());
            assertEquals(1, data.getSleepStatus());
            assertEquals(3, data.getIntensityLevel());
            assertEquals(3.8f, data.getBatteryVoltage(), 0.001);
            // The row has no percentage byte of its own, so the parser derives this 50 from the
            // other fields.
            assertEquals(50, data.getBatteryPercent());
            assertEquals("dev1", data.getDeviceId());
            // The expectation is built with the same ByteParser.formatDate call and pattern, so it
            // holds whatever time zone the test machine uses.
            assertEquals(ByteParser.formatDate(1700000000L, "yyyy-MM-dd HH:mm:ss"), data.getDate());
        }
    }

    @Test
    public void batchingRowsCarryTheSendingPeriodOfCommand57()
    {
        // Command 57 uses the same row layout as 51; only the command byte sets sendingPeriod, 1
        // for 57 and 0 for 51 as the last assertion shows.
        PedometerBatching row = (PedometerBatching) MeasurementParser.parseList(PedometerBatching.class, message("57" + PER_TIME_ROW)).get(0);
        assertEquals(1, row.getSendingPeriod());
        assertEquals(1234, row.getStep());
        assertEquals(4, row.getBatteryLevel());
        assertEquals(3, row.getExerciseIntensityLevel());
        assertEquals(0, ((PedometerBatching) MeasurementParser.parseList(PedometerBatching.class, message("51" + PER_TIME_ROW)).get(0)).getSendingPeriod());
    }

    @Test
    public void deviceInfoOfNewAndOldDevices()
    {
        // Six MAC bytes, then the ASCII bytes of LS405, A01 and B02 as the fixed-width model,
        // software version and hardware version.
        String identity = "A1B2C3D4E5F6" + "4C53343035" + "413031" + "423032";
        // Command 50: after the identity come the time-zone byte 38, a byte 02, two bytes 0000 and
        // a 32-bit record size 0x12C = 300.
        PedometerInfo info = (PedometerInfo) MeasurementParser.parseObject(PedometerInfo.class, message("50" + identity + "38" + "02" + "0000" + "0000012C"));
        assertEquals("A1:B2:C3:D4:E5:F6", info.getMacAddress());
        assertEquals("LS405", info.getModelNumber());
        assertEquals("A01", info.getSoftwareVersion());
        assertEquals("B02", info.getHardwareVersion());
        assertEquals(2.0f, info.getCurrentTimeZone(), 0);
        assertEquals(300, info.getMeasurementDataSize());

        // Command 80 ends right after the time-zone byte, so later fields such as heart-rate
        // detection stay false.
        info = (PedometerInfo) MeasurementParser.parseObject(PedometerInfo.class, message("80" + identity + "08"));
        // old devices send whole hours
        assertEquals(8.0f, info.getCurrentTimeZone(), 0);
        assertFalse(info.isEnableHeartRateDetection());
    }

    @Test
    public void zippedSleepIsRunLengthDecoded()
    {
        // Run-length rows: a byte with its high bit set (82, 83) holds a state in its low bits and
        // is followed by a repeat count. So 82 03 gives three 2s and 83 02 two 3s, while a plain
        // byte 01 is a single state 1.
        String rows = "8203" + "01" + "8302";
        // After the start time come the byte 3C (asserted as a 300 s delta), remaining count 0004
        // and the announced state count 06.
        PedometerSleepData sleep = (PedometerSleepData) MeasurementParser.parseObject(PedometerSleepData.class, message("82" + UTC + "3C" + "0004" + "06" + rows));
        assertEquals(Arrays.asList(2, 2, 2, 1, 3, 3), sleep.getSleeps());
        assertEquals(300, sleep.getDeltaUtc());
        assertEquals(4, sleep.getRemainCount());
        assertEquals(1700000000L, sleep.getUtc());
        // six rows announced, three sent
        sleep = (PedometerSleepData) MeasurementParser.parseObject(PedometerSleepData.class, message("82" + UTC + "3C" + "0004" + "06" + "8203"));
        // Only the first three positions are asserted; what fills the three unsent ones is not
        // checked.
        assertEquals(Arrays.asList(2, 2, 2), sleep.getSleeps().subList(0, 3));
    }

    @Test
    public void heartRatesOfCommand73()
    {
        // Start time, type 01, remaining count 0002, then one byte per rate: 0x48, 0x4B and 0x50
        // are 72, 75 and 80. The message has no interval field, yet a 5 s delta is asserted for
        // type 1.
        PedometerHeartRateData data = (PedometerHeartRateData) MeasurementParser.parseObject(PedometerHeartRateData.class, message("73" + UTC + "01" + "0002" + "484B50"));
        assertEquals(1, data.getType());
        assertEquals(5, data.getDeltaUtc());
        assertEquals(2, data.getRemainCount());
        assertEquals(Arrays.asList(72, 75, 80), data.getHeartRates());
    }

    @Test
    public void sportSessionWithPausesAndUnreportedValues()
    {
        // one pause: two timestamps; steps, max speed and distance not reported
        String hex = "E3" + "01" + "00000E10" + "FFFFFF" + "000004D2" + "A0" + "78" + "8000" + "0064" + "FFFF0000" + UTC + "6553F20C";
        // Order after E3: pause count 01, sport time 0xE10 = 3600 s, steps FFFFFF (unreported),
        // calories 1234 tenths = 123.4, max heart rate 0xA0 = 160, average 0x78 = 120, max speed
        // 8000 (unreported), average speed 0x64 = 100 hundredths = 1.0, distance FFFF0000
        // (unreported), then the pause's start and end.
        GamingData data = (GamingData) MeasurementParser.parseObject(GamingData.class, message(hex));
        assertEquals(3600, data.getSportTime());
        assertEquals(123.4f, data.getTotalCalories(), 0.001);
        assertEquals(160, data.getMaxHeartRate());
        assertEquals(120, data.getAvgHeartRate());
        // Unreported fields come out as zero; they are checked through toString.
        assertTrue(data.toString().contains("totalSteps=0") && data.toString().contains("maxSpeed=0.0"));
        assertTrue(data.toString().contains("avgSpeed=1.0") && data.toString().contains("distance=0"));
        SportsWalkingState state = (SportsWalkingState) data.getStateList().get(0);
        assertEquals(1, data.getStateList().size());
        assertEquals(1700000000L, state.getStartUTC());
        assertEquals(1700000268L, state.getEndUTC());
        assertEquals(1, state.getState());
    }

    @Test
    public void alarmClocksReadBackWithTheirRepeatDays()
    {
        // the table's first row is its header, counted with the alarms
        String header = "000000000000000000";
        // Row layout: index, enable 01, hour 07 and minute 0x15 = 21 giving 07:21, and repeat mask
        // 0x15 = binary 10101 with bits 0, 2 and 4 for Monday, Wednesday and Friday. Then come
        // vibration mode 02, duration 0x0A = 10 and two intensity bytes, of which the second, 06,
        // is asserted.
        String first = "00" + "01" + "0715" + "15" + "02" + "0A" + "05" + "06";
        // Disabled alarm at 0x16:00 = 22:00 with an empty repeat mask, which the parser returns as
        // null rather than an empty list.
        String second = "01" + "00" + "1600" + "00" + "00" + "3C" + "01" + "02";
        PedometerAlarmClockSetting setting = (PedometerAlarmClockSetting) MeasurementParser.parseObject(PedometerAlarmClockSetting.class,
                message("A0" + "01" + "01" + "03" + header + first + second));
        assertTrue(setting.isEnable());
        assertEquals(2, setting.getAlarmClocks().size());
        PedometerAlarmClock alarm = (PedometerAlarmClock) setting.getAlarmClocks().get(0);
        assertTrue(alarm.isEnableSwitch());
        assertEquals("07:21", alarm.getTime());
        assertEquals(Arrays.asList(WeekDay.MONDAY, WeekDay.WEDNESDAY, WeekDay.FRIDAY), alarm.getRepeatDay());
        assertEquals(VibrationMode.INTERMITTENT_VIBRATION2, alarm.getVibrationMode());
        assertEquals(10, alarm.getVibrationDuration());
        assertEquals(6, alarm.getVibrationIntensity2());
        alarm = (PedometerAlarmClock) setting.getAlarmClocks().get(1);
        assertFalse(alarm.isEnableSwitch());
        assertEquals("22:00", alarm.getTime());
        assertNull(alarm.getRepeatDay());
        assertEquals("dev1", alarm.getDeviceId());

        // a sedentary reminder on Monday to Friday, after the header row
        String reminder = "00" + "01" + "0900" + "1200" + "1F" + "02" + "0A" + "05" + "06";
        // Same scheme for command A1: two bytes 01 01 and a row count 02 including an eleven-byte
        // zero header. The one reminder after it has mask 0x1F, bits 0 to 4, Monday through
        // Friday.
        PedometerSedentarySetting sedentary = (PedometerSedentarySetting) MeasurementParser.parseObject(PedometerSedentarySetting.class,
                message("A1" + "01" + "01" + "02" + "0000000000000000000000" + reminder));
        // The reminders are read through reflection from the private field sedentaryInfos, so
        // renaming that field breaks this test.
        assertEquals(Arrays.asList(WeekDay.MONDAY, WeekDay.TUESDAY, WeekDay.WEDNESDAY, WeekDay.THURSDAY, WeekDay.FRIDAY),
                ReflectionHelpers.<List<PedometerSedentaryInfo>>getField(sedentary, "sedentaryInfos").get(0).getRepeatDay());
    }

    @Test
    public void userInfoWeekTargetFollowsTheTargetKind()
    {
        // Each value is a signed exponent byte plus a 24-bit mantissa: FF 0002BC is 700 × 10^-1 =
        // 70.0 and FE 0000AF is 175 × 10^-2 = 1.75.
        String body = "FF0002BC" + "FE0000AF";
        // Target kind 01 (steps) makes the last four bytes a plain count: 0x11170 = 70000.
        PedometerUserInfo info = (PedometerUserInfo) MeasurementParser.parseObject(PedometerUserInfo.class, message("BB" + body + "01" + "00011170"));
        assertEquals(70.0f, info.getWeight(), 0.001);
        assertEquals(1.75f, info.getHeight(), 0.001);
        assertEquals(PedometerTargetState.STEP, info.getTargetState());
        assertEquals(70000, info.getWeekTargetSteps());

        // Target kind 02 (calories) reads the same four bytes in the exponent form: FF 001F40 is
        // 8000 × 0.1 = 800.0.
        info = (PedometerUserInfo) MeasurementParser.parseObject(PedometerUserInfo.class, message("BB" + body + "02" + "FF001F40"));
        assertEquals(PedometerTargetState.CALORIES_KAL, info.getTargetState());
        assertEquals(800.0f, info.getWeekTargetCalories(), 0.001);
    }

    @Test
    public void fatScaleRecord()
    {
        // Weight FE 001C8E = 7310 × 10^-2 = 73.1, then the timestamp, resistances 0x214 = 532 and
        // 0x1F4 = 500, and user 01. The closing flag byte 16 yields the weight status, impedance
        // status, append flag and accuracy asserted below.
        String hex = "C3" + "FE001C8E" + UTC + "00000214" + "000001F4" + "01" + "16";
        WeightData_A2 data = (WeightData_A2) MeasurementParser.parseObject(WeightData_A2.class, message(hex));
        assertEquals(73.1, data.getWeight(), 0.001);
        assertEquals(ByteParser.formatDate(1700000000L, "yyyy-MM-dd HH:mm:ss"), data.getDate());
        assertEquals(532, data.getResistance_1(), 0.001);
        assertEquals(500, data.getResistance_2(), 0.001);
        assertEquals(1, data.getUserNo());
        assertEquals(0, data.getWeightStatus());
        assertEquals(3, data.getImpedanceStatus());
        assertTrue(data.isHasAppendMeasurement());
        assertEquals("0", data.getAccuracyStatus());
    }

    @Test
    public void glucoseUnitFromFlagBit2()
    {
        // Flag 04 has bit 2 set and selects mmol/L; F037 is mantissa 0x037 = 55 with exponent -1,
        // giving 5.5. Flag 00 below yields kg/L for the same reading.
        BloodGlucoseData data = (BloodGlucoseData) MeasurementParser.parseObject(BloodGlucoseData.class, message("99" + "04" + UTC + "F037"));
        assertEquals("mmol/L", data.getUnit());
        assertEquals(5.5f, data.getConcentration(), 0.001);
        assertEquals(1700000000, data.getUtc());
        data = (BloodGlucoseData) MeasurementParser.parseObject(BloodGlucoseData.class, message("99" + "00" + UTC + "F037"));
        assertEquals("kg/L", data.getUnit());
    }
}
