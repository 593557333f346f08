package com.calrovia.ble.sleep;

import com.calrovia.ble.bean.BaseWeightData;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.frame.field.FieldLayout;
import com.calrovia.ble.frame.field.FieldMapFactory;
import com.calrovia.ble.frame.field.FieldParser;
import com.calrovia.ble.frame.field.MeasurementParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Decoders of the classic devices' records (the layouts are FieldMapFactory's: a flags byte, then
 * big-endian fields, weights as 32-bit and ratios as 16-bit decimal floats), and the date and
 * time-zone helpers of the core. A time-zone code is 48 plus the offset in quarter hours.
 */
public class ByteParser
{
	private static String field(String hex, FieldLayout layout, String name)
	{
		return FieldParser.parseField(hex, layout, name);
	}

	private static int toInt(String value)
	{
		return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	private static double toDouble(String value)
	{
		return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
	}

	private static FieldLayout layout(String name)
	{
		return new FieldMapFactory().getLayout(name);
	}

	/** A pedometer record: flags byte, then one per-time row (steps, utc, amounts, state, voltage). */
	public static PedometerData parsePedometer(byte[] data)
	{
		HandlerMessage msg = new HandlerMessage();
		msg.setData(HexUtils.toHexString(data));
		msg.setLsDevice(new LsDeviceInfo());
		List list = MeasurementParser.parseList(PedometerData.class, msg);
		return list.isEmpty() ? null : (PedometerData) list.get(0);
	}

	/** A height record: flags (bit 0: inch, else m), height, utc, battery. */
	public static HeightData parseHeight(byte[] data)
	{
		String hex = HexUtils.toHexString(data);
		FieldLayout layout = layout("height");
		HeightData result = new HeightData();
		result.setUnit((toInt(field(hex, layout, "cmd")) & 0x01) == 1 ? "inch" : "m");
		result.setHeight(toDouble(field(hex, layout, "height")));
		result.setUtc(Long.parseLong(field(hex, layout, "utc")));
		result.setDate(formatDate(result.getUtc(), "yyyy-MM-dd HH:mm:ss"));
		result.setBattery(toInt(field(hex, layout, "battery")));
		return result;
	}

	/** A weight record of A2 and generic fat scales, in the layout of the fat-scale records. */
	public static WeightData_A2 parseWeightA2(byte[] data)
	{
		HandlerMessage msg = new HandlerMessage();
		msg.setData(HexUtils.toHexString(data));
		msg.setLsDevice(new LsDeviceInfo());
		WeightData_A2 result = (WeightData_A2) MeasurementParser.parseObject(WeightData_A2.class, msg);
		result.setUtc(Long.parseLong(field(HexUtils.toHexString(data), layout("fatScalData"), "utc")));
		return result;
	}

	/** The body composition of an append record added to the weight record (a new one if null). */
	public static WeightData_A2 parseAppendA2(WeightData_A2 weight, byte[] data)
	{
		return parseAppend(weight == null ? new WeightData_A2() : weight, data);
	}

	public static WeightData_A3 parseAppendA3(WeightData_A3 weight, byte[] data)
	{
		return parseAppend(weight == null ? new WeightData_A3() : weight, data);
	}

	private static <T extends BaseWeightData> T parseAppend(T result, byte[] data)
	{
		String hex = HexUtils.toHexString(data);
		FieldLayout layout = layout("appendData");
		String[] names = { "basalMetabolism", "bodyFatRatio", "bodyWaterRatio", "boneDensity", "muscleMassRatio" };
		double[] values = new double[names.length];
		for (int i = 0; i < names.length; i++)
			values[i] = toDouble(field(hex, layout, names[i]));
		result.setBasalMetabolism(values[0]);
		result.setBodyFatRatio(values[1]);
		result.setBodyWaterRatio(values[2]);
		result.setBoneDensity(values[3]);
		result.setMuscleMassRatio(values[4]);
		return result;
	}

	/** An A3 weight record: flags, weight, utc, impedance, user, status (as the fat-scale status byte). */
	public static WeightData_A3 parseWeightA3(byte[] data)
	{
		String hex = HexUtils.toHexString(data);
		FieldLayout layout = layout("weightA3");
		String status = field(hex, layout, "measurementStatus");
		if (status == null || status.isEmpty())
			return null;
		String[] bits = status.split(",");
		WeightData_A3 result = new WeightData_A3();
		result.setWeight(toDouble(field(hex, layout, "weight")));
		result.setUtc(Long.parseLong(field(hex, layout, "utc")));
		result.setDate(formatDate(result.getUtc(), "yyyy-MM-dd HH:mm:ss"));
		result.setImpedance(toDouble(field(hex, layout, "impedance")));
		result.setUserId(toInt(field(hex, layout, "userId")));
		result.setWeightStatus(toInt(bits[0]));
		result.setImpedanceStatus(toInt(bits[1]));
		result.setAppendMeasurement("1".equals(bits[2]));
		return result;
	}

	/** A blood-pressure record: flags (bit 0: kPa, else mmHg), pressures, utc, pulse, user, status (bit 2: irregular pulse). */
	public static BloodPressureData parseBloodPressure(byte[] data)
	{
		String hex = HexUtils.toHexString(data);
		FieldLayout layout = layout("bloodPressure");
		BloodPressureData result = new BloodPressureData();
		result.setUnit((toInt(field(hex, layout, "cmd")) & 0x01) == 1 ? "kPa" : "mmHg");
		result.setSystolic((float) toDouble(field(hex, layout, "systolic")));
		result.setDiastolic((float) toDouble(field(hex, layout, "diastolic")));
		result.setMeanArterialPressure((float) toDouble(field(hex, layout, "meanArterialPressure")));
		result.setUtc(Long.parseLong(field(hex, layout, "utc")));
		result.setDate(formatDate(result.getUtc(), "yyyy-MM-dd HH:mm:ss"));
		result.setPulseRate((float) toDouble(field(hex, layout, "pulseRate")));
		result.setUserId(toInt(field(hex, layout, "userId")));
		result.setIrregularPulse((toInt(field(hex, layout, "status")) & 0x04) != 0);
		return result;
	}

	private static final String[] KITCHEN_UNITS = { "g", "lb:oz", "ml", "fl.oz", "milk ml" };

	/** A kitchen-scale record: flags (bits 0-2: unit), weight, section weight, countdown, battery, status bits. */
	public static KitchenScaleData parseKitchenScale(byte[] data)
	{
		String hex = HexUtils.toHexString(data);
		FieldLayout layout = layout("kitchenScale");
		KitchenScaleData result = new KitchenScaleData();
		int unit = toInt(field(hex, layout, "cmd")) & 0x07;
		result.setUnit(unit < KITCHEN_UNITS.length ? KITCHEN_UNITS[unit] : String.valueOf(unit));
		result.setWeight(toDouble(field(hex, layout, "weight")));
		result.setSectionWeight(toInt(field(hex, layout, "sectionWeight")));
		result.setCountDownSeconds(toInt(field(hex, layout, "countDownSeconds")));
		result.setBattery(toInt(field(hex, layout, "battery")));
		int status = toInt(field(hex, layout, "status"));
		List<Integer> bits = new ArrayList<>();
		for (int i = 0; i < 8; i++)
			if ((status & (1 << i)) != 0)
				bits.add(i);
		result.setMeasureStatus(bits);
		return result;
	}

	/** The 0xC0 push of A3 scales: user number, sex, age, height (m), athlete level. */
	public static WeightUserInfo parseWeightUserInfo(byte[] data)
	{
		String hex = HexUtils.toHexString(data);
		FieldLayout layout = layout("weightUserInfo");
		WeightUserInfo result = new WeightUserInfo();
		result.setUserNumber(toInt(field(hex, layout, "userNumber")));
		result.setSex(toInt(field(hex, layout, "sex")));
		result.setAge(toInt(field(hex, layout, "age")));
		result.setHeight((float) toDouble(field(hex, layout, "height")));
		result.setAthleteLevel(toInt(field(hex, layout, "athleteLevel")));
		return result;
	}

	/** A user entry of a scale's user list: command byte, user number, name in ASCII (zero padded). */
	public static int parseUserNumber(byte[] data)
	{
		return data != null && data.length > 1 ? data[1] & 0xff : 0;
	}

	public static String parseUserName(byte[] data)
	{
		if (data == null || data.length <= 2)
			return "";
		return new String(data, 2, data.length - 2, StandardCharsets.US_ASCII).replace("\u0000", "").trim();
	}

	/** The utc (seconds) in the pattern, in the default time zone. */
	public static String formatDate(long utc, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(utc * 1000));
	}

	/** The offset in hours of a time-zone code: "38" (56) gives 2.0, "2A" (42) gives -1.5. */
	public static float parseTimeZone(String code)
	{
		return (Integer.parseInt(code, 16) - 48) / 4f;
	}

	/** The time-zone code of an offset in quarter hours given as a signed hex byte ("20": +8 h gives "50"). */
	public static String formatTimeZone(String quarterHours)
	{
		return HexUtils.padLeft(Integer.toHexString(48 + (byte) Integer.parseInt(quarterHours, 16)), 2).toUpperCase();
	}

	public static int getYear()
	{
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int getMonth()
	{
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int getDay()
	{
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int getHour()
	{
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public static int getMinute()
	{
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	public static int getSecond()
	{
		return Calendar.getInstance().get(Calendar.SECOND);
	}
}
