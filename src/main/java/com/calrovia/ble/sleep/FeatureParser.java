/*
 * Decodes small device reads, notifications and firmware file names into beans and plain numbers.
 * Every method is static and keeps no state. Bytes are read unsigned with & 0xff, and multi-byte
 * fields are read big-endian. Short or missing input gives null, a default-filled bean or 0 rather
 * than an exception. The one exception is the config type, whose hex code goes straight to
 * Integer.parseInt.
 */
package com.calrovia.ble.sleep;

import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.DeviceFeature;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerVoltage;
import com.calrovia.ble.bean.SportsModeData;
import com.calrovia.ble.bean.WeightInitForA6;
import com.calrovia.ble.bean.WeightScaleTarget;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.PacketProfile;

/**
 * Decoders of the small device reads and notifications: feature, voltage, sports-mode request,
 * config type, A6 init request and properties, and the models a firmware file name carries.
 */
public class FeatureParser
{
	/** Battery voltages (V) taken as empty and full. */
	public static final float BATTERY_EMPTY_VOLTAGE = 3.4f;
	/**
	 * Both voltages bound getBatteryPercent's linear scale, so the 0.8 V between them maps to 100
	 * percent.
	 */
	public static final float BATTERY_FULL_VOLTAGE  = 4.2f;

	/** The battery level in percent, linear between the empty and full voltage. */
	public static int getBatteryPercent(LsDeviceInfo deviceInfo, float voltage)
	{
		// Worked: 3.8 V gives (3.8 - 3.4) * 100 / 0.8 = 50.
		float percent = (voltage - BATTERY_EMPTY_VOLTAGE) * 100 / (BATTERY_FULL_VOLTAGE - BATTERY_EMPTY_VOLTAGE);
		// The value is clamped before rounding, so 4.5 V (137.5) gives 100 and 3.0 V (-50) gives
		// 0.
		return Math.round(Math.max(0, Math.min(100, percent)));
	}

	/** current of total in whole percent; 0 for a total of 0. */
	public static int calculatePercent(int total, int current)
	{
		// The product is taken in long, so a large current times 100 cannot overflow before the
		// division; 3 of 8 gives 300 / 8 = 37, truncated.
		return total <= 0 ? 0 : (int) ((long) current * 100 / total);
	}

	/** The feature read: bit 0 binding supported, bit 1 unbinding supported. Null for no data. */
	public static DeviceFeature parseFeature(byte[] data)
	{
		if (data == null || data.length == 0)
			return null;
		// All bytes go through bytesToInt big-endian, so {0x00, 0x03} gives 3, with both bits set.
		return new DeviceFeature(HexUtils.bytesToInt(data));
	}

	/**
	 * The voltage read: a single byte is the device's own percentage (flag 2); longer reads are flag,
	 * voltage in mV (two bytes) and, when present, the percentage.
	 */
	public static PedometerVoltage parseVoltage(byte[] data)
	{
		if (data == null || data.length == 0)
			return new PedometerVoltage(0, 0, 0);
		// One or two bytes carry no voltage: the result is flag 2, voltage 0 and byte 0 as the
		// percentage, and a second byte is ignored.
		if (data.length < 3)
			return new PedometerVoltage(2, 0, data[0] & 0xff);
		// Bytes 1 and 2 are big-endian millivolts: 0x0F 0xA0 is 4000 mV, stored as 4.0 V.
		float value = (((data[1] & 0xff) << 8) | (data[2] & 0xff)) / 1000f;
		// A fourth byte is the percentage; exactly three bytes give 0.
		return new PedometerVoltage(data[0] & 0xff, value, data.length > 3 ? data[3] & 0xff : 0);
	}

	/** A sports-mode request: command, request type, sport status, sports type. Null if shorter. */
	public static SportsModeData parseSportsModeData(String hex)
	{
		byte[] data = HexUtils.hexToBytes(hex);
		// hexToBytes gives null only for null text, so this covers a missing request as well as
		// one under four bytes.
		if (data == null || data.length < 4)
			return null;
		SportsModeData result = new SportsModeData();
		result.setRequestType(data[1] & 0xff);
		result.setSportStatus(data[2] & 0xff);
		result.setSportsType(data[3] & 0xff);
		// Byte 0, the command, has no field of its own and is kept only in the whole array.
		result.setData(data);
		return result;
	}

