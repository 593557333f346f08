/*
 * Checks how SleepDataParser.groupSleepData turns a night of pedometer records, one per 5-minute
 * slot, into sleep segments. A run from status 1 to status 3 should give one SleepData with its
 * times, a per-slot string and minutes per stage, while a status 0 inside the run should give
 * none.
 */
package com.calrovia.ble.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.SleepData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepDataParserTest
{
    private static long start()
    {
        // Calendar.set() keeps the current milliseconds, so they are zeroed below; otherwise two
        // calls to start() would differ and the equality assertions would fail.
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.MARCH, 1, 23, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** One record per 5-minute slot from 23:00: {sleep status, intensity} each. */
    private static List<PedometerData> night(int[]... slots)
    {
        List<PedometerData> list = new ArrayList<>();
        for (int i = 0; i < slots.length; i++)
        {
            PedometerData data = new PedometerData();
            // The UTC value is in seconds and sits 7 s past slot i's boundary, so slot 2 is
            // start()/1000 + 600 + 7. The assertions still expect start() exactly.
            data.setUtc((start() + i * 300000L) / 1000 + 7);
            data.setSleepStatus(slots[i][0]);
            data.setIntensityLevel(slots[i][1]);
            list.add(data);
        }
        return list;
    }

    @Test
    public void aNightEndingInTheLastSlotIsGroupedWithItsMinutes()
    {
        // asleep at 23:00, then deep, light, deep, awake, deep; awake at 23:30, the last record
        List sleeps = SleepDataParser.groupSleepData(night(new int[] { 1, 0 }, new int[] { 2, 0 }, new int[] { 2, 1 }, new int[] { 2, 0 },
                new int[] { 2, 2 }, new int[] { 2, 0 }, new int[] { 3, 0 }));
        assertEquals(1, sleeps.size());
        SleepData sleep = (SleepData) sleeps.get(0);
        assertEquals(start(), sleep.getStartTime());
        // The end is the awake record's slot, index 6: start() + 6 × 300000 ms.
        assertEquals(start() + 6 * 300000L, sleep.getEndTime());
        // The string matches the intensity column in slot order (0,0,1,0,2,0,0), not the status
        // column.
        assertEquals("0010200", sleep.getSleepStatus());
        // Five of the seven slots have intensity 0, so 5 × 5 = 25 minutes; the single slots at 1
        // and 2 give 5 minutes each.
        assertEquals(25, sleep.getDeepSleep());
        assertEquals(5, sleep.getSomnolence());
        assertEquals(5, sleep.getWakeUp());
        assertEquals(1, sleep.getAvgLevel());
    }

    @Test
    public void anInterruptionDropsTheSegment()
    {
        // The third record has status 0, between the asleep and awake records.
        List sleeps = SleepDataParser.groupSleepData(night(new int[] { 1, 0 }, new int[] { 2, 0 }, new int[] { 0, 0 }, new int[] { 3, 0 }));
        assertTrue(sleeps.isEmpty());
    }
}
