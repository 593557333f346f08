/*
 * Holds the layout texts in static maps filled once when the class loads. getLayout turns one text
 * into a FieldLayout by splitting it into fields and mapping each type word through TYPES. Nothing
 * is parsed until a layout is asked for, so an ill-formed text fails only when its name is
 * requested.
 */
package com.calrovia.ble.frame.field;

import java.util.HashMap;
import java.util.Map;

/**
 * The record layouts MeasurementParser reads, by name. A record is a hex string that starts with
 * its command code; each field is "name length type", the length in hex characters (two per
 * byte), the type one of {@link #TYPES} (FieldParser's parse types). Fields before "[" stand at
 * fixed offsets; the fields after "[" form one row of the record's table, repeated as many times
 * as the parser sets, or up to the end of the record with "[*". Row fields are read by position,
 * their names only label them.
 */
public class FieldMapFactory
{
    /**
     * Every type word used in LAYOUTS must be a key here, because getLayout passes a missing one
     * on as a null type.
     */
    private static final Map<String, Integer> TYPES   = new HashMap<>();
    /**
     * Each value is the comma-separated field list that getLayout parses. The static block is the
     * only code that fills this map.
     */
    private static final Map<String, String>  LAYOUTS = new HashMap<>();

    static
    {
        TYPES.put("hex", FieldParser.PARSE_TYPE_NORMAL);
        TYPES.put("ascii", FieldParser.PARSE_TYPE_TO_ASCII);
        TYPES.put("int", FieldParser.PARSE_TYPE_TO_INTEGER);
        TYPES.put("hm", FieldParser.PARSE_TYPE_TO_TIME_HM);
        TYPES.put("float", FieldParser.PARSE_TYPE_TO_FLOAT);
        TYPES.put("sfloat", FieldParser.PARSE_TYPE_TO_S_FLOAT);
        TYPES.put("state", FieldParser.PARSE_TYPE_TO_STATUS_COLLECTION);
        TYPES.put("volt", FieldParser.PARSE_TYPE_TO_BATTERY_VOLTAGE);
        TYPES.put("run", FieldParser.PARSE_TYPE_TO_DATA_WITH_NEXT_TYPE);
        TYPES.put("byte", FieldParser.PARSE_TYPE_TO_BYTE);
        TYPES.put("delta", FieldParser.PARSE_TYPE_TO_DELTA_UTC);
        TYPES.put("mac", FieldParser.PARSE_TYPE_TO_MAC);
        TYPES.put("mstate", FieldParser.PARSE_TYPE_TO_MEASUREMENT_STATUS);
        TYPES.put("var", FieldParser.PARSE_TYPE_CHANGABLE);

        // device info; with heartRateCheckingFlag 2, characters 44..52 hold the record count
        LAYOUTS.put("pedometerDownloadInfo", "cmd 2 hex, mac 12 mac, model 10 ascii, softwareVersion 6 ascii,"
                + " hardwareVersion 6 ascii, currentTimeZone 2 hex, heartRateCheckingFlag 2 int,"
                + " startTimeOfCheckingHeartRate 4 hm, endTimeOfCheckingHeartRate 4 hm");
        // per-time records; the state byte packs battery level, sleep status and intensity
        String perTime = "step 8 int, utc 8 int, examount 4 sfloat, calories 4 sfloat, exerciseTime 4 int,"
                + " distance 4 int, state 2 state, batteryVoltage 2 volt";
        // perTime rows are 36 hex characters (18 bytes) each and start right after the 2-character
        // command. The detail form adds index and flag, making 40.
        LAYOUTS.put("pedometerMeasurementPerTime", "cmd 2 hex, [* " + perTime);
        LAYOUTS.put("pedometerMeasurementDetail", "cmd 2 hex, [* index 2 int, flag 2 int, " + perTime);
        // The offsets are cmd 0, utc 2, remainCount 10 and batteryVoltage 14. Rows of steps and
        // repeat, 4 characters each, start at 16 and run to the end.
        LAYOUTS.put("20secondSteps", "cmd 2 hex, utc 8 int, remainCount 4 int, batteryVoltage 2 volt, [* steps 2 run, repeat 2 int");
        LAYOUTS.put("notZippingData", "cmd 2 hex, utc 8 int, deltaUtc 2 delta, remainCount 4 int, [* value 2 int");
        // Unlike notZippingData, this table uses "[", so its row count must be set on the layout
        // before reading.
        LAYOUTS.put("upZippingData", "cmd 2 hex, utc 8 int, deltaUtc 2 delta, remainCount 4 int, currentUploadingCount 2 int,"
                + " [ value 2 run, repeat 2 int");
        LAYOUTS.put("pedometerSleepData", "cmd 2 hex, utc 8 int, remainCount 4 int, currentUploadingCount 2 int, [ value 2 int");
        String series = "cmd 2 hex, utc 8 int, deltaUtc 2 delta, remainCount 4 int, currentUploadingCount 2 int, [ value 4 int";
        // calorieData and sportPace share one text, so changing series changes both.
        LAYOUTS.put("calorieData", series);
        LAYOUTS.put("sportPace", series);
        LAYOUTS.put("heartBeatData", "cmd 2 hex, flag 2 int, utc 8 int, remainCount 4 int, currentUploadingCount 2 int,"
                + " [ time 4 int, heartbeat 4 int");
        LAYOUTS.put("heartRateStatisticsData", "cmd 2 hex, utc 8 int, heartRateRange1 2 int, heartRateRange2 2 int, heartRateRange3 2 int");
        LAYOUTS.put("swimmingData", "cmd 2 hex, startUtc 8 int, endUtc 8 int, totalTime 4 int, laps 4 int, totalCalories 4 int");
        // sport sessions: a pause count (ff: none), the totals, then the start/pause/resume times
        String pauses = "cmd 2 hex, pauseTimes 2 byte, ";
        String heart = " calories 8 int, maxHR 2 int, avgHR 2 int, ";
        String speed = "maxSpeed 4 int, avgSpeed 4 int, distance 8 int, [ utc 8 int";
        LAYOUTS.put("runningStatus", pauses + "runningTime 8 int, steps 8 int," + heart + "maxPitch 4 int, avgPitch 4 int, [ utc 8 int");
        LAYOUTS.put("runningStatusSpeed", pauses + "runningTime 8 int, steps 8 int," + heart + speed);
        LAYOUTS.put("healthWalking", pauses + "healthWalkingTime 8 int, steps 8 int," + heart + speed);
        LAYOUTS.put("CyclingData", pauses + "time 8 int," + heart + speed);
        // These sessions read steps as 6 characters (3 bytes), where the running and walking
        // layouts read 8. Their utc rows therefore start at offset 46, against 48 for
        // runningStatusSpeed and healthWalking and 40 for runningStatus.
        String sport = pauses + "time 8 int, steps 6 int," + heart + speed;
        for (String name : new String[] { "BodyBuildingData", "BasketballData", "FootballData", "BadmintonData",
                "VolleyballData", "PingPongData", "YogaData", "GamingData" })
            LAYOUTS.put(name, sport);
        LAYOUTS.put("flash", "cmd 2 hex, flashType 2 int, startUtc 8 hex, endUtc 8 hex, count 8 hex");
        // settings read back from a device; the alarm and sedentary tables start with a header row
        // (no entry in it), which alarmNumbers and sedentaryNumbers count with the entries
        LAYOUTS.put("userInfo", "cmd 2 hex, startUtc 8 float, endUtc 8 float, targetState 2 int, weekTarget 8 var");
        LAYOUTS.put("alarmSetting", "cmd 2 hex, alarmSwitch 2 int, type 2 hex, alarmNumbers 2 byte, [ index 2 int, enable 2 int,"
                + " time 4 hm, repeatDay 2 int, vibrationMode 2 int, duration 2 int, intensity1 2 int, intensity2 2 int");
        LAYOUTS.put("sedentarySetting", "cmd 2 hex, sedentarySwitch 2 int, type 2 hex, sedentaryNumbers 2 byte, [ index 2 int,"
                + " enable 2 int, startTime 4 hm, endTime 4 hm, repeatDay 2 int, vibrationMode 2 int, duration 2 int,"
                + " intensity1 2 int, intensity2 2 int");
        LAYOUTS.put("callingRemind", "cmd 2 hex, remindSwitch 2 int, remindDelay 2 int, remindType 2 int, remindTime 2 int,"
                + " remindStrengthA 2 int, remindStrengthB 2 int");
        LAYOUTS.put("hrDetectionSetting", "cmd 2 hex, detecttingSwitch 2 int, startDetection 4 hm, endDetection 4 hm");
        LAYOUTS.put("antilostSetting", "cmd 2 hex, antilostSwitch 2 int");
        // weight scale and glucose meter records
        LAYOUTS.put("fatScalData", "cmd 2 hex, weight 8 float, utc 8 int, 5kImpedance 8 float, 50kImpedance 8 float,"
                + " userId 2 int, measurementStatus 2 mstate");
        LAYOUTS.put("wechatGlucoseData", "cmd 2 hex, flag 2 int, utc 8 int, glucoseConcentration 4 sfloat");
        // records of the classic scales, ruler and monitor (ByteParser); cmd is their flags byte
        LAYOUTS.put("weightA3", "cmd 2 hex, weight 8 float, utc 8 int, impedance 8 float, userId 2 int, measurementStatus 2 mstate");
        LAYOUTS.put("appendData", "cmd 2 hex, basalMetabolism 4 sfloat, bodyFatRatio 4 sfloat, bodyWaterRatio 4 sfloat,"
                + " boneDensity 4 sfloat, muscleMassRatio 4 sfloat");
        // height, bloodPressure and kitchenScale read cmd as an int rather than hex.
        LAYOUTS.put("height", "cmd 2 int, height 8 float, utc 8 int, battery 2 int");
        LAYOUTS.put("bloodPressure", "cmd 2 int, systolic 4 sfloat, diastolic 4 sfloat, meanArterialPressure 4 sfloat,"
                + " utc 8 int, pulseRate 4 sfloat, userId 2 int, status 2 int");
        LAYOUTS.put("kitchenScale", "cmd 2 int, weight 8 float, sectionWeight 4 int, countDownSeconds 4 int, battery 2 int, status 2 int");
        LAYOUTS.put("weightUserInfo", "cmd 2 hex, userNumber 2 int, sex 2 int, age 2 int, height 8 float, athleteLevel 2 int");
    }

