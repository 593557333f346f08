package com.calrovia.ble.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerCallReminderInfo;
import com.calrovia.ble.bean.PedometerNightMode;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightInitForA6;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.device.config.AntilostMessage;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.device.config.HeartRateDetectionSetting;
import com.calrovia.ble.device.config.PedometerAlarmClockSetting;
import com.calrovia.ble.device.config.PedometerSedentarySetting;
import com.calrovia.ble.bean.PedometerAntiLostInfo;
import com.calrovia.ble.frame.field.MeasurementParser;
import com.calrovia.ble.sleep.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimeUtilTest {

	/** Decodes written bytes the way a device's settings report is decoded. */
	private static Object readBack(Class<?> type, byte[] bytes) {
		HandlerMessage msg = new HandlerMessage();
		msg.setData(HexUtils.toHexString(bytes));
		msg.setLsDevice(new LsDeviceInfo());
		return MeasurementParser.parseObject(type, msg);
	}

	private static Object field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static PedometerAlarmClock alarm(String time, boolean on, WeekDay day, int duration) {
		PedometerAlarmClock clock = new PedometerAlarmClock();
		clock.setTime(time);
		clock.setEnableSwitch(on);
		clock.setRepeatDay(Collections.singletonList(day));
		clock.setVibrationMode(VibrationMode.INTERMITTENT_VIBRATION2);
		clock.setVibrationDuration(duration);
		clock.setVibrationIntensity1(3);
		clock.setVibrationIntensity2(7);
		return clock;
	}

	@Test
	public void timeHelpersReadHoursMinutesAndFullRepeatMasks() {
		assertEquals(7, AlarmTimeUtil.getHour("07:45"));
		assertEquals(45, AlarmTimeUtil.getMinute("07:45"));
		assertEquals(-1, AlarmTimeUtil.getHour("24:00"));
		assertEquals(-1, AlarmTimeUtil.getMinute("7"));
		assertEquals(-1, AlarmTimeUtil.getHour(null));
		assertEquals(0x41, AlarmTimeUtil.getRepeatDayMask(Arrays.asList(WeekDay.MONDAY, WeekDay.SUNDAY)));
		assertEquals(0, AlarmTimeUtil.getRepeatDayMask(null));
	}

	@Test
	public void alarmClocksReadBackThroughTheAlarmLayout() throws Exception {
		List<PedometerAlarmClock> clocks = Arrays.asList(alarm("06:30", true, WeekDay.MONDAY, 90),
				alarm("22:05", false, WeekDay.SUNDAY, 20));
		byte[] data = AlarmTimeUtil.encodeAlarmClock(true, clocks);
		assertEquals(PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER.getCommndValue(), data[0] & 0xFF);

		Object setting = readBack(PedometerAlarmClockSetting.class, data);
		assertEquals(Boolean.TRUE, field(setting, "enable"));
		List<?> read = (List<?>) field(setting, "alarmClocks");
		assertEquals(2, read.size());
		PedometerAlarmClock first = (PedometerAlarmClock) read.get(0);
		assertEquals("06:30", first.getTime());
		assertTrue(first.isEnableSwitch());
		assertEquals(60, first.getVibrationDuration()); // capped at 60 seconds
		PedometerAlarmClock last = (PedometerAlarmClock) read.get(1);
		assertEquals("22:05", last.getTime());
		assertFalse(last.isEnableSwitch());
		assertEquals(Collections.singletonList(WeekDay.SUNDAY), last.getRepeatDay());
		assertEquals(VibrationMode.INTERMITTENT_VIBRATION2, last.getVibrationMode());
		assertEquals(20, last.getVibrationDuration());
		assertEquals(7, last.getVibrationIntensity2());
	}

	@Test
	public void sedentaryCallAndDetectionSettingsReadBack() throws Exception {
		PedometerSedentaryInfo item = new PedometerSedentaryInfo();
		item.setEnableSedentaryReminder(true);
		item.setReminderStartTime("09:00");
		item.setReminderEndTime("18:30");
		item.setRepeatDay(Collections.singletonList(WeekDay.FRIDAY));
		item.setVibrationMode(VibrationMode.INTERMITTENT_VIBRATION1);
		item.setVibrationDuration(5);
		Object sedentary = readBack(PedometerSedentarySetting.class,
				AlarmTimeUtil.encodeSedentary(Arrays.asList(item, item)));
		assertEquals(Boolean.TRUE, field(sedentary, "enable"));
		List<?> items = (List<?>) field(sedentary, "sedentaryInfos");
		assertEquals(2, items.size());
		PedometerSedentaryInfo read = (PedometerSedentaryInfo) items.get(1);
		assertEquals("18:30", read.getReminderEndTime());
		assertEquals(Collections.singletonList(WeekDay.FRIDAY), read.getRepeatDay());

		PedometerCallReminderInfo call = new PedometerCallReminderInfo();
		call.setRemindType(1);
		call.setVibrationDelay(4);
		call.setVibrationMode(VibrationMode.INTERMITTENT_VIBRATION3);
		call.setVibrationTime(12);
		call.setVibrationIntensity1(2);
		call.setVibrationIntensity2(9);
		PedometerCallReminderInfo callRead = (PedometerCallReminderInfo) readBack(PedometerCallReminderInfo.class,
				AlarmTimeUtil.encodeCallRemind(true, call));
		assertTrue(callRead.isEnableRemind());
		assertEquals(4, callRead.getVibrationDelay());
		assertEquals(VibrationMode.INTERMITTENT_VIBRATION3, callRead.getVibrationMode());
		assertEquals(12, callRead.getVibrationTime());
		assertEquals(9, callRead.getVibrationIntensity2());

		Object detection = readBack(HeartRateDetectionSetting.class,
				AlarmTimeUtil.encodeHeartRateDetection(true, "23:00", "6:15"));
		assertEquals(Boolean.TRUE, field(detection, "enableSwitch"));
		assertEquals("23:00", field(detection, "startTime"));
		assertEquals("06:15", field(detection, "endTime"));

		PedometerAntiLostInfo antiLost = new PedometerAntiLostInfo();
		antiLost.setEnableAntiLost(true);
		assertEquals(Boolean.TRUE,
				field(readBack(AntilostMessage.class, AlarmTimeUtil.encodeAntiLostInfo(antiLost)), "enable"));
	}

	@Test
	public void userInfoReadsBackWithItsWeekTarget() {
		PedometerUserInfo user = new PedometerUserInfo();
		user.setWeight(72.5f);
		user.setHeight(1.81f);
		user.setTargetState(PedometerTargetState.DISTANCE_M);
		user.setWeekTargetDistance(35000.25f);
		PedometerUserInfo read = (PedometerUserInfo) readBack(PedometerUserInfo.class, AlarmTimeUtil.buildUserInfo(user));
		assertEquals(72.5f, read.getWeight(), 0.001f);
		assertEquals(1.81f, read.getHeight(), 0.001f);
		assertEquals(PedometerTargetState.DISTANCE_M, read.getTargetState());
		assertEquals(35000.25f, read.getWeekTargetDistance(), 0.001f);

		read = (PedometerUserInfo) readBack(PedometerUserInfo.class,
				AlarmTimeUtil.buildUserInfo(AlarmTimeUtil.getDefaultUserInfo()));
		assertEquals(PedometerTargetState.STEP, read.getTargetState());
		assertEquals(70000, read.getWeekTargetSteps());
	}

	@Test
	public void nullOrInvalidSettingsGiveNull() {
		assertNull(AlarmTimeUtil.encodeAlarmClock(true, null));
		assertNull(AlarmTimeUtil.encodeAlarmClock(true, Collections.singletonList(alarm("25:00", true, WeekDay.MONDAY, 1))));
		assertNull(AlarmTimeUtil.encodeHeartRateDetection(true, "08:00", null));
		assertNull(AlarmTimeUtil.encodeHeartRateRange(120, 80));
		assertNull(AlarmTimeUtil.encodePageSequence(Arrays.asList(1, "two")));
		PedometerUserInfo noTarget = new PedometerUserInfo();
		noTarget.setWeight(-3f);
		noTarget.setTargetState(PedometerTargetState.STEP);
		assertNull(AlarmTimeUtil.buildUserInfo(noTarget));
		assertNull(AlarmTimeUtil.encodeNightMode(true, new PedometerNightMode()));
		assertNull(AlarmTimeUtil.createConfigMessage(DeviceConfigInfoType.UPDATE_DEVICE_UNIT, "kPa"));
		// switched off, no alarm list is needed
		assertArrayEquals(new byte[] { (byte) 0xA0, 0, 1, 0 }, AlarmTimeUtil.encodeAlarmClock(false, null));
	}

	@Test
	public void weightScaleConfigIsAConfigQuery() {
		BasePushMessage message = AlarmTimeUtil.createConfigMessage(DeviceConfigInfoType.UPDATE_DEVICE_UNIT,
				DeviceUnit.KPA);
		assertEquals(PacketProfile.QUERY_DEVICE_CONFIG_INFO, message.getPushType());
		assertArrayEquals(new byte[] { 0x4D, 0x02, 0x01 }, message.getPushData());
	}

	@Test
	public void xorResultIsPasswordXorRandomNumber() {
		assertArrayEquals(new byte[] { 0x20, 0x13, 0x36, 0x55, 0x7C },
				AlarmTimeUtil.getXorResultCommand("12345678", new byte[] { 1, 2, 3, 4 }));
		assertNull(AlarmTimeUtil.getXorResultCommand(null, new byte[] { 1, 2, 3, 4 }));
		byte[] created = AlarmTimeUtil.createBroadcastIdCommand();
		String id = HexUtils.toHexString(Arrays.copyOfRange(created, 1, 5));
		assertArrayEquals(created, AlarmTimeUtil.getBroadcastIdCommand(id));
	}

	@Test
	public void initResponseCarriesOnlyTheRequestedUtcAndTimeZone() {
		WeightInitForA6 init = new WeightInitForA6();
		init.setUtc(0x65A1B2C3);
		init.setTimeZone(0x20);
		assertArrayEquals(new byte[] { 0x00, 0x02, 0x03, 0x65, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0x20 },
				AlarmTimeUtil.buildInitResponse(init));
	}

	@Test
	public void authReplyCarriesFlagAndKey() {
		assertArrayEquals(new byte[] { 0x01, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F },
				AlarmTimeUtil.buildAuthResponse("01", "0A0B0C0D0E0F"));
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x01, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x02 },
				AlarmTimeUtil.buildAuthResponseCommand(true, "0a0b0c0d0e0f", 2));
	}
}
