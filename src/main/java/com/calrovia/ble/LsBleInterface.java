/*
 * Declares the setting pushes the manager exposes, all in one shape: the target MAC, then a single
 * value, a bean, or an on/off flag with its settings, then the listener. The lists are raw, so
 * only the implementation that reads them fixes their element type. LsBleManager overrides the
 * user-info and alarm-clock pushes so that they also store the value for the device before
 * pushing.
 */
package com.calrovia.ble;

import com.calrovia.ble.bean.BehaviorRemindInfo;
import com.calrovia.ble.bean.DeviceFunctionInfo;
import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.PedometerAntiLostInfo;
import com.calrovia.ble.bean.PedometerCallReminderInfo;
import com.calrovia.ble.bean.PedometerDialPeaceInfo;
import com.calrovia.ble.bean.PedometerEncourage;
import com.calrovia.ble.bean.PedometerEventReminder;
import com.calrovia.ble.bean.PedometerHeartRateAlert;
import com.calrovia.ble.bean.PedometerNightMode;
import com.calrovia.ble.bean.PedometerSportsInfo;
import com.calrovia.ble.bean.PedometerSwimmingInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PedometerWeather;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceLanguage;
import com.calrovia.ble.bean.constant.HeartRateDetectionMode;
import com.calrovia.ble.bean.constant.HourSystem;
import com.calrovia.ble.bean.constant.LengthUnit;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.bean.constant.PedometerScreenMode;
import com.calrovia.ble.bean.constant.PedometerWearingStyles;

import java.util.List;

/**
 * The settings the manager pushes to a device. Each one takes the device's MAC first and reports
 * its result to the OnSettingListener last.
 */
public interface LsBleInterface {

	void pushDeviceMessage(String macAddress, DeviceMessage deviceMessage, OnSettingListener callback);

	void setHeartRateRange(String macAddress, int heartRateMin, int heartRateMax, OnSettingListener callback);

	void setRealtimeHeartRateSyncState(String macAddress, boolean isSyncRT, OnSettingListener callback);

	void updateDeviceBehaviorReminder(String macAddress, BehaviorRemindInfo setting, OnSettingListener callback);

	void updateDeviceDistanceUnit(String macAddress, LengthUnit distanceUnit, OnSettingListener callback);

	void updateDeviceFunctionInfo(String macAddress, DeviceFunctionInfo setting, OnSettingListener callback);

	void updateDeviceLanguage(String macAddress, DeviceLanguage language, OnSettingListener callback);

	void updateDeviceTimeFormat(String macAddress, HourSystem timeformat, OnSettingListener callback);

	/**
	 * The start and end times are passed as Strings, and this signature checks nothing about their
	 * format.
	 */
	void updateHeartRateDetection(String macAddress, boolean isAutoCheck, String startTime, String endTime,
			OnSettingListener callback);

	/**
	 * rangeList is raw, so the implementation fixes its element class, not this signature.
	 */
	void updateHeartRateRange(String macAddress, int maxAge, List rangeList, OnSettingListener callback);

	/**
	 * Takes one MessageType per call, so switching several message types needs several pushes.
	 */
	void updateMessageRemind(String macAddress, boolean isOpenNotification, MessageType messageType,
			OnSettingListener callback);

	/**
	 * LsBleManager stores alarmClockList for the device only while isOpen is true and stores null
	 * otherwise, but it pushes the list either way.
	 */
	void updatePedometerAlarmClock(String macAddress, boolean isOpen, List alarmClockList, OnSettingListener callback);

	void updatePedometerAntiLostInfo(String macAddress, PedometerAntiLostInfo setting, OnSettingListener callback);

	/**
	 * Another raw List: the implementation fixes the element class of these recognition settings.
	 */
	void updatePedometerAutoRecognition(String macAddress, List setting, OnSettingListener callback);

	/**
	 * The on/off flag is passed beside the bean rather than inside it.
	 */
	void updatePedometerCallRemind(String macAddress, boolean isOpenNotification, PedometerCallReminderInfo setting,
			OnSettingListener callback);

	void updatePedometerDialPeace(String macAddress, PedometerDialPeaceInfo dialPeace, OnSettingListener callback);

	void updatePedometerEncourage(String macAddress, PedometerEncourage setting, OnSettingListener callback);

	void updatePedometerEventReminder(String macAddress, PedometerEventReminder eventReminder,
			OnSettingListener callback);

	void updatePedometerHeartDetectionMode(String macAddress, HeartRateDetectionMode setting,
			OnSettingListener callback);

	void updatePedometerHeartRateAlert(String macAddress, PedometerHeartRateAlert setting, OnSettingListener callback);

	/**
	 * Same split as the call reminder: a flag is passed beside the PedometerNightMode bean.
	 */
	void updatePedometerNightMode(String macAddress, boolean isOpen, PedometerNightMode setting,
			OnSettingListener callback);

	/**
	 * The raw List count carries the pages, and the implementation fixes its element class.
	 */
	void updatePedometerPageSequence(String macAddress, List count, OnSettingListener callback);

	void updatePedometerScreenMode(String macAddress, PedometerScreenMode setting, OnSettingListener callback);

	/**
	 * sedentaryItemList is raw as well, and one flag covers the whole list.
	 */
	void updatePedometerSedentary(String macAddress, boolean isOpenNotification, List sedentaryItemList,
			OnSettingListener callback);

	void updatePedometerSportsInfo(String macAddress, PedometerSportsInfo setting, OnSettingListener callback);

	/**
	 * The goal is a plain int with its own flag, and this signature puts no bound on its range.
	 */
	void updatePedometerStepGoal(String macAddress, boolean isOpenNotification, int stepGoal,
			OnSettingListener callback);

	void updatePedometerSwimmingInfo(String macAddress, PedometerSwimmingInfo setting, OnSettingListener callback);

	/**
	 * LsBleManager stores userInfo for the MAC before pushing it, so the stored value stays even
	 * when the push fails.
	 */
	void updatePedometerUserInfo(String macAddress, PedometerUserInfo userInfo, OnSettingListener callback);

	void updatePedometerWearingStyles(String macAddress, PedometerWearingStyles wearingType,
			OnSettingListener callback);

	void updatePedometerWeather(String macAddress, PedometerWeather weatherInfo, OnSettingListener callback);

	/** Broadcasts the phone's GPS state to the pedometers that use it; no MAC and no listener. */
	void updatePhoneGpsStatus(boolean isOpened);

	/**
	 * configInfo is an untyped Object, and type decides its expected class, so a mismatch shows up
	 * only inside the implementation.
	 */
	void updateWeightScaleSetting(String macAddress, DeviceConfigInfoType type, Object configInfo,
			OnSettingListener callback);
}
