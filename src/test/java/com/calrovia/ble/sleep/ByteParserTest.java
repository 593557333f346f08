package com.calrovia.ble.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.WeightData_A3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The classic devices' records, built in the layouts of FieldMapFactory. */
@RunWith(RobolectricTestRunner.class)
public class ByteParserTest
{
    @Test
    public void a3WeightHeldForItsAppendRecord()
    {
        // weight 73.10 kg, utc, impedance 500 ohm, user 2, status: impedance status 1, append follows
        WeightData_A3 weight = ByteParser.parseWeightA3(HexUtils.hexToBytes("01" + "FE001C8E" + "6553F100" + "000001F4" + "02" + "12"));
        assertEquals(73.1, weight.getWeight(), 0.001);
        assertEquals(1700000000L, weight.getUtc());
        assertEquals(500, weight.getImpedance(), 0.001);
        assertEquals(2, weight.getUserId());
        assertEquals(1, weight.getImpedanceStatus());
        assertTrue(weight.isAppendMeasurement());

        // basal metabolism 1500, fat 22.5 %, water 55.0 %, bone 2.8, muscle 40.1 %
        WeightData_A3 result = ByteParser.parseAppendA3(weight, HexUtils.hexToBytes("01" + "05DC" + "F0E1" + "F226" + "F01C" + "F191"));
        assertEquals(73.1, result.getWeight(), 0.001);
        assertEquals(1500, result.getBasalMetabolism(), 0.001);
        assertEquals(22.5, result.getBodyFatRatio(), 0.001);
        assertEquals(55.0, result.getBodyWaterRatio(), 0.001);
        assertEquals(2.8, result.getBoneDensity(), 0.001);
        assertEquals(40.1, result.getMuscleMassRatio(), 0.001);
    }

    @Test
    public void bloodPressureRecordWithItsUnitAndPulseFlag()
    {
        BloodPressureData data = ByteParser.parseBloodPressure(HexUtils.hexToBytes("00" + "0078" + "0050" + "005D" + "6553F100" + "0048" + "01" + "04"));
        assertEquals("mmHg", data.getUnit());
        assertEquals(120, data.getSystolic(), 0.001);
        assertEquals(80, data.getDiastolic(), 0.001);
        assertEquals(93, data.getMeanArterialPressure(), 0.001);
        assertEquals(72, data.getPulseRate(), 0.001);
        assertEquals(1, data.getUserId());
        assertTrue(data.isIrregularPulse());
        data = ByteParser.parseBloodPressure(HexUtils.hexToBytes("01" + "F0A0" + "F06B" + "F07C" + "6553F100" + "0048" + "01" + "00"));
        assertEquals("kPa", data.getUnit());
        assertEquals(16.0, data.getSystolic(), 0.001);
        assertFalse(data.isIrregularPulse());
    }
}
