/*
 * Static, stateless encoders that turn settings and protocol replies into the bytes the core
 * writes. Every method starts a fresh Packet, adds fields in wire order and returns its bytes. A
 * check that fails before or while adding returns null, so a caller never gets a half-built
 * command. Times, repeat days and vibration share helpers, so every push encodes them alike. Hex
 * text passes through hexOrNull, and only the broadcast id draws on the shared SecureRandom.
 */
package com.calrovia.ble.worker;

import com.calrovia.ble.bean.BehaviorRemindInfo;
import com.calrovia.ble.bean.DeviceFunctionInfo;
import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerAntiLostInfo;
import com.calrovia.ble.bean.PedometerCallReminderInfo;
import com.calrovia.ble.bean.PedometerEncourage;
import com.calrovia.ble.bean.PedometerEventReminder;
import com.calrovia.ble.bean.PedometerHeartRateAlert;
import com.calrovia.ble.bean.PedometerNightMode;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerSportsInfo;
import com.calrovia.ble.bean.PedometerSwimmingInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PedometerWeather;
import com.calrovia.ble.bean.WeightInitForA6;
import com.calrovia.ble.bean.constant.BindUserState;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceLanguage;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.bean.constant.HeartRateDetectionMode;
import com.calrovia.ble.bean.constant.HourSystem;
import com.calrovia.ble.bean.constant.LengthUnit;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.PedometerScreenMode;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.PedometerWearingStyles;
import com.calrovia.ble.bean.constant.SportsMode;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.sleep.HexUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.List;

/**
 * Builds the bytes the core writes to a device.
 * <ul>
 * <li>Settings pushed to a pedometer: the push's command code (PacketProfile) comes first, then the
 * values, one byte each unless noted. A time "HH:mm" is written as hour and minute, a repeat as the
 * WeekDay mask. A null or invalid setting gives null.</li>
 * <li>The replies of the A5 workers (flag first; the worker adds the frame), the A6 commands (16-bit
 * command code first; the caller splits them into frames) and the commands of the A2/A3 scales
 * (command byte first).</li>
 * </ul>
 */
public class DeviceCommandEncoder {

	// A6 commands the phone writes; the device answers a command with the code | 0x8000
	private static final int A6_AUTH_RESPONSE = 0x0001;
	/**
	 * A6 codes go out as the first two bytes, big-endian through putInt(code, 2), so
	 * A6_INIT_RESPONSE is written as 00 02.
	 */
	private static final int A6_INIT_RESPONSE = 0x0002;
	private static final int A6_REGISTER = 0x0003;
	private static final int A6_BIND_NOTICE = 0x0004;
	private static final int A6_UNBIND_NOTICE = 0x0005;
	private static final int A6_START_MEASURE = 0x0007;

	// A2/A3 commands; the device sends 0xA0 password, 0xA1 random number, 0xC3 unit result
	private static final int A3_XOR_RESULT = 0x20;
	/**
	 * Each A2/A3 code is the single first byte of its command.
	 */
	private static final int A3_BROADCAST_ID = 0x21;
	private static final int A3_BIND_USER = 0x22;
	private static final int A3_UNBIND_USER = 0x23;
	private static final int A3_DEVICE_UNIT = 0x43;

	// the list type of the alarm and sedentary lists
	private static final int LIST_TYPE = 0x01;

	/** Flags of the A6 init response: which values follow, in this order. */
	private static final int INIT_FLAG_UTC = 0x01;
	/**
	 * The flags are ORed together, so UTC with MTU gives 0x09, and the values follow in bit order.
	 */
	private static final int INIT_FLAG_TIME_ZONE = 0x02;
	private static final int INIT_FLAG_TIME_STAMP = 0x04;
	private static final int INIT_FLAG_MTU = 0x08;

	/**
	 * One shared generator; only createBroadcastIdCommand draws from it.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The hour of a time "HH:mm", or -1 when the text is no valid time. */
	public static int getHour(String time) {
		return parseTime(time, 0, 23);
	}

	/** The minute of a time "HH:mm", or -1 when the text is no valid time. */
	public static int getMinute(String time) {
		return parseTime(time, 1, 59);
	}

