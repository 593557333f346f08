/*
 * Turns a device frame string carried in a HandlerMessage into filled data beans. It uses named
 * field layouts from FieldMapFactory, and FieldParser pulls single fields and repeated tables out
 * of the frame through those layouts. parseObject builds one bean by reflection and hands it to
 * the fill method that matches the requested class; parseList builds one bean per table row for
 * the two batch classes. Raw text becomes numbers through lenient helpers, and many fills rescale
 * device units, such as tenths for calories and hundredths for speeds. Fills that need a row count
 * read it from the frame and set it on the layout before they ask for the table.
 */
package com.calrovia.ble.frame.field;

import com.calrovia.ble.bean.BadmintonData;
import com.calrovia.ble.bean.BasketballData;
import com.calrovia.ble.bean.BloodGlucoseData;
import com.calrovia.ble.bean.BodyBuildingData;
import com.calrovia.ble.bean.CyclingData;
import com.calrovia.ble.bean.FootballData;
import com.calrovia.ble.bean.GamingData;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.HealthWalkingState;
import com.calrovia.ble.bean.HeartbeatData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerBatching;
import com.calrovia.ble.bean.PedometerCallReminderInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHealthWalking;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerHeartRateStatisticsData;
import com.calrovia.ble.bean.PedometerHeartbeatData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.PedometerOxygen;
import com.calrovia.ble.bean.PedometerRunningCalorieData;
import com.calrovia.ble.bean.PedometerRunningStatus;
import com.calrovia.ble.bean.PedometerSedentaryInfo;
import com.calrovia.ble.bean.PedometerSleepData;
import com.calrovia.ble.bean.PedometerSportsCalorieData;
import com.calrovia.ble.bean.PedometerSportsHeartRateData;
import com.calrovia.ble.bean.PedometerSportsPace;
import com.calrovia.ble.bean.PedometerStepBatching;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PingPongData;
import com.calrovia.ble.bean.RunningState;
import com.calrovia.ble.bean.SportsWalkingState;
import com.calrovia.ble.bean.SwimmingData;
import com.calrovia.ble.bean.VolleyballData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.YogaData;
import com.calrovia.ble.bean.constant.BloodGlucoseMeasureUnit;
import com.calrovia.ble.bean.constant.FlashInfoType;
import com.calrovia.ble.bean.constant.PedometerSportsType;
import com.calrovia.ble.bean.constant.PedometerTargetState;
import com.calrovia.ble.bean.constant.VibrationMode;
import com.calrovia.ble.bean.constant.WeekDay;
import com.calrovia.ble.device.config.AntilostMessage;
import com.calrovia.ble.device.config.FlashDataMessage;
import com.calrovia.ble.device.config.HeartRateDetectionSetting;
import com.calrovia.ble.device.config.PedometerAlarmClockSetting;
import com.calrovia.ble.device.config.PedometerSedentarySetting;
import com.calrovia.ble.sleep.ByteParser;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The class has no fields and every method is static. parseObject is synchronized on the class
 * object, so calls to it from different threads run one at a time; parseList is not synchronized.
 */
public class MeasurementParser {

