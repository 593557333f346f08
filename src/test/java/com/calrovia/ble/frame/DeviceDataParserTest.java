/*
 * Feeds raw measurement records to a DeviceDataParser built for a given device type and protocol,
 * and checks what reaches a RecordingListener. The numbers use the IEEE 11073 FLOAT and SFLOAT
 * formats. For FF0002D5 the exponent byte FF is -1 and the mantissa 0x0002D5 is 725, giving 72.5;
 * 6553F100 is utc 1700000000. An A3 weight record is held by the parser and reported only when its
 * append record comes, joined into one WeightData_A3.
 */
package com.calrovia.ble.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.BleUuids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Records in the layouts of FieldMapFactory: 72.5 kg, utc 1700000000, user 1. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDataParserTest
{
	// flags, weight, utc, impedance 500.0, user, status (append measurement follows)
	private static final String WEIGHT_A3 = "00" + "FF0002D5" + "6553F100" + "FF001388" + "01" + "10";
	// flags, weight, utc, 5k and 50k impedance, user, status (append measurement follows)
	private static final String WEIGHT_A2 = "00" + "FF0002D5" + "6553F100" + "FF001388" + "FF001388" + "01" + "10";
	// flags, basal metabolism 1500, fat 22.5 %, water 50.0 %, bone 3.1, muscle 40.0 %
	private static final String APPEND = "00" + "05DC" + "F0E1" + "F1F4" + "F01F" + "F190";

	/**
	 * Shared by the parser built in each test, which reports to it.
	 */
	private final RecordingListener listener = new RecordingListener();

	/**
	 * The serial number set here is copied into the results, as the first test checks.
	 */
	private DeviceDataParser parser(String deviceType, ProtocolType protocol)
	{
		LsDeviceInfo device = new LsDeviceInfo();
		device.setMacAddress("AA:BB:CC:DD:EE:FF");
		device.setDeviceType(deviceType);
		device.setProtocolType(protocol.toString());
		device.setDeviceSn("SN1");
		return new DeviceDataParser(device, listener);
	}

	@Test
	public void holdsAnA3WeightUntilItsAppendData()
	{
		DeviceDataParser parser = parser("02", ProtocolType.A3);
		parser.parseDeviceData(HexUtils.hexToBytes(WEIGHT_A3), BleUuids.WEIGHT_SCALE_MEASUREMENT_UUID);
		// A weight alone reports nothing, because the parser keeps it for the append record.
		assertTrue(listener.calls.isEmpty());

		// The append record in SFLOAT: 05DC is 1500; F0E1 is 0x0E1 = 225 times 0.1, 22.5; F1F4 is
		// 500 times 0.1, 50.0; F01F is 31 times 0.1, 3.1; F190 is 400 times 0.1, 40.0.
		parser.parseDeviceData(HexUtils.hexToBytes(APPEND), BleUuids.WEIGHT_SCALE_APPEND_MEASUREMENT_UUID);

		assertEquals(Arrays.asList("result"), listener.calls);
		WeightData_A3 result = (WeightData_A3) listener.values.get(0);
		assertEquals(72.5, result.getWeight(), 1e-6);
		assertEquals(1700000000L, result.getUtc());
		// FF001388 is 0x1388 = 5000 times 10^-1, 500.0.
		assertEquals(500, result.getImpedance(), 1e-6);
		assertEquals(1, result.getUserId());
		assertEquals(1500, result.getBasalMetabolism(), 1e-6);
		assertEquals(22.5, result.getBodyFatRatio(), 1e-6);
		assertEquals(50.0, result.getBodyWaterRatio(), 1e-6);
		assertEquals(3.1, result.getBoneDensity(), 1e-6);
		assertEquals(40.0, result.getMuscleMassRatio(), 1e-6);
		assertEquals("SN1", result.getDeviceSn());
	}

	@Test
	public void joinsA2FormatDataOfAnA3Scale()
	{
		// A3_1 with the other characteristic UUIDs, and a weight record carrying two impedances,
		// the A2 layout.
		DeviceDataParser parser = parser("02", ProtocolType.A3_1);
		parser.parseDeviceData(HexUtils.hexToBytes(WEIGHT_A2), BleUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID);
		parser.parseDeviceData(HexUtils.hexToBytes(APPEND), BleUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID);

		// Only the last reported value is checked.
		WeightData_A3 result = (WeightData_A3) listener.values.get(listener.values.size() - 1);
		assertEquals(72.5, result.getWeight(), 1e-6);
		assertEquals(22.5, result.getBodyFatRatio(), 1e-6);
		assertEquals(1, result.getUserId());
	}

	@Test
	public void bloodPressureWithItsUnitAndPulseFlag()
	{
		// Type 08 with no protocol and a null UUID still parses as blood pressure.
		DeviceDataParser parser = parser("08", ProtocolType.UNKNOWN);
		// flags (bit 0: kPa), systolic, diastolic, mean, utc, pulse, user, status (bit 2: irregular pulse)
		parser.parseDeviceData(HexUtils.hexToBytes("00" + "0078" + "0050" + "005D" + "6553F100" + "0048" + "01" + "04"), null);
		// Flags 01 select kPa; F0A0 is 160 times 0.1, 16.0, and status 00 has no irregular pulse
		// bit.
		parser.parseDeviceData(HexUtils.hexToBytes("01" + "F0A0" + "F06B" + "F07C" + "6553F100" + "0048" + "01" + "00"), null);

		BloodPressureData data = (BloodPressureData) listener.values.get(0);
		assertEquals("mmHg", data.getUnit());
		assertEquals(120, data.getSystolic(), 0.001);
		assertEquals(80, data.getDiastolic(), 0.001);
		// With flags 00 the values are in mmHg with exponent 0: 0x0078 = 120, 0x0050 = 80, 0x005D
		// = 93.
		assertEquals(93, data.getMeanArterialPressure(), 0.001);
		assertEquals(72, data.getPulseRate(), 0.001);
		assertEquals(1, data.getUserId());
		// Status 04 sets bit 2.
		assertTrue(data.isIrregularPulse());
		data = (BloodPressureData) listener.values.get(1);
		assertEquals("kPa", data.getUnit());
		assertEquals(16.0, data.getSystolic(), 0.001);
		assertFalse(data.isIrregularPulse());
	}
}