	private static int parseTime(String time, int part, int max) {
		if (time == null) {
			return -1;
		}
		// The text is trimmed and split on ':', so " 7:05 " gives hour 7 and minute 5; "7:05:00"
		// or "7" has the wrong number of parts and gives -1 for both.
		String[] parts = time.trim().split(":");
		if (parts.length != 2) {
			return -1;
		}
		try {
			int value = Integer.parseInt(parts[part].trim());
			// The range check runs after parsing, so "24:00" gives hour -1 while its minute is
			// still 0; callers must check both parts, as putTime does.
			return (value < 0 || value > max) ? -1 : value;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The days ORed into one mask (Monday bit 0 to Sunday bit 6); none gives 0. */
	public static byte getRepeatDayMask(List<WeekDay> days) {
		int mask = 0;
		if (days != null) {
			for (WeekDay day : days) {
				// Null days are skipped, and a repeated day ORs the same bit again without
				// changing the mask.
				if (day != null) {
					mask |= day.getValue();
				}
			}
		}
		// Only the low 8 bits survive the cast, which is enough for seven days.
		return (byte) mask;
	}

	/**
	 * Alarm clocks: switch, list type 1, count, then per alarm index, enable, hour, minute, repeat
	 * mask, vibration mode, duration (at most 60), intensity 1 and 2. Switched off, a missing list
	 * sends no alarm.
	 */
	public static byte[] encodeAlarmClock(boolean isOpen, List<PedometerAlarmClock> alarmClocks) {
		int count = alarmClocks == null ? 0 : alarmClocks.size();
		// Switched on, at least one alarm is needed; switched off with none, the packet is the
		// code, 0, list type 1 and count 0.
		if (isOpen && count == 0) {
			return null;
		}
		Packet packet = new Packet(PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER).put(isOpen).put(LIST_TYPE)
				.put(count);
		for (int i = 0; i < count; i++) {
			PedometerAlarmClock clock = alarmClocks.get(i);
			// The chain stops at the first null clock or invalid time and the whole packet is
			// dropped, so a command with only some of its alarms is never returned.
			if (clock == null || !packet.put(i).put(clock.isEnableSwitch()).putTime(clock.getTime())) {
				return null;
			}
			packet.put(getRepeatDayMask(clock.getRepeatDay()));
			// The duration is capped at 60, so an alarm asking for 90 is sent with 60.
			packet.putVibration(clock.getVibrationMode(), Math.min(clock.getVibrationDuration(), 60),
					clock.getVibrationIntensity1(), clock.getVibrationIntensity2());
		}
		return packet.toBytes();
	}

	/**
	 * Sedentary reminders: switch (on when asked and any item is on), list type 1, count, then per
	 * item index, enable, start and end time, repeat mask, vibration mode, duration, intensity 1 and 2.
	 */
	public static byte[] encodeSedentary(boolean isOpen, List<PedometerSedentaryInfo> items) {
		if (items == null || items.isEmpty()) {
			return null;
		}
		boolean anyOn = false;
		// The rows are built separately because the leading switch byte depends on every item's
		// enable flag, known only after the loop.
		Packet rows = new Packet();
		for (int i = 0; i < items.size(); i++) {
			PedometerSedentaryInfo item = items.get(i);
			if (item == null || !rows.put(i).put(item.isEnableSedentaryReminder())
					.putTime(item.getReminderStartTime()) || !rows.putTime(item.getReminderEndTime())) {
				return null;
			}
			anyOn |= item.isEnableSedentaryReminder();
			rows.put(getRepeatDayMask(item.getRepeatDay()));
			rows.putVibration(item.getVibrationMode(), item.getVibrationDuration(), item.getVibrationIntensity1(),
					item.getVibrationIntensity2());
		}
		// Asked on with every item disabled, the switch still goes as 0; the rows follow the
		// count.
		return new Packet(PacketProfile.PUSH_SEDENTARY_TO_PEDOMETER).put(isOpen && anyOn).put(LIST_TYPE).put(items.size())
				.put(rows.toBytes()).toBytes();
	}

	/** Call reminder: switch, delay, vibration mode, vibration time, intensity 1 and 2. */
	public static byte[] encodeCallRemind(boolean isOpen, PedometerCallReminderInfo setting) {
		if (setting == null) {
			return null;
		}
		// After the code come the switch and the delay, then mode, time and both intensities
		// through putVibration.
		return new Packet(PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER).put(isOpen).put(setting.getVibrationDelay())
				.putVibration(setting.getVibrationMode(), setting.getVibrationTime(), setting.getVibrationIntensity1(),
						setting.getVibrationIntensity2())
				.toBytes();
	}

	/** Message reminder: the call reminder's command with only the switch and the message type. */
	public static byte[] encodeMessageRemind(boolean isOpen, MessageType messageType) {
		if (messageType == null) {
			return null;
		}
		// Two bytes follow the code: the switch, then the MessageType value.
		return new Packet(PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER).put(isOpen).put(messageType.getValue())
				.toBytes();
	}

	/** Heart-rate detection: switch, then the start and end of the period without detection. */
	public static byte[] encodeHeartRateDetection(boolean isAutoCheck, String startTime, String endTime) {
		Packet packet = new Packet(PacketProfile.PUSH_HEART_RATE_DETECTION_PEDOMETER).put(isAutoCheck);
		// Both times must be valid; an invalid start skips the end time, and the half-filled
		// packet is dropped.
		return packet.putTime(startTime) && packet.putTime(endTime) ? packet.toBytes() : null;
	}

	/** Anti-lost: the switch. */
	public static byte[] encodeAntiLostInfo(PedometerAntiLostInfo setting) {
		if (setting == null) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_ANTI_LOST).put(setting.isEnableAntiLost()).toBytes();
	}

	/**
	 * User info, for the push and for the answer to the device-info request: weight (kg) and height
	 * (m) as FLOAT, target state, then the week target (an int for steps, else a FLOAT).
	 */
	public static byte[] buildUserInfo(PedometerUserInfo userInfo) {
		// Without a target state no week target can be chosen, so nothing is built.
		if (userInfo == null || userInfo.getTargetState() == null) {
			return null;
		}
		Packet packet = new Packet(PacketProfile.PUSH_USER_INFO_TO_PEDOMETER);
		// FLOAT fields: 60 kg gives FE 00 17 70 (6000), and 1.7 m gives FE 00 00 AA (170).
		if (!packet.putFloat(userInfo.getWeight()) || !packet.putFloat(userInfo.getHeight())) {
			return null;
		}
		PedometerTargetState state = userInfo.getTargetState();
		packet.put(state.getValue());
		boolean valid;
		switch (state) {
		case STEP:
			// Steps go as a plain 4-byte int, so 70000 is 00 01 11 70; a negative count is still
			// written but marks the packet invalid, and null comes back.
			valid = userInfo.getWeekTargetSteps() >= 0;
			packet.putInt(userInfo.getWeekTargetSteps(), 4);
			break;
		case CALORIES_KAL:
			valid = packet.putFloat(userInfo.getWeekTargetCalories());
			break;
		case DISTANCE_M:
			valid = packet.putFloat(userInfo.getWeekTargetDistance());
			break;
		default:
			// Any other state, not only exercise amount, sends the exercise-amount target.
			valid = packet.putFloat(userInfo.getWeekTargetExerciseAmount());
			break;
		}
		return valid ? packet.toBytes() : null;
	}

	/** The user info sent when none is stored: 60 kg, 1.70 m, 70000 steps a week. */
	public static PedometerUserInfo getDefaultUserInfo() {
		PedometerUserInfo userInfo = new PedometerUserInfo();
		userInfo.setWeight(60f);
		userInfo.setHeight(1.7f);
		userInfo.setTargetState(PedometerTargetState.STEP);
		userInfo.setWeekTargetSteps(70000);
		return userInfo;
	}

	/** Heart-rate range: minimum and maximum, 0 &lt; min &lt; max &lt; 256. */
	public static byte[] encodeHeartRateRange(int heartRateMin, int heartRateMax) {
		// Both bounds must fit one unsigned byte, with min strictly below max: 60 and 180 pass,
		// while 0 and 180 or 180 and 180 give null.
		if (heartRateMin <= 0 || heartRateMax <= heartRateMin || heartRateMax > 0xFF) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_MOMBO_PLUS_HEART_RATE_RANGE).put(heartRateMin).put(heartRateMax)
				.toBytes();
	}