	/**
	 * Never throws for bad text. Null, empty or case-insensitive "null" give 0, and text that
	 * Integer.parseInt rejects is caught, its stack trace printed, and 0 returned. For example
	 * "12" gives 12, while "1.5" and "abc" both give 0. So a field that is missing and a field
	 * that really holds 0 look the same to callers.
	 */
	private static int parseInt(String value) {
		int resultValue = 0;
		try {
			if (isNotEmpty(value) && value != null && !value.equalsIgnoreCase("null")) {
				resultValue = Integer.parseInt(value);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultValue;
	}

	/**
	 * Only null, empty or case-insensitive "null" map to 0. Any other non-numeric text, such as
	 * "abc" or "1.5", makes Long.parseLong throw NumberFormatException, and no fill method here
	 * catches it. The exception leaves parseObject or parseList as is.
	 */
	private static long parseLong(String value) {
		if (isNotEmpty(value) && !value.equalsIgnoreCase("null")) {
			return Long.parseLong(value);
		} else
			return 0;
	}

	/**
	 * Same rule as parseLong: null, empty or "null" give 0.0f, while text Float.parseFloat rejects
	 * throws NumberFormatException out to the caller.
	 */
	private static float parseFloat(String value) {
		if (isNotEmpty(value) && !value.equalsIgnoreCase("null")) {
			return Float.parseFloat(value);
		} else
			return 0;
	}

	/**
	 * True only when the text parses to exactly 1; "0", "2", "-1", empty and "null" all give
	 * false. The text goes through Integer.parseInt, not the lenient parseInt above, so
	 * non-integer text such as "true" or "1.0" throws NumberFormatException.
	 */
	private static boolean parseBoolean(String value) {
		if (isNotEmpty(value) && !value.equalsIgnoreCase("null")) {
			int i = Integer.parseInt(value);
			if (i == 1)
				return true;
			else
				return false;
		} else
			return false;

	}

	/**
	 * Checks length only, so a string of spaces counts as not empty and then reaches the number
	 * parsers as is.
	 */
	private static boolean isNotEmpty(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * Copies one table row into a PedometerData, setting the device ids first and then reading
	 * columns in a fixed order. It returns the same object it was given, so callers can ignore the
	 * return value.
	 */
	private static PedometerData fillPedometerData(PedometerData fieldInfoPedometer, String[] fieldValue,
			LsDeviceInfo lsDeviceInfo) {
		fieldInfoPedometer.setBroadcastId(lsDeviceInfo.getBroadcastID());
		fieldInfoPedometer.setDeviceId(lsDeviceInfo.getDeviceId());

		// The column offset depends only on the row length. A row of exactly 10 columns skips its
		// first two, so walk steps come from column 2 and voltage from column 9. Any other length
		// starts at column 0, so steps come from column 0 and voltage from column 7.
		int index = 0;
		if (fieldValue.length == 10) {
			index++;
			index++;
		}
		fieldInfoPedometer.setWalkSteps(parseInt(fieldValue[index++]));
		fieldInfoPedometer.setUtc(parseLong(fieldValue[index++]));
		fieldInfoPedometer.setExamount(parseFloat(fieldValue[index++]));
		fieldInfoPedometer.setCalories(parseFloat(fieldValue[index++]));
		fieldInfoPedometer.setExerciseTime(parseInt(fieldValue[index++]));
		fieldInfoPedometer.setDistance(parseInt(fieldValue[index++]));
		// This column packs three values separated by commas: the text before the first comma is
		// the battery level, the text between the first and last comma is the sleep status, and
		// the text after the last comma is the intensity level. For example "3,1,2" gives 3, 1 and
		// 2. The column needs at least two commas. Without any comma, substring(0, -1) throws
		// StringIndexOutOfBoundsException; with only one, the sleep substring starts after its end
		// and throws.
		fieldInfoPedometer.setBattery(parseInt(fieldValue[index]
				.substring(0, fieldValue[index].indexOf(","))));
		fieldInfoPedometer.setSleepStatus(parseInt(fieldValue[index]
				.substring(fieldValue[index].indexOf(",") + 1,
						fieldValue[index].lastIndexOf(","))));
		fieldInfoPedometer.setIntensityLevel(parseInt(fieldValue[index].substring(fieldValue[index].lastIndexOf(",") + 1)));
		// The index moves past the packed column only after all three parts are read, because each
		// part slices the same column.
		index++;
		fieldInfoPedometer.setBatteryVoltage(parseFloat(fieldValue[index++]));	
		// Reads back the voltage stored just above, so setBatteryVoltage must run first.
		// FeatureParser derives the percent from the device info and that voltage.
		fieldInfoPedometer.setBatteryPercent(FeatureParser.getBatteryPercent(lsDeviceInfo,
				fieldInfoPedometer.getBatteryVoltage()));
		return fieldInfoPedometer;
	}

	/**
	 * Maps the device vibration code to a mode: 0 to continuous, and 1 to 4 to the four
	 * intermittent modes. Any other code, such as 7 or -1, falls back to continuous vibration, the
	 * same as 0. A missing field reaches here as 0 through parseInt and so also reads as
	 * continuous.
	 */
	private static VibrationMode toVibrationMode(int value) {
		switch (value) {
		case 0:
			return VibrationMode.CONTINUOUS_VIBRATION;
		case 1:
			return VibrationMode.INTERMITTENT_VIBRATION1;
		case 2:
			return VibrationMode.INTERMITTENT_VIBRATION2;
		case 3:
			return VibrationMode.INTERMITTENT_VIBRATION3;
		case 4:
			return VibrationMode.INTERMITTENT_VIBRATION4;
		}
		return VibrationMode.CONTINUOUS_VIBRATION;
	}

	/**
	 * The entry point for single beans. It creates an instance of clazz through its no-argument
	 * constructor, then picks a layout name and a fill method by exact class identity. Because it
	 * compares with ==, a subclass of a listed class matches no branch. A class with no branch
	 * comes back as the fresh, unfilled instance. msg.getData() must hold a String, or the cast
	 * throws ClassCastException.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized static Object parseObject(Class clazz, HandlerMessage msg) {
		Object result = null;
		// Every fill receives this same raw frame string and reads its own fields from it through
		// the layout.
		String broadCastString = (String) msg.getData();
		LsDeviceInfo lsDeviceInfo = msg.getLsDevice();
		try {
			// Class.newInstance needs an accessible no-argument constructor. Both checked failures
			// are printed and leave result null, which the next check turns into a null return.
			result = clazz.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if (result == null)
			return null;

		// Each branch asks the factory for its layout by name. Several fills then change that
		// layout object, for example its loop count or a field's spare type, before parsing the
		// table.
		FieldMapFactory factory = new FieldMapFactory();
		if (clazz == PedometerInfo.class) {
			FieldLayout layout = factory.getLayout("pedometerDownloadInfo");
			fillPedometerInfo((PedometerInfo) result, broadCastString, layout);
		} else if (clazz == PedometerStepBatching.class) {
			FieldLayout layout = factory.getLayout("20secondSteps");
			fillStepBatching((PedometerStepBatching) result, broadCastString, layout);
		}else if (clazz == PedometerHeartRateData.class
				||clazz==PedometerSportsHeartRateData.class) {
			FieldLayout layout = factory.getLayout("notZippingData");
			fillHeartRateData((PedometerHeartRateData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == PedometerSleepData.class) {
			FieldLayout layout = factory.getLayout("upZippingData");
			fillSleepData((PedometerSleepData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == PedometerRunningCalorieData.class
				||clazz==PedometerSportsCalorieData.class) {
			FieldLayout layout = factory.getLayout("calorieData");
			fillRunningCalorie((PedometerRunningCalorieData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == PedometerHeartRateStatisticsData.class) {
			FieldLayout layout = factory.getLayout("heartRateStatisticsData");
			fillHeartRateStatistics((PedometerHeartRateStatisticsData) result,
					broadCastString, layout,lsDeviceInfo);
		} else if (clazz == SwimmingData.class) {
			FieldLayout layout = factory.getLayout("swimmingData");
			fillSwimmingData((SwimmingData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == PedometerOxygen.class) {
			// Oxygen uses the same "notZippingData" layout as heart rate. fillOxygenData, however,
			// reads no cmd and sets no loop count before parsing the table.
			FieldLayout layout = factory.getLayout("notZippingData");
			fillOxygenData((PedometerOxygen) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == PedometerRunningStatus.class) {
			FieldLayout layout = null;
			// The sport mode carried in the message picks between two layouts and fills for the
			// same bean. RUNNABLE_NEW uses the speed layout, which reads speeds, distance and
			// calories in tenths. Any other mode uses the plain layout, which reads pitch and
			// stores calories unscaled.
			if (msg.getSportMode() == PedometerSportsType.RUNNABLE_NEW) {
				layout = factory.getLayout("runningStatusSpeed");
				fillRunningStatusSpeed((PedometerRunningStatus) result,
						broadCastString, layout,lsDeviceInfo);
			} else {
				layout = factory.getLayout("runningStatus");
				fillRunningStatus((PedometerRunningStatus) result,
						broadCastString, layout,lsDeviceInfo);
			}

		} else if (clazz == PedometerHealthWalking.class) {
			FieldLayout layout = factory.getLayout("healthWalking");
			fillHealthWalking((PedometerHealthWalking) result, broadCastString,layout,lsDeviceInfo);
		} else if (clazz == CyclingData.class) {
			FieldLayout layout = factory.getLayout("CyclingData");
			fillCyclingData((CyclingData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == BodyBuildingData.class) {
			FieldLayout layout = factory.getLayout("BodyBuildingData");
			fillBodyBuildingData((BodyBuildingData) result, broadCastString,
					layout,lsDeviceInfo);
		} else if (clazz == BasketballData.class) {
			FieldLayout layout = factory.getLayout("BasketballData");
			fillBasketballData((BasketballData) result, broadCastString,
					layout,lsDeviceInfo);
		} else if (clazz == FootballData.class) {
			FieldLayout layout = factory.getLayout("FootballData");
			fillFootballData((FootballData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == BadmintonData.class) {
			FieldLayout layout = factory.getLayout("BadmintonData");
			fillBadmintonData((BadmintonData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == VolleyballData.class) {
			FieldLayout layout = factory.getLayout("VolleyballData");
			fillVolleyballData((VolleyballData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == PingPongData.class) {
			FieldLayout layout = factory.getLayout("PingPongData");
			fillPingPongData((PingPongData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == YogaData.class) {
			FieldLayout layout = factory.getLayout("YogaData");
			fillYogaData((YogaData) result, broadCastString, layout,lsDeviceInfo);
		} else if (clazz == GamingData.class) {
			FieldLayout layout = factory.getLayout("GamingData");
			fillGamingData((GamingData) result, broadCastString, layout,lsDeviceInfo);
		}else if (clazz == PedometerHeartbeatData.class){
			FieldLayout layout = factory.getLayout("heartBeatData");
			fillHeartbeatData((PedometerHeartbeatData)result,broadCastString,layout,lsDeviceInfo);	
			
		}else if(clazz==PedometerSportsPace.class){
			FieldLayout layout = factory.getLayout("sportPace");
			fillSportsPace((PedometerSportsPace)result,broadCastString,layout,lsDeviceInfo);
		}else if(clazz==FlashDataMessage.class){
			FieldLayout layout = factory.getLayout("flash");
			fillFlashInfo((FlashDataMessage)result,broadCastString,layout);
		}else if(clazz==PedometerUserInfo.class){
			FieldLayout layout = factory.getLayout("userInfo");
			fillUserInfo((PedometerUserInfo)result,broadCastString,layout,lsDeviceInfo);
		}else if(clazz==PedometerAlarmClockSetting.class){
			FieldLayout layout = factory.getLayout("alarmSetting");
			fillAlarmSettings((PedometerAlarmClockSetting)result,broadCastString,layout,lsDeviceInfo);
		}else if(clazz==PedometerCallReminderInfo.class){
			FieldLayout layout= factory.getLayout("callingRemind");
			fillCallReminder((PedometerCallReminderInfo)result,broadCastString,layout,lsDeviceInfo);
		}else if(clazz==HeartRateDetectionSetting.class){
			FieldLayout layout= factory.getLayout("hrDetectionSetting");
			fillHrDetectionSetting((HeartRateDetectionSetting)result,broadCastString,layout,lsDeviceInfo);
		}else if(clazz==PedometerSedentarySetting.class){
			FieldLayout layout= factory.getLayout("sedentarySetting");
			fillSedentarySetting((PedometerSedentarySetting)result,broadCastString,layout,lsDeviceInfo);
		}else if(clazz==AntilostMessage.class){
			FieldLayout layout= factory.getLayout("antilostSetting");
			fillAntilostSetting((AntilostMessage)result,broadCastString,layout,lsDeviceInfo);
		}
		else if(clazz==WeightData_A2.class){
			FieldLayout layout= factory.getLayout("fatScalData");
			fillWeightData((WeightData_A2)result,broadCastString,layout,lsDeviceInfo);
		}
		else if(clazz==BloodGlucoseData.class){
			FieldLayout layout= factory.getLayout("wechatGlucoseData");
			fillBloodGlucoseData((BloodGlucoseData)result,broadCastString,layout,lsDeviceInfo);
		}
		// The instance is returned even when its fill returned early on an empty cmd, a -1 count
		// or a null table. A caller can therefore receive a partly filled or empty bean, never a
		// null, once construction has succeeded.
		return result;
	}

	/**
	 * Reads the alarm master switch and count, then a table with one alarm per row. When the count
	 * field holds -1, the method returns after setting only the switch, and the alarm list stays
	 * unset. parseInt maps missing or unparsable text to 0, not -1, so only a literal "-1" stops
	 * here.
	 */
	private static void fillAlarmSettings(
			PedometerAlarmClockSetting fieldInfoAlarmClockSetting,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String swithcValue = FieldParser.parseField(broadCastString, layout,
				"alarmSwitch");
		fieldInfoAlarmClockSetting.setEnable(parseBoolean(swithcValue));
		String clocknumberString = FieldParser.parseField(broadCastString,
				layout, "alarmNumbers");
		// A count of 0 does not return early; it goes on to the table parse like any other count.
		int loop = parseInt(clocknumberString);
		if (loop == -1)
			return;
		// The count is stored on the layout before parseFieldTable, which is given the same layout
		// object to read the table with.
		layout.setLoopTimes(loop);
		String[][] values = FieldParser.parseFieldTable(broadCastString,
				layout);
		if (values == null)
			return;

		List<PedometerAlarmClock> pedometerAlarmClocks = new ArrayList<>();
		PedometerAlarmClock fieldInfoPedometerAlarmClock = null;
		// Both the row index and the column index start at 1, so row 0 and column 0 of every row
		// are never read. Columns 1 to 7 are, in order: alarm switch, time text, week mask,
		// vibration mode, vibration duration, intensity 1 and intensity 2.
		int field_alarm_index = 1;
		int valueslength = values.length;
		// Every alarm gets the device id. The list holds one alarm per row after row 0, so a table
		// with only row 0 yields an empty list rather than null.
		String deviceId=deviceInfo.getDeviceId();
		for (; field_alarm_index < valueslength; field_alarm_index++) {
			int field_index = 1;
			fieldInfoPedometerAlarmClock = new PedometerAlarmClock();
			fieldInfoPedometerAlarmClock.setDeviceId(deviceId);
			fieldInfoPedometerAlarmClock
					.setEnableSwitch(parseBoolean(values[field_alarm_index][field_index++]));
			fieldInfoPedometerAlarmClock
					.setTime(values[field_alarm_index][field_index++]);
			int weekvalue = parseInt(values[field_alarm_index][field_index++]);
			List<WeekDay> weekDays = null;
			// Zero means no repeat and leaves repeatDay null. A nonzero mask gives its days.
			if (weekvalue!=0) {
				weekDays = toWeekDay(weekvalue);
			}
			fieldInfoPedometerAlarmClock.setRepeatDay(weekDays);
			fieldInfoPedometerAlarmClock
					.setVibrationMode(toVibrationMode(parseInt(values[field_alarm_index][field_index++])));
			fieldInfoPedometerAlarmClock
					.setVibrationDuration(parseInt(values[field_alarm_index][field_index++]));
			fieldInfoPedometerAlarmClock
					.setVibrationIntensity1(parseInt(values[field_alarm_index][field_index++]));

			fieldInfoPedometerAlarmClock
					.setVibrationIntensity2(parseInt(values[field_alarm_index][field_index++]));
			pedometerAlarmClocks.add(fieldInfoPedometerAlarmClock);
		}
		fieldInfoAlarmClockSetting.setAlarmClocks(pedometerAlarmClocks);

	}
	/**
	 * Only the anti-lost switch is read from the frame; "1" enables it, and any other integer,
	 * empty text or "null" disables it.
	 */
	private static void fillAntilostSetting(
			AntilostMessage antilost,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String swithcValue = FieldParser.parseField(broadCastString, layout,
				"antilostSwitch");
		antilost.setEnable(parseBoolean(swithcValue));
		
	}
		/**
		 * Stores the start, end and count fields as the raw strings the layout yields, with no
		 * number parsing, then maps the type code.
		 */
		private static void fillFlashInfo(FlashDataMessage message,
			String broadCastString, FieldLayout layout) {
		String startAddress = FieldParser.parseField(broadCastString, layout,
				"startUtc");
		String endAddress = FieldParser.parseField(broadCastString, layout, "endUtc");
		String count = FieldParser.parseField(broadCastString, layout,
				"count");
		message.setStartAddress(startAddress);
		message.setEndAddress(endAddress);
		message.setContent(count);
		int type = parseInt(FieldParser.parseField(broadCastString, layout,
				"flashType"));
		// A missing or unparsable flashType becomes 0 through parseInt, so it reads as
		// BLUETOOTH_CHIP. Codes other than 0, 1 and 2 match no case and leave the type as the
		// constructor set it.
		switch (type) {
		case 0:
			message.setType(FlashInfoType.BLUETOOTH_CHIP);
			break;
		case 1:
			message.setType(FlashInfoType.EXTERNAL_FALSH_CHIP);
			break;
		case 2:
			message.setType(FlashInfoType.EXTERNAL_MCU_FLASH_CHIP);
			break;
		}
	}
	/**
	 * Reads the detection switch as a boolean and stores the start and end detection times as raw
	 * strings from the frame.
	 */
	private static void fillHrDetectionSetting(
			HeartRateDetectionSetting fieldInfoHrDetectionSetting,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String swithcValue = FieldParser.parseField(broadCastString, layout,
				"detecttingSwitch");
		fieldInfoHrDetectionSetting.setEnableSwitch(parseBoolean(swithcValue));
		fieldInfoHrDetectionSetting.setStartTime(FieldParser.parseField(
				broadCastString, layout, "startDetection"));
		fieldInfoHrDetectionSetting.setEndTime(FieldParser.parseField(
				broadCastString, layout, "endDetection"));

	}

	/**
	 * Follows the same shape as the alarm settings: switch, count, then a table read from row 1
	 * and column 1. Each row holds the reminder switch, start time text, end time text, week mask,
	 * vibration mode, duration and two intensities. sedentaryInfos stays unset when the count is
	 * -1 or the table is null.
	 */
	private static void fillSedentarySetting(
			PedometerSedentarySetting fieldInfoSedentarySetting,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String swithcValue = FieldParser.parseField(broadCastString, layout,
				"sedentarySwitch");
		fieldInfoSedentarySetting.setEnable(parseBoolean(swithcValue));
		String sedentaryNumbersString = FieldParser.parseField(
				broadCastString, layout, "sedentaryNumbers");
		int loop = parseInt(sedentaryNumbersString);
		if (loop == -1)
			return;
		PedometerSedentaryInfo fieldInfoPedometerSedentaryInfo = null;
		layout.setLoopTimes(loop);
		String[][] values = FieldParser.parseFieldTable(broadCastString,
				layout);
		if (values == null)
			return;
		List<PedometerSedentaryInfo> sedentaryInfoList = new ArrayList<>();
		int field_table_index = 1;// 第一行为表头，无效数据
		int vlen = values.length;
		// Produces one PedometerSedentaryInfo per row after row 0. A table with only that row
		// gives an empty list, not null.
		for (; field_table_index < vlen; field_table_index++) {
			int field_index = 1;
			fieldInfoPedometerSedentaryInfo = new PedometerSedentaryInfo();
			fieldInfoPedometerSedentaryInfo
					.setEnableSedentaryReminder(parseBoolean(values[field_table_index][field_index++]));
			fieldInfoPedometerSedentaryInfo
					.setReminderStartTime(values[field_table_index][field_index++]);
			fieldInfoPedometerSedentaryInfo
					.setReminderEndTime(values[field_table_index][field_index++]);
			// A zero mask leaves the repeat days null, as for alarms; a nonzero mask becomes a day
			// list through toWeekDay.
			int weekvalue = parseInt(values[field_table_index][field_index++]);
			List<WeekDay> weekDays = null;
			if (weekvalue!=0) {
				weekDays = toWeekDay(weekvalue);
			}
			fieldInfoPedometerSedentaryInfo.setRepeatDay(weekDays);
			fieldInfoPedometerSedentaryInfo
					.setVibrationMode(toVibrationMode(parseInt(values[field_table_index][field_index++])));
			fieldInfoPedometerSedentaryInfo
					.setVibrationDuration(parseInt(values[field_table_index][field_index++]));
			fieldInfoPedometerSedentaryInfo
					.setVibrationIntensity1(parseInt(values[field_table_index][field_index++]));
			fieldInfoPedometerSedentaryInfo
					.setVibrationIntensity2(parseInt(values[field_table_index][field_index++]));
			sedentaryInfoList.add(fieldInfoPedometerSedentaryInfo);
		}
		fieldInfoSedentarySetting.setSedentaryInfos(sedentaryInfoList);
	}

	/**
	 * Each setting is read as an independent named field, so the order of these reads does not
	 * change the result. Missing fields become 0 through parseInt. For remindType, 0 means
	 * continuous vibration.
	 */
	private static void fillCallReminder(
			PedometerCallReminderInfo fieldInfoPedometerCallReminderInfo,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		fieldInfoPedometerCallReminderInfo.setRemindType(1);// 1:表示来电提醒
		String swithcValue = FieldParser.parseField(broadCastString, layout,
				"remindSwitch");
		fieldInfoPedometerCallReminderInfo
				.setEnableRemind(parseBoolean(swithcValue));
		String remindDelayValue = FieldParser.parseField(broadCastString,
				layout, "remindDelay");
		int remindDelay = parseInt(remindDelayValue);
		fieldInfoPedometerCallReminderInfo.setVibrationDelay(remindDelay);
		String remindTypeValue = FieldParser.parseField(broadCastString,
				layout, "remindType");
		// The frame's remindType field feeds the vibration mode, not setRemindType, which keeps
		// the constant set at the top of the method.
		int remindType = parseInt(remindTypeValue);
		fieldInfoPedometerCallReminderInfo
				.setVibrationMode(toVibrationMode(remindType));
		String remindTimeValue = FieldParser.parseField(broadCastString,
				layout, "remindTime");
		int remindTime = parseInt(remindTimeValue);
		fieldInfoPedometerCallReminderInfo.setVibrationTime(remindTime);
		String strengthAValue = FieldParser.parseField(broadCastString, layout,
				"remindStrengthA");
		int strengthA = parseInt(strengthAValue);
		fieldInfoPedometerCallReminderInfo.setVibrationIntensity1(strengthA);
		String strengthBValue = FieldParser.parseField(broadCastString, layout,
				"remindStrengthB");
		int strengthB = parseInt(strengthBValue);
		fieldInfoPedometerCallReminderInfo.setVibrationIntensity2(strengthB);
	}

	/**
	 * Reads a health-walking summary and its pause table. The row count is twice the pause count,
	 * so 3 pauses give 6 rows. The table is parsed before the summary fields, but its null check
	 * comes after them, so the summary and device ids are filled even when no table is present.
	 */
	private static void fillHealthWalking(
			PedometerHealthWalking pedometerHealthWalking,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pauses_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		// As in the settings fills, only a literal -1 stops here, and it stops before any summary
		// field is set. A missing field gives 0 and goes on with a zero-row table.
		if(pauses_length_value==-1)return;
		layout.setLoopTimes(pauses_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		pedometerHealthWalking.setHealthWalkingTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "healthWalkingTime")));
		pedometerHealthWalking.setTotalSteps(parseInt(FieldParser.parseField(
				broadCastString, layout, "steps")));
		// Calories arrive in tenths: 125 becomes 12.5f.
		pedometerHealthWalking.setTotalCalories(parseFloat(FieldParser
				.parseField(broadCastString, layout, "calories"))
				* 0.1f);
		pedometerHealthWalking.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		pedometerHealthWalking.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		// Speeds arrive in hundredths: 350 becomes 3.5f, and 0 stays 0.0f.
		pedometerHealthWalking.setMaxSpeed(value * 0.01f);
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		pedometerHealthWalking.setAvgSpeed(value * 0.01f);
		pedometerHealthWalking.setDistance(parseInt(FieldParser.parseField(
				broadCastString, layout, "distance")));
		pedometerHealthWalking.setBroadcastId(deviceInfo.getBroadcastID());
		pedometerHealthWalking.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		HealthWalkingState walkingState;
		int tablelen = values.length;
		// Turns the table's first-column timestamps into consecutive intervals. Row 0 opens the
		// first interval, and each later row closes the previous interval and opens the next one.
		// The state follows row parity: row 1 gives 1, row 2 gives 0, and so on. For example,
		// timestamps 100, 160 and 200 give [100,160] with state 1 and [160,200] with state 0. N
		// rows give N-1 intervals, so a single row gives none.
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			walkingState = new HealthWalkingState();
			walkingState.setStartUTC(lastUtc);
			walkingState.setEndUTC(utc);
			walkingState.setState((byte) lastState);
			pedometerHealthWalking.add(walkingState);
			lastUtc = utc;
		}
	}