    /** A fresh layout of that name (callers set loop counts on it), or null for an unknown name. */
    public FieldLayout getLayout(String name)
    {
        String text = LAYOUTS.get(name);
        if (text == null)
            return null;
        FieldLayout layout = new FieldLayout();
        // Fields are split at commas with any spaces after them, then each field is split at
        // whitespace. "[* steps 2 run" becomes the marker, name steps, length 2 and type run.
        for (String field : text.split(",\\s*"))
        {
            String[] part = field.trim().split("\\s+");
            int i = 0;
            // "[*" only sets the loop count to LOOP_TIMES_TO_END_OF_PATTERN, while "[" calls
            // beginHeader and leaves the count to the caller. Either marker stands on the first
            // row field only.
            if ("[*".equals(part[0]))
            {
                layout.setHeaderLoopTimes(FieldLayout.LOOP_TIMES_TO_END_OF_PATTERN);
                i++;
            } else if ("[".equals(part[0]))
            {
                layout.beginHeader();
                i++;
            }
            // A length that isn't a decimal number throws NumberFormatException. A field of fewer
            // than three words throws ArrayIndexOutOfBoundsException.
            layout.addField(part[i], new FieldSpec(Integer.parseInt(part[i + 1]), TYPES.get(part[i + 2])));
        }
        return layout;
    }
}