	/** Heart-rate zones for an age: the maximum age, the count, then each zone bound (Integer). */
	public static byte[] encodeHeartRateRangeForAge(int maxAge, List rangeList) {
		if (maxAge <= 0 || maxAge > 0xFF) {
			return null;
		}
		Packet packet = new Packet(PacketProfile.PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE).put(maxAge);
		// putByteList adds the count and the values; one bad element makes it false, and the part
		// already built is dropped.
		return packet.putByteList(rangeList) ? packet.toBytes() : null;
	}

	/** Page order: the count, then the page numbers (Integer). */
	public static byte[] encodePageSequence(List pages) {
		Packet packet = new Packet(PacketProfile.PUSH_PAGE_CUSTOM);
		return packet.putByteList(pages) ? packet.toBytes() : null;
	}

	/** Sports recognised automatically: a mask with bit n for the sport of ordinal n. */
	public static byte[] encodeAutoRecognition(List<PedometerSportsType> sports) {
		if (sports == null) {
			return null;
		}
		int mask = 0;
		for (PedometerSportsType sport : sports) {
			if (sport == null) {
				return null;
			}
			// One bit per sport ordinal: ordinals 0 and 3 give 0x0009, written 00 09. Only
			// ordinals 0 to 15 land in the two bytes putInt writes.
			mask |= 1 << sport.ordinal();
		}
		return new Packet(PacketProfile.PUSH_AUTO_RECOGNITION).putInt(mask, 2).toBytes();
	}