	/**
	 * Fills the device info from a download frame. An empty cmd returns with nothing set.
	 * Otherwise the mac, model and version strings are always copied, and then one of three paths
	 * handles the time zone and heart-rate fields. Which path runs depends on the cmd code and the
	 * heart-rate flag.
	 */
	private static void fillPedometerInfo(
			PedometerInfo fieldInfoPedometerInfo, String broadCastString,
			FieldLayout layout) {
		String pedometerInfo_cmd_value = FieldParser.parseField(
				broadCastString, layout, "cmd");
		if (!isNotEmpty(pedometerInfo_cmd_value))
			return;
		String heart_value;
		boolean isoldDevice = false;
		// The cmd is upper-cased with the default locale, and then the regex must match the whole
		// string. So "c7" matches, while "C70" and "7" do not. A match sets isoldDevice.
		if (pedometerInfo_cmd_value.toUpperCase(Locale.getDefault()).matches(
				"(80)|(C7)|(CC)|(98)")) {
			isoldDevice = true;
		}
		fieldInfoPedometerInfo.setMacAddress(FieldParser.parseField(
				broadCastString, layout, "mac"));
		fieldInfoPedometerInfo.setModelNumber(FieldParser.parseField(
				broadCastString, layout, "model"));
		fieldInfoPedometerInfo.setSoftwareVersion(FieldParser.parseField(
				broadCastString, layout, "softwareVersion"));
		fieldInfoPedometerInfo.setHardwareVersion(FieldParser.parseField(
				broadCastString, layout, "hardwareVersion"));
		String time_zone_value = FieldParser.parseField(broadCastString,
				layout, "currentTimeZone");
		if (isoldDevice) {
			// For the isoldDevice branch, a null zone returns after the mac, model and versions
			// are set, leaving the zone and the detection flag unset.
			if (time_zone_value == null)
				return;
			fieldInfoPedometerInfo.setEnableHeartRateDetection(false);
			// The zone text is read as hexadecimal, multiplied by 4, plus 48, and written back as
			// hexadecimal for ByteParser. For example "08" gives 8, then 80, then "50"; "00" gives
			// 48, then "30". Non-hex text throws NumberFormatException, which is not caught here.
			// This branch then returns, so none of the heart-rate fields below are read.
			int hours = Integer.parseInt(time_zone_value, 16);
			time_zone_value = Integer.toHexString(hours * 4 + 48);
			fieldInfoPedometerInfo.setCurrentTimeZone(ByteParser
					.parseTimeZone(time_zone_value));
			return;
		}
		heart_value = FieldParser.parseField(broadCastString, layout,
				"heartRateCheckingFlag");
		int mode = parseInt(heart_value);
		// Mode 2 takes the 8 hex characters at offsets 44 to 51 of the raw frame directly,
		// bypassing the layout, and turns them into bytes and then an int through HexUtils. A
		// frame shorter than 52 characters throws StringIndexOutOfBoundsException. In this branch
		// the detection flag and times are left unset.
		if (mode == 2) {
			String data_size = broadCastString.substring(44, 52);
			fieldInfoPedometerInfo.setMeasurementDataSize(HexUtils.bytesToInt(HexUtils.hexToBytes(data_size)));

		} else {
			// For any other mode the same flag text goes through parseBoolean, so only 1 enables
			// detection; 0, a missing value and other numbers disable it.
			fieldInfoPedometerInfo.setEnableHeartRateDetection(parseBoolean(heart_value));
			fieldInfoPedometerInfo.setDisableDetectionStartTime(FieldParser
					.parseField(broadCastString, layout,
							"startTimeOfCheckingHeartRate"));
			fieldInfoPedometerInfo.setDisableDetectionEndTime(FieldParser
					.parseField(broadCastString, layout,
							"endTimeOfCheckingHeartRate"));

		}
		// Frames outside the isoldDevice branch pass the zone text straight to ByteParser without
		// the hex conversion above, and a null zone is not checked on this path.
		fieldInfoPedometerInfo.setCurrentTimeZone(ByteParser
				.parseTimeZone(time_zone_value));
	}

