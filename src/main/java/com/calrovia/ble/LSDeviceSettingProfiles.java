/*
 * Sends user settings from the phone to a connected wearable or scale, one public method per
 * setting. Most setting methods follow the same path: DeviceCommandEncoder turns the arguments
 * into a byte payload, checkSettingPermission validates the callback, init state, address and
 * payload, and the payload is wrapped in a BasePushMessage with the address and a PacketProfile.
 * That message is then handed, with the caller's callback, to
 * DeviceUserInfoManager.sendPushMessage. The protected initFlag is shared state this class only
 * reads, so it must be true before any setting can succeed. Three methods leave that path:
 * realtime heart-rate sync goes to DataReceiveManager, GPS status is broadcast to every qualifying
 * device, and weight-scale settings are built with createConfigMessage.
 */
package com.calrovia.ble;

import android.text.TextUtils;

import com.calrovia.ble.bean.BehaviorRemindInfo;
import com.calrovia.ble.bean.DeviceFunctionInfo;
import com.calrovia.ble.bean.DeviceMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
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
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceLanguage;
import com.calrovia.ble.bean.constant.HeartRateDetectionMode;
import com.calrovia.ble.bean.constant.HourSystem;
import com.calrovia.ble.bean.constant.LengthUnit;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PedometerScreenMode;
import com.calrovia.ble.bean.constant.PedometerWearingStyles;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.device.PedometerSyncWorker;
import com.calrovia.ble.packet.PushPacketBuilder;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the setting functions performed on the device.
 */
public abstract class LSDeviceSettingProfiles extends BaseLogger implements LsBleInterface {
	/** the state of initialization **/
	protected boolean initFlag;
	/** whether bluetooth low energy is supported **/
	protected boolean isSupportedLowEnergy;