	/** Behaviour reminder: type, enable, start and end time, interval (minutes, 2 bytes), repeat mask. */
	public static byte[] encodeBehaviorRemind(BehaviorRemindInfo setting) {
		if (setting == null || setting.getIntervalTime() < 0) {
			return null;
		}
		Packet packet = new Packet(PacketProfile.PUSH_BEHAVIOR_REMINDER).put(setting.getRemindType())
				.put(setting.isEnable());
		if (!packet.putTime(setting.getStartTime()) || !packet.putTime(setting.getEndTime())) {
			return null;
		}
		// The interval goes in two big-endian bytes, so 90 minutes is 00 5A.
		return packet.putInt(setting.getIntervalTime(), 2).put(getRepeatDayMask(setting.getRepeatDay())).toBytes();
	}

	/** Event reminder: index, enable, time, repeat mask, vibration mode, then the text's length and UTF-8 bytes. */
	public static byte[] encodeEventReminder(PedometerEventReminder setting) {
		if (setting == null) {
			return null;
		}
		Packet packet = new Packet(PacketProfile.PUSH_EVENT_REMINDER).put(setting.getIndex()).put(setting.isEnable());
		if (!packet.putTime(setting.getTime())) {
			return null;
		}
		// A null vibration mode is sent as continuous vibration through modeOf.
		packet.put(getRepeatDayMask(setting.getRepeatDay())).put(modeOf(setting.getVibrationMode()));
		// Null content is sent as length 0 with no text.
		byte[] text = setting.getContent() == null ? new byte[0]
				: setting.getContent().getBytes(Charset.forName("UTF-8"));
		// The length byte counts UTF-8 bytes, not characters, so text over 255 bytes gives null;
		// 100 characters of three bytes each would be 300.
		return text.length > 0xFF ? null : packet.put(text.length).put(text).toBytes();
	}

	/** Encourage: enable, target state, target value (4 bytes). */
	public static byte[] encodeEncourage(PedometerEncourage setting) {
		if (setting == null || setting.getTargetState() == null || setting.getTargetValue() < 0) {
			return null;
		}
		// The target value goes in four big-endian bytes after the state's value.
		return new Packet(PacketProfile.PUSH_ENCOURAGE_MULTI).put(setting.isEnable())
				.put(setting.getTargetState().getValue()).putInt(setting.getTargetValue(), 4).toBytes();
	}