	/**
	 * Expands a step batch into individual step values. The delta is fixed at 20 regardless of the
	 * frame. Utc, voltage and remaining count are set before the null-table check, so they are
	 * filled even without rows.
	 */
	private static void fillStepBatching(
			PedometerStepBatching stepBatching,
			String broadCastString, FieldLayout layout) {
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		stepBatching.setDeltaUtc(20);
		stepBatching.setUtc(parseLong(FieldParser.parseField(broadCastString,
				layout, "utc")));
		stepBatching.setBatteryVoltage(parseFloat(FieldParser
				.parseField(broadCastString, layout, "batteryVoltage")));
		stepBatching.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, layout, "remainCount")));
		if (values == null)
			return;
		int row = 0;
		int vl = values.length;
		for (; row < vl; row++) {
			// Column 0 is split at its first comma: the text after it is a flag, and the text
			// before it is a step count. For example "12,1" with column 1 holding "3" adds 12
			// three times, while "12,0" adds it once. A flag other than 0 or 1 also adds it once.
			// Without a comma the flag slice is the whole text, and then substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int flag = parseInt(values[row][0].substring(values[row][0]
					.indexOf(",") + 1));
			int step = parseInt(values[row][0].substring(0,
					values[row][0].indexOf(",")));
			int len = 1;
			switch (flag) {
			case 0:
				break;
			case 1:
				// Column 1 is read only when the flag is 1. A repeat count of 0 or less adds
				// nothing for that row, because the inner loop does not run.
				len = parseInt(values[row][1]);
				break;

			default:
				break;
			}
			for (int k = 0; k < len; k++) {
				stepBatching.addSteps(step);
			}
		}

	}

	/**
	 * Fills heart-rate samples. A cmd of "73", in any case, sets the type to 1, and every other
	 * non-empty cmd sets it to 0. An empty cmd returns with nothing set. Utc, delta, remaining
	 * count and device ids are set before the null-table check.
	 */
	private static void fillHeartRateData(
			PedometerHeartRateData fieldInfoHeartRateData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String cmd = FieldParser.parseField(broadCastString, layout,
				"cmd");
		if (!isNotEmpty(cmd))
			return;
		int cmdval = 0;
		if ("73".equalsIgnoreCase(cmd))
			cmdval = 1;
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoHeartRateData.setType(cmdval);
		fieldInfoHeartRateData.setUtc(parseLong(FieldParser.parseField(
				broadCastString, layout, "utc")));
		fieldInfoHeartRateData.setDeltaUtc(parseInt(FieldParser.parseField(
				broadCastString, layout, "deltaUtc")));
		fieldInfoHeartRateData.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, layout, "remainCount")));
		fieldInfoHeartRateData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoHeartRateData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null)
			return;
		// Each row's first column is appended in table order. Missing or unparsable samples become
		// 0 through parseInt and are still appended, so the sample count always equals the row
		// count.
		for (String[] val : values) {
			int v = parseInt(val[0]);
			fieldInfoHeartRateData.addHeartRates(v);
		}
	}

	/**
	 * The layout passed in is used only to read cmd. The table layout is then fetched from a fresh
	 * factory and chosen by that cmd, so every later field, including utc and the remaining count,
	 * is read through the table layout.
	 */
	private static void fillSleepData(
			PedometerSleepData fieldInfoSleepData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String cmd = FieldParser.parseField(broadCastString, layout,
				"cmd");
		if (!isNotEmpty(cmd))
			return;
		FieldMapFactory factory = new FieldMapFactory();
		FieldLayout table_layout;
		// A cmd of 83 or CE, case-insensitive and matched whole, uses the "pedometerSleepData"
		// layout as the factory returns it. Any other cmd uses "upZippingData" switched to the
		// unzipping loop type before deltaUtc and the table are read. deltaUtc is only set on this
		// second path.
		if (cmd.toUpperCase(Locale.getDefault()).matches("(83)|(CE)")) {
			table_layout = factory
					.getLayout("pedometerSleepData");
		} else {
			table_layout = factory
					.getLayout("upZippingData");
			table_layout.setLoopParseType(FieldLayout.LOOPER_PARSE_TYPE_UPZIPPING);
			int deltaUtc = parseInt(FieldParser.parseField(broadCastString,
					table_layout, "deltaUtc"));
			fieldInfoSleepData.setDeltaUtc(deltaUtc);
		}
		
		// The uploading count is read through the chosen table layout and set as its loop count
		// before the table parse that follows.
		table_layout.setLoopTimes(parseInt(FieldParser.parseField(
				broadCastString, table_layout, "currentUploadingCount")));
		String[][] values = FieldParser.parseFieldTable(broadCastString,
				table_layout);
		fieldInfoSleepData.setUtc(parseLong(FieldParser.parseField(
				broadCastString, table_layout, "utc")));// 睡眠数据起始标记的utc
		fieldInfoSleepData.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, table_layout, "remainCount")));// 表示剩余的未读的数据个数
		fieldInfoSleepData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoSleepData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null)
			return;
		// Each row's first column is parsed as an int and appended in order; unparsable text
		// becomes 0 and is still appended.
		for (String[] val : values) {
			int sleep = parseInt(val[0]);
			fieldInfoSleepData.addSleeps(sleep);
		}
	}

	/**
	 * Fills calorie samples. The uploading count both sets the layout's loop count and is stored
	 * on the bean. An empty cmd returns with nothing set.
	 */
	private static void fillRunningCalorie(
			PedometerRunningCalorieData fieldInfoRunningCalorieData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String cmd = FieldParser.parseField(broadCastString, layout,
				"cmd");
		if (!isNotEmpty(cmd))
			return;
		int uploadingCount = parseInt(FieldParser.parseField(
				broadCastString, layout, "currentUploadingCount"));
		layout.setLoopTimes(uploadingCount);
		String[][] values = FieldParser.parseFieldTable(broadCastString,
				layout);
		fieldInfoRunningCalorieData.setUtc(parseLong(FieldParser.parseField(
				broadCastString, layout, "utc")));
		fieldInfoRunningCalorieData.setDeltaUtc(parseInt(FieldParser
				.parseField(broadCastString, layout, "deltaUtc")));
		fieldInfoRunningCalorieData.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, layout, "remainCount")));// 表示剩余的未读的数据个数
		fieldInfoRunningCalorieData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoRunningCalorieData.setDeviceId(deviceInfo.getDeviceId());
		fieldInfoRunningCalorieData.setCurrentUploadingCount(uploadingCount);
		if (values == null)
			return;
		for (String[] val : values) {
			// Each sample is an integer in tenths: 57 becomes 5.7f. Because parseInt is used, text
			// such as "5.7" becomes 0.0f instead of 0.57f.
			float calorie = parseInt(val[0]) * 0.1f;
			fieldInfoRunningCalorieData.addCalorie(calorie);
		}
	}

	/**
	 * Fills heart-rate statistics, each range value doubled: 45 becomes 90, and a missing value
	 * stays 0. An empty cmd returns with nothing set.
	 */
	private static void fillHeartRateStatistics(
			PedometerHeartRateStatisticsData fieldInfoHeartRateStatisticsData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String cmd = FieldParser.parseField(broadCastString, layout,
				"cmd");
		if (!isNotEmpty(cmd))
			return;
		FieldParser.parseFieldTable(broadCastString, layout);
		fieldInfoHeartRateStatisticsData.setUtc(parseLong(FieldParser
				.parseField(broadCastString, layout, "utc")));
		fieldInfoHeartRateStatisticsData.setHeartRateRange1(parseInt(FieldParser
				.parseField(broadCastString, layout, "heartRateRange1"))
				* 2);
		fieldInfoHeartRateStatisticsData.setHeartRateRange2(parseInt(FieldParser
				.parseField(broadCastString, layout, "heartRateRange2"))
				* 2);
		fieldInfoHeartRateStatisticsData.setHeartRateRange3(parseInt(FieldParser
				.parseField(broadCastString, layout, "heartRateRange3"))
				* 2);
		fieldInfoHeartRateStatisticsData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoHeartRateStatisticsData.setDeviceId(deviceInfo.getDeviceId());
	}

	/**
	 * Fills a swimming summary. Start, end and total time go through parseInt, so text outside the
	 * int range becomes 0. Calories arrive in tenths: 250 becomes 25.0f.
	 */
	private static void fillSwimmingData(
			SwimmingData swimmingData, String broadCastString,
			FieldLayout layout,LsDeviceInfo deviceInfo) {
		swimmingData.setStartTime(parseInt(FieldParser.parseField(
				broadCastString, layout, "startUtc")));
		swimmingData.setEndTime(parseInt(FieldParser.parseField(
				broadCastString, layout, "endUtc")));
		swimmingData
				.setTotalTime(parseInt(FieldParser.parseField(broadCastString,
						layout, "totalTime")));
		swimmingData.setLaps(parseInt(FieldParser.parseField(broadCastString,
				layout, "laps")));
		swimmingData.setTotalCalories(parseInt(FieldParser.parseField(
				broadCastString, layout, "totalCalories"))*0.1f);
		swimmingData.setBroadcastId(deviceInfo.getBroadcastID());
		swimmingData.setDeviceId(deviceInfo.getDeviceId());
	}

	/**
	 * Fills oxygen samples without a cmd check and without setting a loop count. Scalar fields are
	 * set first, then the samples are appended in row order when a table is present.
	 */
	private static void fillOxygenData(
			PedometerOxygen fieldInfoOxygenData, String broadCastString,
			FieldLayout layout,LsDeviceInfo deviceInfo) {
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoOxygenData.setUtc(parseLong(FieldParser.parseField(
				broadCastString, layout, "utc")));
		fieldInfoOxygenData.setDeltaUtc(parseInt(FieldParser.parseField(
				broadCastString, layout, "deltaUtc")));
		fieldInfoOxygenData.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, layout, "remainCount")));// 表示剩余的未读的数据个数
		fieldInfoOxygenData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoOxygenData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null)
			return;
		for (String[] val : values) {
			int oxygen = parseInt(val[0]);
			fieldInfoOxygenData.addOxygenData(oxygen);
		}
	}

	/**
	 * Fills a running summary from the plain layout. It uses the same pause table and interval
	 * rule as health walking, but stores calories unscaled, unlike the speed variant, which
	 * multiplies by 0.1. It reads pitch instead of speed and distance.
	 */
	private static void fillRunningStatus(
			PedometerRunningStatus fieldInfoRunningStatus,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		// Only a literal -1 stops here, and it stops before any summary field is set.
		if(pause_length_value==-1)return;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoRunningStatus.setRunningTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "runningTime")));
		fieldInfoRunningStatus.setTotalSteps(parseInt(FieldParser.parseField(
				broadCastString, layout, "steps")));
		fieldInfoRunningStatus.setMaxCalories(parseFloat(FieldParser
				.parseField(broadCastString, layout, "calories")));
		fieldInfoRunningStatus.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoRunningStatus.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		fieldInfoRunningStatus.setMaxPitch(parseInt(FieldParser.parseField(
				broadCastString, layout, "maxPitch")));
		fieldInfoRunningStatus.setAvgPitch(parseInt(FieldParser.parseField(
				broadCastString, layout, "avgPitch")));

		fieldInfoRunningStatus.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoRunningStatus.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		RunningState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		// Intervals are built as RunningState with the same parity rule as health walking:
		// timestamps 10, 40 and 70 give [10,40] with state 1 and [40,70] with state 0.
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new RunningState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoRunningStatus.add(st);
			lastUtc = utc;
		}
	}

	/**
	 * Fills a running summary from the speed layout. The pause table and intervals match the plain
	 * variant, but calories arrive in tenths and speeds in hundredths, distance is read, and pitch
	 * is not.
	 */
	private static void fillRunningStatusSpeed(
			PedometerRunningStatus fieldInfoRunningStatus,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoRunningStatus.setRunningTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "runningTime")));
		fieldInfoRunningStatus.setTotalSteps(parseInt(FieldParser.parseField(
				broadCastString, layout, "steps")));
		// Tenths: 95 becomes 9.5f.
		fieldInfoRunningStatus.setMaxCalories(parseFloat(FieldParser
				.parseField(broadCastString, layout, "calories"))*0.1f);
		fieldInfoRunningStatus.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoRunningStatus.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		// Hundredths: 420 becomes 4.2f.
		fieldInfoRunningStatus.setMaxSpeed(value * 0.01f);
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		fieldInfoRunningStatus.setAvgSpeed(value * 0.01f);
		fieldInfoRunningStatus.setDistance(parseInt(FieldParser.parseField(
				broadCastString, layout, "distance")));
		fieldInfoRunningStatus.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoRunningStatus.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		RunningState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new RunningState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoRunningStatus.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * The first of the sport fills that share one shape, followed by volleyball, ping-pong, yoga,
	 * gaming, basketball, football and badminton. Each reads a pause table and a summary. Steps,
	 * calories, both speeds and distance are each set only when their value lacks a given bit
	 * pattern, and a skipped field keeps whatever the bean's constructor gave it.
	 */
	private static void fillBodyBuildingData(
			BodyBuildingData fieldInfoBodyBuildingData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		System.err.println("rawData:"+broadCastString);
		// Only a literal -1 stops here, and it stops before any summary field is set.
		if(pause_length_value==-1)return ;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoBodyBuildingData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		// Steps are kept unless bits 16 to 23 are all set: 5000 is stored, while 0x00FF1388 is
		// skipped.
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoBodyBuildingData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		// The int mask sign-extends to a long, so after the cast to int the test covers bits 16 to
		// 31 of the value. 123 is stored as 12.3f, while 0xFFFF0012 is skipped.
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoBodyBuildingData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoBodyBuildingData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoBodyBuildingData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		// A speed with bit 15 set is skipped, for example 0x8000 or 0x80FF; 250 is stored as 2.5f.
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoBodyBuildingData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoBodyBuildingData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		// Distance uses the same bits 16 to 31 test as calories and is stored unscaled as an int:
		// 1200 is stored as 1200, while 0xFFFF04B0 is skipped.
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoBodyBuildingData.setDistance((int) data);
		}
		fieldInfoBodyBuildingData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoBodyBuildingData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		// Intervals are built as SportsWalkingState with the parity rule: timestamps 5, 65 and 95
		// give [5,65] with state 1 and [65,95] with state 0.
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoBodyBuildingData.add(st);
			lastUtc = utc;
		}
	}

	/**
	 * Volleyball uses the same pause table, bit-pattern checks and scaling as body building,
	 * writing into its own bean.
	 */
	private static void fillVolleyballData(VolleyballData fieldInfoVolleyballData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return ;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoVolleyballData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		// Bits 16 to 23 all set means steps are not stored, so 0x00FF0000 is skipped while
		// 0x0000FFFF is kept.
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoVolleyballData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoVolleyballData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoVolleyballData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoVolleyballData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		// Bit 15 decides: 0x7FFF passes and becomes 327.67f, while 0x8001 is skipped.
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoVolleyballData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoVolleyballData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoVolleyballData.setDistance((int) data);
		}
		fieldInfoVolleyballData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoVolleyballData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		// Same interval rule as the other sport fills; a table of one row adds no state.
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoVolleyballData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Ping-pong uses the same pause table, bit-pattern checks and scaling as body building,
	 * writing into its own bean.
	 */
	private static void fillPingPongData(PingPongData fieldInfoPingPongData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return ;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoPingPongData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoPingPongData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		// The check covers bits 16 to 31, so a value of 0xFFFE0000 still passes and is stored in
		// tenths, as only an exact 0xFFFF in those bits is skipped.
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoPingPongData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoPingPongData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoPingPongData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoPingPongData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoPingPongData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		// 500 passes and is stored as 500; any value whose bits 16 to 31 are all set leaves
		// distance at its default.
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoPingPongData.setDistance((int) data);
		}
		fieldInfoPingPongData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoPingPongData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoPingPongData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Yoga uses the same pause table, bit-pattern checks and scaling as body building, writing
	 * into its own bean.
	 */
	private static void fillYogaData(YogaData fieldInfoYogaData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return ;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoYogaData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoYogaData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoYogaData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoYogaData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoYogaData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		// Bit 15 set skips the speed; 80 is stored as 0.8f.
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoYogaData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoYogaData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoYogaData.setDistance((int) data);
		}
		fieldInfoYogaData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoYogaData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoYogaData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Gaming uses the same pause table, bit-pattern checks and scaling as body building, writing
	 * into its own bean.
	 */
	private static void fillGamingData(GamingData fieldInfoGamingData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return ;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoGamingData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoGamingData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		// Calories in tenths when stored: 42 becomes 4.2f.
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoGamingData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoGamingData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoGamingData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoGamingData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoGamingData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoGamingData.setDistance((int) data);
		}
		fieldInfoGamingData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoGamingData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoGamingData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Basketball uses the same pause table, bit-pattern checks and scaling as body building,
	 * writing into its own bean.
	 */
	private static void fillBasketballData(
			BasketballData fieldInfoBasketballData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		System.err.println("rawData:"+broadCastString);
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return ;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoBasketballData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		// Same steps rule: 0x00FF0005 is skipped, 8000 is stored.
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoBasketballData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoBasketballData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoBasketballData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoBasketballData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoBasketballData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoBasketballData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoBasketballData.setDistance((int) data);
		}
		fieldInfoBasketballData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoBasketballData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoBasketballData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Cycling reads the same pause table and intervals, but has no bit-pattern checks and no
	 * steps. Every summary field is stored: calories go through parseFloat in tenths, speeds in
	 * hundredths, and distance as read.
	 */
	private static void fillCyclingData(CyclingData fieldInfoCyclingData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value==-1)return;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoCyclingData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		// Tenths: 315 becomes 31.5f.
		fieldInfoCyclingData.setTotalCalories(parseFloat(FieldParser
				.parseField(broadCastString, layout, "calories"))*0.1f);
		fieldInfoCyclingData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoCyclingData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		fieldInfoCyclingData.setMaxSpeed(value * 0.01f);
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		fieldInfoCyclingData.setAvgSpeed(value * 0.01f);
		fieldInfoCyclingData.setDistance(parseInt(FieldParser.parseField(
				broadCastString, layout, "distance")));
		fieldInfoCyclingData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoCyclingData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoCyclingData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Football uses the same pause table, bit-pattern checks and scaling as body building. When
	 * steps pass the check, they are parsed again from the frame, which gives the same value.
	 */
	private static void fillFootballData(FootballData fieldInfoFootballData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value == -1)return;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoFootballData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoFootballData.setTotalSteps(parseInt(FieldParser
					.parseField(broadCastString, layout, "steps")));
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoFootballData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoFootballData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoFootballData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoFootballData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoFootballData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoFootballData.setDistance((int) data);
		}
		fieldInfoFootballData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoFootballData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoFootballData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Badminton uses the same pause table, bit-pattern checks and scaling as body building,
	 * writing into its own bean.
	 */
	private static void fillBadmintonData(BadmintonData fieldInfoBadmintonData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		int pause_length_value = parseInt(FieldParser.parseField(
				broadCastString, layout, "pauseTimes"));
		if(pause_length_value == -1)return;
		layout.setLoopTimes(pause_length_value * 2);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		fieldInfoBadmintonData.setSportTime(parseInt(FieldParser
				.parseField(broadCastString, layout, "time")));
		int steps=parseInt(FieldParser.parseField(
				broadCastString, layout, "steps"));
		if ((steps & 0x00ff0000) != 0x00ff0000) {
			fieldInfoBadmintonData.setTotalSteps(steps);
		}
		long calorie = parseLong(FieldParser.parseField(broadCastString, layout,
				"calories"));
		if ((int) (calorie & 0xffff0000) != 0xffff0000) {
			fieldInfoBadmintonData.setTotalCalories(calorie*0.1f);
		}
		fieldInfoBadmintonData.setMaxHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "maxHR")));
		fieldInfoBadmintonData.setAvgHeartRate(parseInt(FieldParser
				.parseField(broadCastString, layout, "avgHR")));
		int value = parseInt(FieldParser.parseField(broadCastString, layout,
				"maxSpeed"));
		// Bit 15 set skips the speed; 600 is stored as 6.0f.
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoBadmintonData.setMaxSpeed(value * 0.01f);
		}
		value = parseInt(FieldParser.parseField(broadCastString, layout,
				"avgSpeed"));
		if ((value & 0x00008000) != 0x8000) {
			fieldInfoBadmintonData.setAvgSpeed(value * 0.01f);
		}
		long data = parseLong(FieldParser.parseField(broadCastString, layout,
				"distance"));
		int ineffect = (int) (data & 0xffff0000);
		if (ineffect != 0xffff0000) {
			fieldInfoBadmintonData.setDistance((int) data);
		}
		fieldInfoBadmintonData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoBadmintonData.setDeviceId(deviceInfo.getDeviceId());
		if (values == null || values.length <= 0)
			return;
		SportsWalkingState st;
		int tablelen = values.length;
		long lastUtc = parseLong(values[0][0]);
		long lastState = 0;
		for (int row = 1; row < tablelen; row++) {
			lastState = row % 2;
			long utc = parseLong(values[row][0]);
			st = new SportsWalkingState();
			st.setStartUTC(lastUtc);
			st.setEndUTC(utc);
			st.setState((byte) lastState);
			fieldInfoBadmintonData.add(st);
			lastUtc = utc;
		}
	}
	/**
	 * Fills a glucose reading. Bit 2 of the flag picks the unit. For example flag 4, binary 100,
	 * gives 1 and so MOL_PER_L, while flag 3, binary 011, gives 0 and so KG_PER_L. A missing flag
	 * gives 0 and the default unit.
	 */
	private static void fillBloodGlucoseData(BloodGlucoseData fieldInfoBloodGlucoseData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		fieldInfoBloodGlucoseData.setDeviceId(deviceInfo.getDeviceId());
		fieldInfoBloodGlucoseData.setBroadcastId(deviceInfo.getBroadcastID());
		int flag_value=parseInt(FieldParser.parseField(broadCastString, layout,"flag"));
		System.err.println("flag:"+flag_value);
		int unitByte=(flag_value>>2)&0x01;
		BloodGlucoseMeasureUnit unit=BloodGlucoseMeasureUnit.KG_PER_L;
		System.err.println("unitByte:"+unitByte);
		if(unitByte==1){
			unit=BloodGlucoseMeasureUnit.MOL_PER_L;
		}
		// The timestamp goes through parseInt, so text outside the int range becomes 0. The
		// concentration is stored as parsed, without scaling.
		int utcValue=parseInt(FieldParser.parseField(broadCastString, layout,"utc"));
		float concentration=parseFloat(FieldParser.parseField(broadCastString, layout,"glucoseConcentration"));
		fieldInfoBloodGlucoseData.setUtc(utcValue);
		fieldInfoBloodGlucoseData.setUnit(unit);
		fieldInfoBloodGlucoseData.setConcentration(concentration);
	}
	/**
	 * Fills a weight record: ids, weight, a date text formatted from the utc field with the given
	 * pattern, two impedances, the user number and, when present, the status group.
	 */
	private static void fillWeightData(WeightData_A2 fieldInfoWeightData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		fieldInfoWeightData.setDeviceId(deviceInfo.getDeviceId());
		fieldInfoWeightData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoWeightData.setWeight(parseFloat(FieldParser.parseField(broadCastString, layout,"weight")));
		fieldInfoWeightData.setDate(ByteParser.formatDate(parseLong(FieldParser.parseField(broadCastString, layout,"utc")), "yyyy-MM-dd HH:mm:ss"));
		fieldInfoWeightData.setResistance_1(parseFloat(FieldParser.parseField(broadCastString, layout,"5kImpedance")));
		fieldInfoWeightData.setResistance_2(parseFloat(FieldParser.parseField(broadCastString, layout,"50kImpedance")));
		fieldInfoWeightData.setUserNo(parseInt(FieldParser.parseField(broadCastString, layout,"userId")));
		String valueStatus=FieldParser.parseField(broadCastString, layout,"measurementStatus");
		if(isNotEmpty(valueStatus)){
			// The status text is split on commas into four parts: weight status, impedance status,
			// an append flag that only "1" sets, and the accuracy kept as text. For example
			// "1,0,1,2" gives 1, 0, true and "2". Fewer than four parts throws
			// ArrayIndexOutOfBoundsException.
			String[] status = valueStatus.split(",");
			fieldInfoWeightData.setWeightStatus(parseInt(status[0]));
			fieldInfoWeightData.setImpedanceStatus(parseInt(status[1]));
			fieldInfoWeightData.setHasAppendMeasurement(parseBoolean(status[2]));
			fieldInfoWeightData.setAccuracyStatus(status[3]);
		}
	}
	/**
	 * Fills heartbeat data. The uploading count is stored on the bean and set on the layout before
	 * the table is parsed. Each row then becomes one HeartbeatData built from its first two
	 * columns, in table order.
	 */
	private static void fillHeartbeatData(
			PedometerHeartbeatData fieldInfoPedometerHeartbeatData,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		FieldParser.parseField(broadCastString, layout, "cmd");
		fieldInfoPedometerHeartbeatData.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoPedometerHeartbeatData.setDeviceId(deviceInfo.getDeviceId());
		int flag=parseInt(FieldParser.parseField(broadCastString, layout,
				"flag"));
		fieldInfoPedometerHeartbeatData.setFlag(flag);
		fieldInfoPedometerHeartbeatData.setUtc(parseLong(FieldParser.parseField(
				broadCastString, layout, "utc")));
		fieldInfoPedometerHeartbeatData.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, layout, "remainCount")));// 表示剩余的未读的数据个数
		int loop=parseInt(FieldParser.parseField(broadCastString,layout,"currentUploadingCount"));
		fieldInfoPedometerHeartbeatData.setCurrentUploadingCount(loop);
		layout.setLoopTimes(loop);
		String[][] values = FieldParser
				.parseFieldTable(broadCastString, layout);
		if(values==null)return;
		for(int row=0;row<values.length;row++){
			// Every row needs at least two columns, or ArrayIndexOutOfBoundsException is thrown.
			// Unparsable cells become 0 through parseInt.
			HeartbeatData heartbeatData  = new HeartbeatData(parseInt(values[row][0]),parseInt(values[row][1]));
			fieldInfoPedometerHeartbeatData.addHeartBeat(heartbeatData);
		}
	}
	
	/**
	 * Follows the calorie fill: an empty cmd returns, the uploading count sets the loop count and
	 * is stored on the bean, and the samples are appended. The difference is that the pace samples
	 * are kept as unscaled ints.
	 */
	private static void fillSportsPace(
			PedometerSportsPace fieldInfoSportsPace,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		String cmd = FieldParser.parseField(broadCastString, layout,
				"cmd");
		if (!isNotEmpty(cmd))
			return;
		int uploadingCount = parseInt(FieldParser.parseField(
				broadCastString, layout, "currentUploadingCount"));
		layout.setLoopTimes(uploadingCount);
		String[][] values = FieldParser.parseFieldTable(broadCastString,
				layout);
		fieldInfoSportsPace.setUtc(parseLong(FieldParser.parseField(
				broadCastString, layout, "utc")));
		fieldInfoSportsPace.setDeltaUtc(parseInt(FieldParser
				.parseField(broadCastString, layout, "deltaUtc")));
		fieldInfoSportsPace.setRemainCount(parseInt(FieldParser.parseField(
				broadCastString, layout, "remainCount")));// 表示剩余的未读的数据个数
		fieldInfoSportsPace.setBroadcastId(deviceInfo.getBroadcastID());
		fieldInfoSportsPace.setDeviceId(deviceInfo.getDeviceId());
		fieldInfoSportsPace.setCurrentUploadingCount(uploadingCount);
		if (values == null)
			return ;
		for (String[] val : values) {
			int pace = parseInt(val[0]);
			fieldInfoSportsPace.addPace(pace);
		}
	}

	private static void fillUserInfo(PedometerUserInfo
			userInfo,
			String broadCastString, FieldLayout layout,LsDeviceInfo deviceInfo) {
		float weight=parseFloat(FieldParser.parseField(broadCastString, layout,"startUtc"));
		userInfo.setWeight(weight);
		float height=parseFloat(FieldParser.parseField(broadCastString, layout,"endUtc"));
		userInfo.setHeight(height);
		// The target state code picks both the enum and the spare type for weekTarget. Code 1 sets
		// spare type 2; 2, 3, 4 and any unknown code keep 4. An unknown code sets no enum and no
		// weekly target.
		int targetState=parseInt(FieldParser.parseField(broadCastString, layout,"targetState"));
		int fieldTargetSpareValue=4;
		switch (targetState) {
		case 1:
			userInfo.setTargetState(PedometerTargetState.STEP);
			fieldTargetSpareValue=2;
			break;
		case 2:
			userInfo.setTargetState(PedometerTargetState.CALORIES_KAL);
			break;
		case 3:
			userInfo.setTargetState(PedometerTargetState.DISTANCE_M);
			break;
		case 4:
			userInfo.setTargetState(PedometerTargetState.EXERCISE_AMOUNT);
			break;
		}
		// The spare type is set on the layout before weekTarget is parsed with that same layout,
		// so this call must come before the second switch.
		layout.setFieldSpareType("weekTarget", fieldTargetSpareValue);
		// The same code picks the setter: steps are parsed as an int and the other targets as
		// floats. For example state 3 with weekTarget "5000" sets the weekly distance to 5000.0f.
		switch (targetState) {
		case 1:
			userInfo.setWeekTargetSteps(parseInt(FieldParser.parseField(broadCastString, layout,"weekTarget")));
			break;
		case 2:
			userInfo.setWeekTargetCalories(parseFloat(FieldParser.parseField(broadCastString, layout,"weekTarget")));
			break;
		case 3:
			userInfo.setWeekTargetDistance(parseFloat(FieldParser.parseField(broadCastString, layout,"weekTarget")));
			break;
		case 4:
			userInfo.setWeekTargetExerciseAmount(parseFloat(FieldParser.parseField(broadCastString, layout,"weekTarget")));
			break;
		}
	}

	/**
	 * Builds one bean per table row for PedometerBatching and PedometerData. Any other class
	 * returns an empty list. The list is raw and its elements are instances of clazz.
	 */
	@SuppressWarnings("rawtypes")
	public static List parseList(Class clazz, HandlerMessage msg) {
		LsDeviceInfo lsDeviceInfo = msg.getLsDevice();
		String broadCastString = (String) msg.getData();
		List list = new ArrayList<>();
		FieldMapFactory factory = new FieldMapFactory();
		if (clazz == PedometerBatching.class) {
			Object result;
			try {
				// The table is parsed before cmd is checked, but an empty cmd or a null table both
				// return the empty list.
				FieldLayout layout = factory.getLayout("pedometerMeasurementPerTime");
				String[][] values = FieldParser.parseFieldTable(broadCastString,
						layout);
				String cmd = FieldParser.parseField(broadCastString, layout, 
						"cmd");
				// A cmd of "57", in any case, sets the sending period to 1 for every row; any
				// other non-empty cmd sets 0.
				int sendPeriod = 0;
				if ("57".equalsIgnoreCase(cmd))
					sendPeriod = 1;
				if (values == null || !isNotEmpty(cmd))
					return list;

				PedometerBatching pedometerBatching;
				String curvalue;
				// Each row gets a new instance, with columns 0 to 7 read in fixed order. Column 6
				// packs battery, sleep status and intensity with the same rule as
				// fillPedometerData and needs at least two commas. Unlike fillPedometerData, no
				// leading columns are ever skipped here.
				for (String[] val : values) {
					result = clazz.newInstance();
					pedometerBatching = (PedometerBatching) result;
					pedometerBatching.setSendingPeriod(sendPeriod);
					pedometerBatching.setStep(parseInt(val[0]));
					pedometerBatching.setUtc(parseLong(val[1]));
					pedometerBatching.setExamout(parseFloat(val[2]));
					pedometerBatching.setCalories(parseFloat(val[3]));
					pedometerBatching.setExerciseTime(parseInt(val[4]));
					pedometerBatching.setDistance(parseInt(val[5]));
					curvalue = val[6];
					pedometerBatching.setBatteryLevel(parseInt(curvalue.substring(0, curvalue.indexOf(","))));
					pedometerBatching.setSleepStatus(parseInt(curvalue.substring(curvalue.indexOf(",") + 1,
							curvalue.lastIndexOf(","))));
					pedometerBatching.setExerciseIntensityLevel(parseInt(curvalue.substring(curvalue.lastIndexOf(",") + 1)));
					pedometerBatching.setBatteryVoltage(parseFloat(val[7]));
					list.add(result);
				}
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e2) {
				e2.printStackTrace();
			}
		}else if (clazz == PedometerData.class) {
			Object result;
			try {

			FieldLayout layout = factory.getLayout("pedometerMeasurementPerTime");
			String cmd = FieldParser.parseField(broadCastString, layout, 
					"cmd");
			if (!isNotEmpty(cmd))
				return list;

			// cmd is always read through the per-time layout. A cmd of 8B or C9, matched whole and
			// in any case, switches to the detail layout for the table.
			if (cmd.toUpperCase(Locale.getDefault()).matches("(8B)|(C9)")) {
				layout = factory.getLayout("pedometerMeasurementDetail");
			}
				String[][] values = FieldParser.parseFieldTable(broadCastString,
						layout);
				if (values == null)
					return list;
					// Each row is filled by fillPedometerData, which skips two leading columns
					// when a row has exactly 10.
					for (String[] val : values) {
						result = clazz.newInstance();
						fillPedometerData(((PedometerData) result), val,lsDeviceInfo);
						list.add(result);
					}
			} catch (InstantiationException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e2) {
				e2.printStackTrace();
			}
		} 
		// Never null: unmatched classes, empty cmds, null tables and reflection failures all
		// return a list, possibly empty.
		return list;
	}

/**
 * The days of a repeat mask, bit 0 Monday through bit 6 Sunday: 1 is Monday, 3 Monday and Tuesday.
 */
private static List<WeekDay> toWeekDay(int value){
// Walks WeekDay.values() in declaration order and adds each day whose value shares a bit with the
// mask, so the result follows declaration order whatever the mask. A mask that matches no day
// gives an empty list, not null.
List<WeekDay> days = new ArrayList<>();
for (WeekDay day : WeekDay.values()) {
	if ((value & day.getValue()) != 0)
		days.add(day);
}
return days;
}	
}