	/** The config type of its hex code, or null for an unknown code. */
	public static DeviceConfigInfoType parseConfigInfoType(String code)
	{
		// Integer.parseInt throws NumberFormatException for null or non-hex text, so only a
		// well-formed code reaches the search.
		int value = Integer.parseInt(code, 16);
		// A linear search of the enum: the first constant whose value matches wins, so "0A" finds
		// a type of value 10.
		for (DeviceConfigInfoType type : DeviceConfigInfoType.values())
			if (type.getValue() == value)
				return type;
		return null;
	}

	/**
	 * An A6 property push: user number, then the user's target as a 32-bit decimal float. Null when
	 * the data is shorter.
	 */
	public static BaseDeviceProperty parseProperty(PacketProfile profile, byte[] data, LsDeviceInfo deviceInfo)
	{
		if (data == null || data.length < 5)
			return null;
		// Bytes 2 to 4 are an unsigned 24-bit mantissa and byte 1 is a signed power of ten: 0xFE
		// (-2) with 0x001770 (6000) gives 60.0.
		int mantissa = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		return new WeightScaleTarget(data[0] & 0xff, (float) (mantissa * Math.pow(10, data[1])));
	}

	/**
	 * An A6 init request: command (two bytes), then the flags of what the device asks for (bit 0 utc,
	 * bit 1 time zone, bit 2 time stamp, bit 3 MTU, bit 4 slave latency, bit 5 supervisory timeout),
	 * then MTU, latency and timeout (two bytes each) as flagged.
	 */
	public static WeightInitForA6 parseWeightInit(byte[] data)
	{
		WeightInitForA6 init = new WeightInitForA6();
		// Fewer than three bytes carry no flags, so the init comes back with its defaults
		// untouched.
		if (data == null || data.length < 3)
			return init;
		// Byte 2 follows the two command bytes; bits 3 to 5 also decide which two-byte values
		// follow and where they sit.
		int flags = data[2] & 0xff;
		init.setSettingUtc((flags & 0x01) != 0);
		init.setSettingTimeZone((flags & 0x02) != 0);
		init.setSettingTimeStamp((flags & 0x04) != 0);
		// index moves only past a value that was read, so a value whose flag is clear takes no
		// room; with flags 0x28 the MTU is at bytes 3-4 and the timeout at 5-6.
		int index = 3;
		// A flagged value the data is too short for is skipped, and its setter is never called.
		if ((flags & 0x08) != 0 && data.length >= index + 2)
		{
			init.setMtu(((data[index] & 0xff) << 8) | (data[index + 1] & 0xff));
			index += 2;
		}
		if ((flags & 0x10) != 0 && data.length >= index + 2)
		{
			init.setSlaveLatency(((data[index] & 0xff) << 8) | (data[index + 1] & 0xff));
			index += 2;
		}
		if ((flags & 0x20) != 0 && data.length >= index + 2)
			init.setSupervisoryTimeOut(((data[index] & 0xff) << 8) | (data[index + 1] & 0xff));
		return init;
	}

	/**
	 * A firmware file is named "checkModel_updateModel[_...]", the update model in hex: the update
	 * model, or 0 when the name has none.
	 */
	public static int parseUpdateModel(String fileName)
	{
		// A null name is treated as a name without parts and gives 0.
		String[] parts = fileName == null ? new String[0] : fileName.split("_");
		try
		{
			// Everything from the first '.' of the second part is cut, so "A1_1F.bin" gives "1F",
			// which is 31. A name without "_" has one part and gives 0.
			return parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\..*", ""), 16) : 0;
		} catch (NumberFormatException e)
		{
			// A second part that is not hex, such as "A1_X2", also gives 0.
			return 0;
		}
	}

	/** The check model of a firmware file name, or null when it has no "_". */
	public static String parseCheckModel(String fileName)
	{
		// An index of 0 counts as no "_", so "_1F" has no check model and gives null.
		if (fileName == null || fileName.indexOf('_') <= 0)
			return null;
		// Only the text before the first "_" is kept, so "A1_1F_B" gives "A1".
		return fileName.substring(0, fileName.indexOf('_'));
	}
}