	/** Step goal: switch and the daily steps (4 bytes). */
	public static byte[] encodeStepGoal(boolean isOpen, int stepGoal) {
		// A goal of 0 or less is refused; 10000 steps go as 00 00 27 10.
		if (stepGoal <= 0) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_MOMBO_PLUS_ENCOURAGE_INFO).put(isOpen).putInt(stepGoal, 4).toBytes();
	}

	/** Heart-rate alert: enable, lowest and highest rate, 0 &lt; min &lt; max &lt; 256. */
	public static byte[] encodeHeartRateAlert(PedometerHeartRateAlert setting) {
		if (setting == null || setting.getMinHeartRate() <= 0 || setting.getMaxHeartRate() <= setting.getMinHeartRate()
				|| setting.getMaxHeartRate() > 0xFF) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_HEART_RATE_ALERT).put(setting.isEnable()).put(setting.getMinHeartRate())
				.put(setting.getMaxHeartRate()).toBytes();
	}

	/** Night mode: switch, start and end time. */
	public static byte[] encodeNightMode(boolean isOpen, PedometerNightMode setting) {
		if (setting == null) {
			return null;
		}
		Packet packet = new Packet(PacketProfile.PUSH_ATNIGHT).put(isOpen);
		return packet.putTime(setting.getStartTime()) && packet.putTime(setting.getEndTime()) ? packet.toBytes() : null;
	}

	/** Sports info: the sport (ordinal) and whether it is shown. */
	public static byte[] encodeSportsInfo(PedometerSportsInfo setting) {
		if (setting == null || setting.getSportsType() == null) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_SPORTS_INFO).put(setting.getSportsType().ordinal()).put(setting.isEnable())
				.toBytes();
	}

	/** Swimming: pool length (2 bytes) and its unit. */
	public static byte[] encodeSwimmingInfo(PedometerSwimmingInfo setting) {
		if (setting == null || setting.getPoolLength() <= 0 || setting.getPoolLength() > 0xFFFF
				|| setting.getLengthUnit() == null) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_SWIMMING_INFO).putInt(setting.getPoolLength(), 2)
				.put(setting.getLengthUnit().getValue()).toBytes();
	}

	/** Weather: state, lowest and highest temperature (signed), air quality index (2 bytes). */
	public static byte[] encodeWeather(PedometerWeather weather) {
		if (weather == null || weather.getAqi() < 0 || weather.getLowTemperature() > weather.getHighTemperature()
				|| weather.getLowTemperature() < Byte.MIN_VALUE || weather.getHighTemperature() > Byte.MAX_VALUE) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_WEATHER).put(weather.getWeatherState()).put(weather.getLowTemperature())
				.put(weather.getHighTemperature()).putInt(weather.getAqi(), 2).toBytes();
	}

	/** Dial style number. */
	public static byte[] encodeDialPeace(int dialPeace) {
		// The style must fit one unsigned byte, 0 to 255.
		return dialPeace < 0 || dialPeace > 0xFF ? null
				: new Packet(PacketProfile.PUSH_CLOCK_DIA_STYLE).put(dialPeace).toBytes();
	}

	/** Function switch: the function and its state. */
	public static byte[] encodeFunctionInfo(DeviceFunctionInfo setting) {
		if (setting == null || setting.getType() == null) {
			return null;
		}
		return new Packet(PacketProfile.PUSH_FUNCTION_SWITCH).put(setting.getType().getValue()).put(setting.isEnable())
				.toBytes();
	}

	/**
	 * This and the one-value pushes below write the code, then the enum's value as one byte; a
	 * null enum gives null.
	 */
	public static byte[] encodeLengthUnit(LengthUnit unit) {
		return unit == null ? null : new Packet(PacketProfile.PUSH_UNIT).put(unit.getValue()).toBytes();
	}

	public static byte[] encodeLanguage(DeviceLanguage language) {
		return language == null ? null : new Packet(PacketProfile.PUSH_LANGUAGE).put(language.getValue()).toBytes();
	}

	public static byte[] encodeTimeFormat(HourSystem hourSystem) {
		return hourSystem == null ? null
				: new Packet(PacketProfile.PUSH_TIME_FORMAT).put(hourSystem.getValue()).toBytes();
	}

	public static byte[] encodeHeartDetectionMode(HeartRateDetectionMode mode) {
		return mode == null ? null : new Packet(PacketProfile.PUSH_HEART_DETECTION).put(mode.getValue()).toBytes();
	}

	public static byte[] encodeScreenMode(PedometerScreenMode mode) {
		return mode == null ? null : new Packet(PacketProfile.PUSH_SCREEN_MODE).put(mode.getValue()).toBytes();
	}

	public static byte[] encodeWearingStyles(PedometerWearingStyles style) {
		return style == null ? null : new Packet(PacketProfile.PUSH_WEARING_WAY).put(style.getValue()).toBytes();
	}

	/** Phone GPS state: 1 on, 0 off. */
	public static byte[] encodeGpsState(boolean isOpened) {
		return new Packet(PacketProfile.PUSH_GPS_STATE).put(isOpened).toBytes();
	}

	/** A device message carries its own bytes, command first. */
	public static byte[] encodeDeviceMessage(DeviceMessage message) {
		return message == null ? null : message.getData();
	}

	/**
	 * A weight-scale config, sent as a config query: type code, then the unit (a DeviceUnit) or the
	 * user whose records are cleared (an Integer; null clears all, 0).
	 */
	public static BasePushMessage createConfigMessage(DeviceConfigInfoType type, Object configInfo) {
		int value;
		// The config type and its object must match: a DeviceUnit for UPDATE_DEVICE_UNIT, an
		// Integer or null for CLEAR_USER_RECORDS; any other pairing gives null.
		if (DeviceConfigInfoType.UPDATE_DEVICE_UNIT == type && configInfo instanceof DeviceUnit) {
			value = ((DeviceUnit) configInfo).getUnitValue();
		} else if (DeviceConfigInfoType.CLEAR_USER_RECORDS == type
				&& (configInfo == null || configInfo instanceof Integer)) {
			// null means all users and is sent as 0; user 3 is sent as 3.
			value = configInfo == null ? 0 : (Integer) configInfo;
			if (value < 0 || value > 0xFF) {
				return null;
			}
		} else {
			return null;
		}
		BasePushMessage message = new BasePushMessage();
		message.setPushType(PacketProfile.QUERY_DEVICE_CONFIG_INFO);
		// The push type and the first data byte are both the config-query code; the config type's
		// own code is the next byte.
		message.setPushData(new Packet(PacketProfile.QUERY_DEVICE_CONFIG_INFO).put(type.getValue()).put(value).toBytes());
		return message;
	}

	/** Auth reply: the flag ("01" accepted, "00" refused), then the key of the login. */
	public static byte[] buildAuthResponse(String flag, String authKey) {
		// There is no command code because the worker adds the frame; putHex drops text that is
		// not whole hex bytes, so a null key leaves only the flag.
		return new Packet().putHex(flag).putHex(authKey).toBytes();
	}

	/** Auth ack of a refused login: the flag and the sequence number of the request. */
	public static byte[] buildAuthAck(String flag, int sequence) {
		// The sequence keeps its low 8 bits, so 257 goes as 01.
		return new Packet().putHex(flag).put(sequence).toBytes();
	}

	/** Data confirm: the flag and the command code being confirmed. */
	public static byte[] buildDataConfirm(String flag, String cmd) {
		return new Packet().putHex(flag).putHex(cmd).toBytes();
	}

	/** Data ack: the flag and the id of the packet. */
	public static byte[] buildDataAck(String flag, String packetId) {
		return new Packet().putHex(flag).putHex(packetId).toBytes();
	}

	/** Answer to a sports-mode request: the request's command, the mode, then the phone GPS state. */
	public static byte[] buildSportsModeResponse(String cmd, boolean gpsOpened, SportsMode mode) {
		// A null mode is sent as 0.
		return new Packet().putHex(cmd).put(mode == null ? 0 : mode.getValue()).put(gpsOpened).toBytes();
	}

	/**
	 * Answer to an ANCS request (frame number, length, command): the same frame number and command,
	 * carrying the auth key. A request shorter than 3 bytes gives null.
	 */
	public static byte[] buildCallResponse(byte[] request, String authKey) {
		if (request == null || request.length < 3) {
			return null;
		}
		// The key is turned into bytes first because the length byte must count the key plus the
		// command byte.
		byte[] key = new Packet().putHex(authKey).toBytes();
		// With key "0102" and request {07, xx, 05}, the result is {07, 03, 05, 01, 02}; the
		// request's byte 1 is replaced by the new length.
		return new Packet().put(request[0]).put(key.length + 1).put(request[2]).put(key).toBytes();
	}

	/** Auth response: accepted (1) or not, the 6-byte login user, then the mode (0 sync, 1 bind, 2 unbind). */
	public static byte[] buildAuthResponseCommand(boolean accepted, String logonUser, int mode) {
		// Layout: 00 01, the accepted byte, the login user's bytes as given in hex (nothing if it
		// is not hex), then the mode byte.
		return new Packet().putInt(A6_AUTH_RESPONSE, 2).put(accepted).putHex(logonUser).put(mode).toBytes();
	}

	/**
	 * Init response: a flag byte (INIT_FLAG_*), then only the values set on the init: UTC (seconds, 4
	 * bytes), time zone, time stamp (year 2 bytes, month, day, hour, minute, second), MTU (2 bytes).
	 */
	public static byte[] buildInitResponse(WeightInitForA6 init) {
		if (init == null) {
			return null;
		}
		// The flags follow only the init's own settings, so a time stamp with MTU gives 0x0C.
		int flags = (init.isSettingUtc() ? INIT_FLAG_UTC : 0) | (init.isSettingTimeZone() ? INIT_FLAG_TIME_ZONE : 0)
				| (init.isSettingTimeStamp() ? INIT_FLAG_TIME_STAMP : 0) | (init.isMtu() ? INIT_FLAG_MTU : 0);
		Packet packet = new Packet().putInt(A6_INIT_RESPONSE, 2).put(flags);
		if (init.isSettingUtc()) {
			// UTC seconds go as four big-endian bytes.
			packet.putInt(init.getUtc(), 4);
		}
		if (init.isSettingTimeZone()) {
			packet.put(init.getTimeZone());
		}
		if (init.isSettingTimeStamp()) {
			// The year takes two bytes; month, day, hour, minute and second take one byte each.
			packet.putInt(init.getYear(), 2).put(init.getMonth()).put(init.getDay()).put(init.getHour())
					.put(init.getMin()).put(init.getSecond());
		}
		if (init.isMtu()) {
			packet.putInt(init.getMtu(), 2);
		}
		return packet.toBytes();
	}

	/** Start measuring for a user: user number and start (1) or stop (0). */
	public static byte[] buildStartMeasure(int userNumber, boolean start) {
		return new Packet().putInt(A6_START_MEASURE, 2).put(userNumber).put(start).toBytes();
	}

	/** Register: the register state, then the device id as UTF-8 text (none when null). */
	public static byte[] buildRegisterCommand(String deviceId, DeviceRegisterState state) {
		// The state is sent as its ordinal, not a value of its own, and null is sent as 0.
		Packet packet = new Packet().putInt(A6_REGISTER, 2).put(state == null ? 0 : state.ordinal());
		// The id has no length byte, so it runs to the end of the command.
		return deviceId == null ? packet.toBytes() : packet.put(deviceId.getBytes(Charset.forName("UTF-8"))).toBytes();
	}

	/** Bind notice: paired (1) or not, and the confirm code the app gave. */
	public static byte[] buildBindNoticeCommand(PairedConfirmState state, int confirmCode) {
		// Only PAIRING_SUCCESS sends 1; any other state, null included, sends 0.
		return new Packet().putInt(A6_BIND_NOTICE, 2).put(PairedConfirmState.PAIRING_SUCCESS == state)
				.put(confirmCode).toBytes();
	}

	/** Unbind notice for a user. */
	public static byte[] buildUnbindNoticeCommand(BindUserState user) {
		// A null user sends 0 in place of its command.
		return new Packet().putInt(A6_UNBIND_NOTICE, 2).put(user == null ? 0 : user.getCommand()).toBytes();
	}

	/** The password (4 bytes, hex) XOR the random number the device sent; null without both. */
	public static byte[] getXorResultCommand(String password, byte[] randomNumber) {
		// Both must be exactly four bytes, the password as eight hex digits: "12345678" with
		// random 01 02 03 04 gives 20 13 36 55 7C.
		byte[] key = hexOrNull(password);
		if (key == null || key.length != 4 || randomNumber == null || randomNumber.length != 4) {
			return null;
		}
		Packet packet = new Packet().put(A3_XOR_RESULT);
		for (int i = 0; i < 4; i++) {
			// The bytes are sign-extended before the XOR, but put keeps only the low 8 bits, so
			// exactly the XOR of the two bytes is written.
			packet.put(key[i] ^ randomNumber[i]);
		}
		return packet.toBytes();
	}

	/** The broadcast id (4 bytes, hex) for the device to advertise; null when it is no such id. */
	public static byte[] getBroadcastIdCommand(String broadcastId) {
		byte[] id = hexOrNull(broadcastId);
		// A valid id gives 21 followed by its four bytes.
		return id == null || id.length != 4 ? null : new Packet().put(A3_BROADCAST_ID).put(id).toBytes();
	}

	/** A new random broadcast id; bytes 1 to 4 are the id. */
	public static byte[] createBroadcastIdCommand() {
		byte[] id = new byte[4];
		RANDOM.nextBytes(id);
		return new Packet().put(A3_BROADCAST_ID).put(id).toBytes();
	}

	/** Bind the phone's user to a device user number, with the user's name (UTF-8, at most 16 bytes). */
	public static byte[] getBindUserCommand(int userNumber, String userName) {
		byte[] name = userName == null ? new byte[0] : userName.getBytes(Charset.forName("UTF-8"));
		// The length byte is capped at 16 and the loop stops at the same 16 bytes, so a 20-byte
		// name is sent as 16 bytes.
		Packet packet = new Packet().put(A3_BIND_USER).put(userNumber).put(Math.min(name.length, 16));
		for (int i = 0; i < name.length && i < 16; i++) {
			packet.put(name[i]);
		}
		return packet.toBytes();
	}

	public static byte[] getUnbindUserCommand(int userNumber) {
		return new Packet().put(A3_UNBIND_USER).put(userNumber).toBytes();
	}

	/** The unit the device shows (DeviceUnit value); the device answers 0xC3. */
	public static byte[] getDeviceUnitCommand(int unitValue) {
		return new Packet().put(A3_DEVICE_UNIT).put(unitValue).toBytes();
	}

	private static int modeOf(VibrationMode mode) {
		// Shared by the alarm, sedentary, call and event pushes, so a missing mode means
		// continuous vibration in all of them.
		return mode == null ? VibrationMode.CONTINUOUS_VIBRATION.getValue() : mode.getValue();
	}

	private static byte[] hexOrNull(String hex) {
		// Only whole bytes of hex digits pass: "ABC" (odd length) or "0G" gives null, so
		// hexToBytes never gets a bad digit from here.
		return hex == null || !hex.matches("([0-9a-fA-F]{2})+") ? null : HexUtils.hexToBytes(hex);
	}

	/** Collects the bytes of one command. */
	private static class Packet {
		/**
		 * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so every put(int) writes one
		 * byte and 300 goes as 0x2C.
		 */
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Packet() {
		}

		Packet(PacketProfile command) {
			// The command code is always the first byte of a push.
			put(command.getCommndValue());
		}

		Packet put(int value) {
			out.write(value);
			return this;
		}

		Packet put(boolean value) {
			return put(value ? 1 : 0);
		}

		Packet put(byte[] values) {
			out.write(values, 0, values.length);
			return this;
		}

		/** Big-endian, in the given number of bytes. */
		Packet putInt(int value, int size) {
			for (int i = size - 1; i >= 0; i--) {
				// The most significant byte goes first: putInt(258, 2) writes 01 02, and bits
				// above the given size are dropped.
				put(value >> (8 * i));
			}
			return this;
		}

		/** Hex text as bytes; null or text that is no hex adds nothing. */
		Packet putHex(String hex) {
			byte[] bytes = hexOrNull(hex);
			return bytes == null ? this : put(bytes);
		}

		Packet putVibration(VibrationMode mode, int duration, int intensity1, int intensity2) {
			// Written in this order: mode, duration, intensity 1, intensity 2.
			return put(modeOf(mode)).put(duration).put(intensity1).put(intensity2);
		}

		/** Hour and minute of "HH:mm"; false (nothing added) when the time is invalid. */
		boolean putTime(String time) {
			int hour = getHour(time);
			int minute = getMinute(time);
			// Both parts are checked before anything is written, so false leaves the packet as it
			// was.
			if (hour < 0 || minute < 0) {
				return false;
			}
			put(hour).put(minute);
			return true;
		}

		/**
		 * A FLOAT: exponent -2 (0xFE), then the value times 100 in 3 bytes. False for negative or too
		 * large values.
		 */
		boolean putFloat(float value) {
			// The value is rounded to hundredths: 72.5 kg becomes 7250, written 00 1C 52.
			long mantissa = Math.round(value * 100d);
			// The range 0 to 0xFFFFFF allows values up to 167772.15.
			if (mantissa < 0 || mantissa > 0xFFFFFF) {
				return false;
			}
			// 0xFE is the exponent -2 as a signed byte.
			put(0xFE).putInt((int) mantissa, 3);
			return true;
		}

		/** The count, then each Integer element as one byte; false for a null, empty or invalid list. */
		boolean putByteList(List values) {
			// More than 255 elements cannot be counted in the one count byte.
			if (values == null || values.isEmpty() || values.size() > 0xFF) {
				return false;
			}
			put(values.size());
			for (Object value : values) {
				// A non-Integer or an element outside 0 to 255 returns false after the count and
				// earlier elements are already in; callers then drop the packet.
				if (!(value instanceof Integer) || (Integer) value < 0 || (Integer) value > 0xFF) {
					return false;
				}
				put((Integer) value);
			}
			return true;
		}

		byte[] toBytes() {
			// Returns everything put so far; each Packet serves one command.
			return out.toByteArray();
		}
	}
}