	/**
	 * Checks the callback, the initialization state, the device address and the push data before a setting is sent.
	 */
	private boolean checkSettingPermission(String macAddress, byte[] pushData, OnSettingListener callback,
			PacketProfile packetProfile) {
		// Any exception thrown while checking or logging lands in the catch below and yields false
		// without calling the callback, so the caller returns and nothing reports the failure.
		try {
			// Only used as log text, so the literal "null" appears in the messages when no profile
			// is given.
			String cmd = "null";
			if (packetProfile != null) {
				cmd = packetProfile.getCommndValue() + "";
			}
			// With no callback there is nobody to notify, so the check only logs and returns
			// false; the calling method then returns silently.
			if (callback == null) {
				printLogMessage(getPrintLogInfo("failed to update devcie's setting,no callback...", 1));
				return false;
			}
			// Checked before the address so an uninitialized instance reports -2 even when the
			// other inputs are also bad.
			if (!initFlag) {
				printLogMessage(getPrintLogInfo("failed to update devcie's setting,uninitialized...", 1));
				callback.onFailure(-2);
				return false;
			}
			// TextUtils.isEmpty is true for both null and "", so either gives failure code 1.
			if (TextUtils.isEmpty(macAddress)) {
				printLogMessage(getGeneralLogInfo(null, "failed to update devcie's setting,no device..." + cmd,
						LogLevel.Warning_Message, null, true));
				callback.onFailure(1);
				return false;
			}

			// Only null is refused here; an empty array passes, which
			// setRealtimeHeartRateSyncState relies on. A missing payload reports the same code 1
			// as a missing address, so the two cases cannot be told apart by the caller.
			if (pushData == null) {
				printLogMessage(getGeneralLogInfo(null, "failed to update device's setting,no data..." + cmd,
						LogLevel.Warning_Message, null, true));
				callback.onFailure(1);
				return false;
			}
			// Reaching this log means all four checks passed; the address appears both as the log
			// target and in the text.
			printLogMessage(getGeneralLogInfo(macAddress,
					"update setting info=" + cmd + "; " + "device[" + macAddress + "]", LogLevel.Operating_Msg, null,
					true));
			// True tells the caller it may build the BasePushMessage and send it; from here on the
			// result is reported through the callback by whoever receives the message.
			return true;
		} catch (Exception e) {
			printLogMessage(getGeneralLogInfo(null, "failed to update device's setting,has exception:" + packetProfile,
					LogLevel.Program_Exception, null, true));
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only when the hardware supports Bluetooth Low Energy and the adapter is switched on
	 * right now.
	 */
	protected boolean isBluetoothAvailable() {
		// Support is queried only while the cached flag is false, so after one true answer the
		// query is never repeated, while a false answer is asked again on the next call.
		if (!isSupportedLowEnergy)
			isSupportedLowEnergy = BluetoothConnectionManager.getInstance().isBluetoothSupported();
		// The enabled state is not cached; it is read from BluetoothConnectionManager on every
		// call.
		if (isSupportedLowEnergy && BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
			return true;
		}
		return false;
	}

	@Override
	public void pushDeviceMessage(String macAddress, DeviceMessage deviceMessage, OnSettingListener callback) {
		// The payload is encoded before deviceMessage is checked for null, so the encoder is
		// called with whatever was passed.
		byte[] pushData = DeviceCommandEncoder.encodeDeviceMessage(deviceMessage);
		// UNKNOWN stays as the profile when no message is given; it is only used for the log text
		// and the push type.
		PacketProfile type = PacketProfile.UNKNOWN;
		if (deviceMessage != null) {
			// The profile is looked up from the command carried by the message itself, so one
			// method covers every message kind the message can describe.
			type = PacketProfile.getPacketCmd(deviceMessage.getCmd());
		}
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(type);
		// The callback travels with the message; this method returns as soon as the hand-off is
		// done and reports nothing itself.
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);

	}

	@Override
	public void setHeartRateRange(String macAddress, int heartRateMin, int heartRateMax, OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_MOMBO_PLUS_HEART_RATE_RANGE;
		// Minimum and maximum go to the encoder as given; this method does not check that min is
		// below max or that either is in range.
		byte[] pushData = DeviceCommandEncoder.encodeHeartRateRange(heartRateMin, heartRateMax);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		// The same profile as the local type, written out again; if one is changed the other must
		// be kept in step.
		command.setPushType(PacketProfile.PUSH_MOMBO_PLUS_HEART_RATE_RANGE);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void setRealtimeHeartRateSyncState(String macAddress, boolean isSyncRT, OnSettingListener callback) {
		// This profile only labels the log line in checkSettingPermission; no BasePushMessage is
		// built for it.
		PacketProfile type = PacketProfile.REAL_TIME_MEASURE_DATA;
		// The payload check refuses a null array, so an empty array is passed to get past it; no
		// bytes are sent on this path, because the request goes to DataReceiveManager and not
		// through a BasePushMessage.
		if (!checkSettingPermission(macAddress, new byte[] {}, callback, type))
			return;
		// The sync on/off state is handed to DataReceiveManager. The callback is passed along with
		// it, so the result is reported from there.
		DataReceiveManager.getInstance().setRealtimeHeartRateSync(macAddress, isSyncRT, callback);
	}

	@Override
	public void updateDeviceBehaviorReminder(String macAddress, BehaviorRemindInfo setting,
			OnSettingListener callback) {
		// The profile for this method is fixed, whatever the contents of the reminder info.
		byte[] pushData = DeviceCommandEncoder.encodeBehaviorRemind(setting);
		PacketProfile type = PacketProfile.PUSH_BEHAVIOR_REMINDER;
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(type);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateDeviceDistanceUnit(String macAddress, LengthUnit distanceUnit, OnSettingListener callback) {
		// A single enum value becomes the whole payload; one PUSH_UNIT message carries only the
		// distance unit.
		byte[] pushData = DeviceCommandEncoder.encodeLengthUnit(distanceUnit);
		PacketProfile type = PacketProfile.PUSH_UNIT;
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(type);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateDeviceFunctionInfo(String macAddress, DeviceFunctionInfo setting, OnSettingListener callback) {
		// Every function switch in the info object goes out in one PUSH_FUNCTION_SWITCH message.
		byte[] pushData = DeviceCommandEncoder.encodeFunctionInfo(setting);
		PacketProfile type = PacketProfile.PUSH_FUNCTION_SWITCH;
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(type);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateDeviceLanguage(String macAddress, DeviceLanguage language, OnSettingListener callback) {
		// The enum value is encoded as is; the language is not checked against what the device
		// supports.
		byte[] pushData = DeviceCommandEncoder.encodeLanguage(language);
		PacketProfile type = PacketProfile.PUSH_LANGUAGE;
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(type);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateDeviceTimeFormat(String macAddress, HourSystem timeformat, OnSettingListener callback) {
		// Sent as PUSH_TIME_FORMAT; the encoder alone decides the bytes for each HourSystem value.
		byte[] pushData = DeviceCommandEncoder.encodeTimeFormat(timeformat);
		PacketProfile type = PacketProfile.PUSH_TIME_FORMAT;
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(type);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateHeartRateDetection(String macAddress, boolean isAutoCheck, String startTime,
			String endTime, OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_HEART_RATE_DETECTION_PEDOMETER;
		// The start and end time strings are passed to the encoder unchanged; their format is not
		// checked here, so a malformed time only shows up as a null payload if the encoder refuses
		// it.
		byte[] pushData = DeviceCommandEncoder.encodeHeartRateDetection(isAutoCheck, startTime, endTime);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_HEART_RATE_DETECTION_PEDOMETER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateHeartRateRange(String macAddress, int maxAge, List rangeList, OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE;
		// The raw List is handed to the encoder without a type check; its element type is whatever
		// encodeHeartRateRangeForAge expects.
		byte[] pushData = DeviceCommandEncoder.encodeHeartRateRangeForAge(maxAge, rangeList);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updateMessageRemind(String macAddress, boolean isOpenNotification,
			MessageType messageType, OnSettingListener callback) {
		// Uses the same PUSH_CALLS_TO_REMIND_TO_PEDOMETER profile as updatePedometerCallRemind;
		// the encoder, not the profile, separates a message reminder from a call reminder.
		PacketProfile type = PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
		byte[] pushData = DeviceCommandEncoder.encodeMessageRemind(isOpenNotification, messageType);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		// The log text is built only after the check passes, so failed requests never reach the
		// Message_Remind log.
		String message = "disable message remind,type=" + messageType;
		if (isOpenNotification) {
			message = "enable message remind,type=" + messageType;
		}
		// Dispatched before the message is sent, so the log records the request even if the device
		// later rejects it.
		LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Message_Remind, true, message, null);
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);

	}

	@Override
	public void updatePedometerAlarmClock(String macAddress, boolean isOpen,
			List alarmClockList, OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER;
		// The single payload exists here mainly to pass the null check; the packets actually
		// carried in the push values are built separately below.
		byte[] pushData = DeviceCommandEncoder.encodeAlarmClock(isOpen, alarmClockList);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		// Built after the check so no packets are made for a rejected request; this list is not
		// checked for null or emptiness.
		List dataList = PushPacketBuilder.buildAlarmClockPackets(isOpen, alarmClockList);
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		// The message carries both the single payload and the packet list; both describe the same
		// isOpen flag and alarm list.
		command.setPushValues(dataList);
		command.setPushType(PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);

	}

	@Override
	public void updatePedometerAntiLostInfo(String macAddress, PedometerAntiLostInfo setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_ANTI_LOST;
		// Anti-lost settings are encoded from the object in one call; a null setting is left to
		// the encoder.
		byte[] pushData = DeviceCommandEncoder.encodeAntiLostInfo(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_ANTI_LOST);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerAutoRecognition(String macAddress, List setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_AUTO_RECOGNITION;
		// The raw list of recognition settings is passed through unchanged to the encoder.
		byte[] pushData = DeviceCommandEncoder.encodeAutoRecognition(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_AUTO_RECOGNITION);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerCallRemind(String macAddress, boolean isOpenNotification,
			PedometerCallReminderInfo setting, OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
		// The on/off flag and the call reminder details are encoded together, so turning reminders
		// off still sends the setting object.
		byte[] pushData = DeviceCommandEncoder.encodeCallRemind(isOpenNotification, setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);

	}

	@Override
	public void updatePedometerDialPeace(String macAddress, PedometerDialPeaceInfo dialPeace,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_CLOCK_DIA_STYLE;
		// Only the dial value taken from the object is encoded; no other field of
		// PedometerDialPeaceInfo reaches the device.
		byte[] pushData = DeviceCommandEncoder.encodeDialPeace(dialPeace.getDialPeace());
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_CLOCK_DIA_STYLE);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerEncourage(String macAddress, PedometerEncourage setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_ENCOURAGE_MULTI;
		// Sent as PUSH_ENCOURAGE_MULTI, which is a different profile from the
		// PUSH_MOMBO_PLUS_ENCOURAGE_INFO used by updatePedometerStepGoal.
		byte[] pushData = DeviceCommandEncoder.encodeEncourage(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_ENCOURAGE_MULTI);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerEventReminder(String macAddress, PedometerEventReminder eventReminder,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_EVENT_REMINDER;
		// One reminder object becomes one push; sending several reminders means calling this
		// method once for each.
		byte[] pushData = DeviceCommandEncoder.encodeEventReminder(eventReminder);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_EVENT_REMINDER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerHeartDetectionMode(String macAddress, HeartRateDetectionMode setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_HEART_DETECTION;
		// The detection mode enum alone forms the payload for PUSH_HEART_DETECTION.
		byte[] pushData = DeviceCommandEncoder.encodeHeartDetectionMode(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_HEART_DETECTION);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerHeartRateAlert(String macAddress, PedometerHeartRateAlert setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_HEART_RATE_ALERT;
		// The alert settings are encoded from the object in one call and sent as
		// PUSH_HEART_RATE_ALERT.
		byte[] pushData = DeviceCommandEncoder.encodeHeartRateAlert(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_HEART_RATE_ALERT);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerNightMode(String macAddress, boolean isOpen, PedometerNightMode setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_ATNIGHT;
		// The on/off flag is encoded next to the night-mode settings, so the setting object is
		// sent whichever way the flag is set.
		byte[] pushData = DeviceCommandEncoder.encodeNightMode(isOpen, setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_ATNIGHT);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerPageSequence(String macAddress, List count,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_PAGE_CUSTOM;
		// The list is taken as the page order for the device and handed to the encoder as is.
		byte[] pushData = DeviceCommandEncoder.encodePageSequence(count);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_PAGE_CUSTOM);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerScreenMode(String macAddress, PedometerScreenMode setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_SCREEN_MODE;
		// The screen mode enum alone forms the payload for PUSH_SCREEN_MODE.
		byte[] pushData = DeviceCommandEncoder.encodeScreenMode(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_SCREEN_MODE);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerSedentary(String macAddress, boolean isOpenNotification,
			List sedentaryItemList, OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_SEDENTARY_TO_PEDOMETER;
		// The switch and the full list of sedentary items are packed into one payload, not one
		// message per item.
		byte[] pushData = DeviceCommandEncoder.encodeSedentary(isOpenNotification, sedentaryItemList);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_SEDENTARY_TO_PEDOMETER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerSportsInfo(String macAddress, PedometerSportsInfo setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_SPORTS_INFO;
		// The sports settings are encoded from the object in one call and sent as
		// PUSH_SPORTS_INFO.
		byte[] pushData = DeviceCommandEncoder.encodeSportsInfo(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_SPORTS_INFO);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerStepGoal(String macAddress, boolean isOpenNotification, int stepGoal,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_MOMBO_PLUS_ENCOURAGE_INFO;
		// The step goal is sent under the encourage-info profile, together with the flag that
		// turns the goal notice on or off.
		byte[] pushData = DeviceCommandEncoder.encodeStepGoal(isOpenNotification, stepGoal);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_MOMBO_PLUS_ENCOURAGE_INFO);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerSwimmingInfo(String macAddress, PedometerSwimmingInfo setting,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_SWIMMING_INFO;
		// The swimming settings are encoded from the object in one call and sent as
		// PUSH_SWIMMING_INFO.
		byte[] pushData = DeviceCommandEncoder.encodeSwimmingInfo(setting);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_SWIMMING_INFO);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerUserInfo(String macAddress, PedometerUserInfo userInfo,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_USER_INFO_TO_PEDOMETER;
		// Uses buildUserInfo, unlike the encode methods used elsewhere, but the result goes
		// through the same null check and send path.
		byte[] pushData = DeviceCommandEncoder.buildUserInfo(userInfo);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_USER_INFO_TO_PEDOMETER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerWearingStyles(String macAddress, PedometerWearingStyles wearingType,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_WEARING_WAY;
		// The wearing style enum alone forms the payload for PUSH_WEARING_WAY.
		byte[] pushData = DeviceCommandEncoder.encodeWearingStyles(wearingType);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_WEARING_WAY);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePedometerWeather(String macAddress, PedometerWeather weatherInfo,
			OnSettingListener callback) {
		PacketProfile type = PacketProfile.PUSH_WEATHER;
		// The weather object is encoded in one call; a null payload from the encoder is reported
		// as failure code 1.
		byte[] pushData = DeviceCommandEncoder.encodeWeather(weatherInfo);
		if (!checkSettingPermission(macAddress, pushData, callback, type))
			return;
		BasePushMessage command = new BasePushMessage();
		command.setPushData(pushData);
		command.setPushMacAddress(macAddress);
		command.setPushType(PacketProfile.PUSH_WEATHER);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, callback);
	}

	@Override
	public void updatePhoneGpsStatus(boolean isOpened) {
		// When uninitialized the GPS state is not even stored, so a later connection will not see
		// it.
		if (!initFlag) {
			printLogMessage(getPrintLogInfo(
					"failed to update gps status,uninitialized.." , 1));

			return;
		}
		// Stored before any device checks, so the state is kept even when no device is connected
		// to receive it now.
		DeviceUserInfoManager.getInstance().setPhoneGpsState(isOpened);
		// No known devices means nothing to send; the stored state is the only effect of the call.
		Map deviceInfoMap = DataReceiveManager.getInstance().getDeviceInfoMap();
		if (deviceInfoMap == null || deviceInfoMap.size() == 0)
			return;
		Collection values = deviceInfoMap.values();
		if (values == null || values.size() == 0)
			return;
		// Encoded once and shared by every message in the loop, since the payload does not depend
		// on the device.
		byte[] pushData = DeviceCommandEncoder.encodeGpsState(isOpened);
		// The map is raw, so its values are cast to LsDeviceInfo; an entry of another type would
		// throw a ClassCastException here.
		for (LsDeviceInfo deviceInfo : (Collection<LsDeviceInfo>) values) {
			if (deviceInfo == null)
				continue;
			// Only devices whose type string equals "04", ignoring case, are sent the GPS state;
			// all others are skipped.
			if (!"04".equalsIgnoreCase(deviceInfo.getDeviceType()))
				continue;
			// The protocol must also match A5, compared as text and ignoring case.
			if (!ProtocolType.A5.toString().equalsIgnoreCase(deviceInfo.getProtocolType()))
				continue;
			// The handler registered for the address must exist and be a PedometerSyncWorker;
			// devices handled by any other worker are skipped.
			ProtocolHandler handler = DataReceiveManager.getInstance().getProtocolHandler(deviceInfo.getMacAddress());
			if (handler == null || !(handler instanceof PedometerSyncWorker)) {
				continue;
			}
			// Sending is allowed only once the characteristic work has finished: ENABLE_DONE,
			// DISABLE_DONE or READ_DONE. Any other status, such as one still in progress, is
			// logged as a warning and that device is skipped, while the loop goes on to the next.
			CharacteristicStatus statusType = handler.getCharacteristicStatus();
			if (CharacteristicStatus.ENABLE_DONE != statusType && CharacteristicStatus.DISABLE_DONE != statusType
					&& CharacteristicStatus.READ_DONE != statusType) {
				String message = "failed to send gps status to device,status=" + statusType;
				printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), message, LogLevel.Warning_Message, null,
						true));
				continue;
			}
			// A new message is built for each device, but all of them point at the same pushData
			// array.
			BasePushMessage command = new BasePushMessage();
			String macAddress = deviceInfo.getMacAddress();
			command.setPushData(pushData);
			command.setPushMacAddress(macAddress);
			command.setPushType(PacketProfile.PUSH_GPS_STATE);
			// There is no caller callback for this broadcast, so each push gets a new
			// GpsStatePushListener built on this object to receive its result.
			DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, command, new GpsStatePushListener(this));
		}

	}

	@Override
	public void updateWeightScaleSetting(String macAddress, DeviceConfigInfoType type, Object configInfo,
			OnSettingListener callback) {
		// Unlike the other methods, a missing callback returns with no log line at all, and
		// checkSettingPermission is not used.
		if (callback == null)
			return;
		if (!initFlag) {
			// Same -2 code as checkSettingPermission uses for an uninitialized instance.
			callback.onFailure(-2);
			return;
		}
		// The normalized key only decides whether the address is usable; the address as given, not
		// the normalized one, is what gets set on the message and passed on.
		String normalizedAddress = UuidUtils.normalizeKey(macAddress);
		// createConfigMessage builds the whole message, push type included, from the config type
		// and object, so this method does not pick a PacketProfile itself.
		BasePushMessage pushMsg = DeviceCommandEncoder.createConfigMessage(type, configInfo);
		// A null key or a null message gives failure code 1; the two cases are not told apart.
		if (normalizedAddress == null || pushMsg == null) {
			callback.onFailure(1);
			return;
		}
		// The message from createConfigMessage has no address yet, so it is set here before
		// sending.
		pushMsg.setPushMacAddress(macAddress);
		DeviceUserInfoManager.getInstance().sendPushMessage(macAddress, pushMsg, callback);
	}

}
