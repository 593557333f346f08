/*
 * Pairs each setting push with the listener that asked for it, and holds per-device user data for
 * the workers. sendPushMessage records a PendingPush in the device's list and hands the message to
 * the ProtocolHandler found through DataReceiveManager. The worker later reports through
 * onPushSuccess, onPushFailure, onPushResponse or onDeviceConfigInfo, and takeListener removes the
 * oldest matching PendingPush so each listener is answered at most once. unregisterDevice fails
 * whatever is still waiting. User info, alarm clocks and the vibration setting live in a separate
 * two-level map that setUserInfo fills and the getters read.
 */
package com.calrovia.ble.core.user;

import android.content.Context;

import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.message.CallResponseBuilder;
import com.calrovia.ble.message.call.CallStateParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.TelephonyCallHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The push centre and user store. It keeps each device's user info, alarm clocks and vibration
 * setting for the workers to write, hands a setting push to the device's sync worker and, when
 * the worker reports the push's result, passes it to the listener that asked for it.
 */
public class DeviceUserInfoManager extends BaseLogger {

	/** Result code when the device has no connected worker. */
	public static final int NOT_CONNECTED = 7;

	private static DeviceUserInfoManager instance;

	/**
	 * Maps a MAC to a map of info type to value. A value may be a single bean or, for alarm
	 * clocks, a List of them.
	 */
	private final Map<String, Map<ProductUserInfoType, Object>> userInfos = new ConcurrentHashMap<String, Map<ProductUserInfoType, Object>>();
	/** Pushes handed to a worker that wait for their result, oldest first, per MAC. */
	private final ConcurrentHashMap<String, List<PendingPush>> pendingPushes = new ConcurrentHashMap<String, List<PendingPush>>();
	/**
	 * volatile, so a write is seen by readers on other threads without locking.
	 */
	private volatile boolean gpsOpened;
	private Context context;

	public static synchronized DeviceUserInfoManager getInstance() {
		if (instance == null) {
			instance = new DeviceUserInfoManager();
		}
		return instance;
	}

	/** The application context, for answering or ending a call the device asks for. */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Hands the push to the device's worker and keeps the listener until the worker reports the
	 * result. Without a worker for the device the listener gets 7 at once.
	 */
	public void sendPushMessage(String macAddress, BasePushMessage message, OnSettingListener listener) {
		// Without a listener there is no one to report to, so the push is only logged and never
		// sent.
		if (message == null || listener == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to send push message,message=" + message, LogLevel.Warning_Message, null, true));
			return;
		}
		ProtocolHandler handler = DataReceiveManager.getInstance().getProtocolHandler(macAddress);
		if (handler == null) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to send push message,no connected device >> " + message.getPushType(), LogLevel.Push_Message, null, false));
			listener.onFailure(NOT_CONNECTED);
			return;
		}
		if (PacketProfile.PUSH_ANCS_MESSAGE == message.getPushType()) {
			CallResponseBuilder.getInstance().setAncsMessage(message.getPushData());
		}
		// The pending entry is added before handlePushMessage because a worker may report the
		// result from inside that call; DeviceSession.handlePushMessage, for one, fails every push
		// at once with code 8.
		getPendingPushes(macAddress).add(new PendingPush(message.getPushType(), listener));
		printLogMessage(getGeneralLogInfo(macAddress, "send push message >> " + message.getPushType(), LogLevel.Write_Push_Msg, null, true));
		handler.handlePushMessage(message);
	}

	public void onPushSuccess(String macAddress, PacketProfile profile) {
		// A result that nobody waits for yields null; takeListener logs it, and it is otherwise
		// ignored.
		OnSettingListener listener = takeListener(macAddress, profile);
		if (listener != null) {
			listener.onSuccess(macAddress);
		}
	}

	public void onPushFailure(String macAddress, PacketProfile profile, int errorCode) {
		OnSettingListener listener = takeListener(macAddress, profile);
		// The failure is logged whether or not a listener was waiting.
		printLogMessage(getGeneralLogInfo(macAddress, "push failure >> " + profile + "; code=" + errorCode, LogLevel.Push_Message, null, true));
		if (listener != null) {
			listener.onFailure(errorCode);
		}
	}

	/** The device tells how far it got with a setting (9: ready to take it); the push still waits. */
	public void sendSettingStatus(String macAddress, PacketProfile profile, int status) {
		printLogMessage(getGeneralLogInfo(macAddress, "push status >> " + profile + "; status=" + status, LogLevel.Push_Message, null, true));
	}

	/** A push command (A5) was written: the oldest push waiting for this device succeeded. */
	public void onPushResponse(String macAddress, byte[] data, UUID serviceUuid, UUID characteristicUuid, int sequence) {
		String remark = "sequence=" + sequence + "; data=" + HexUtils.toHexString(data);
		printLogMessage(getGeneralLogInfo(macAddress, "push command written to " + characteristicUuid, LogLevel.Write_Response, remark, true));
		// A null profile makes takeListener match the oldest waiting push of any profile, so
		// written push commands are matched to pushes by order alone.
		onPushSuccess(macAddress, null);
	}

	/**
	 * The device's answer to a config push: its hex holds the command, the config type and the
	 * result, which is above 0 when the device took the config.
	 */
	public void onDeviceConfigInfo(String macAddress, String hex, DeviceConfigInfoType type) {
		// The result is hex characters 4–6 parsed in base 16. For hex "0a1b01", the substring "01"
		// gives 1, which counts as a success; "00" there gives 0, a failure reported with code 0.
		// Null hex, or hex shorter than six characters, gives 0.
		int result = hex != null && hex.length() >= 6 ? Integer.parseInt(hex.substring(4, 6), 16) : 0;
		printLogMessage(getGeneralLogInfo(macAddress, "device config info=" + type + "; result=" + result, LogLevel.Push_Message, hex, true));
		// With no type the answer is only logged, and the waiting push stays in place.
		if (type == null) {
			return;
		}
		// Both outcomes are matched only against pushes of QUERY_DEVICE_CONFIG_INFO.
		if (result > 0) {
			onPushSuccess(macAddress, PacketProfile.QUERY_DEVICE_CONFIG_INFO);
		} else {
			onPushFailure(macAddress, PacketProfile.QUERY_DEVICE_CONFIG_INFO, result);
		}
	}

	/** The wearer answered or hung up the incoming call on the device: the phone does the same. */
	public void onCallStateReceived(String macAddress, int state) {
		printLogMessage(getGeneralLogInfo(macAddress, "call state=" + state, LogLevel.Call_State_Changed, null, true));
		try {
			// Any other state is logged and otherwise ignored.
			if (CallStateParser.STATE_HANG_UP == state) {
				TelephonyCallHelper.hangUp(context);
			} else if (CallStateParser.STATE_ANSWER == state) {
				TelephonyCallHelper.answerCall(context);
			}
		} catch (NoSuchMethodError e) {
			// Newer platforms' ITelephony has neither endCall() nor answerRingingCall(): the call stays as it is.
			printLogMessage(getGeneralLogInfo(macAddress, "failed to handle call state,no telephony method >> " + e.getMessage(), LogLevel.Warning_Message, null, false));
		}
	}

	public void setPhoneGpsState(boolean opened) {
		this.gpsOpened = opened;
	}

	public boolean getGpsStatus() {
		return gpsOpened;
	}

	/** A worker connects to the device: pushes to it are taken from now on. */
	public void registerDevice(String macAddress) {
		if (macAddress != null) {
			// Creates the device's empty pending list up front; getPendingPushes would otherwise
			// create it on the first push.
			getPendingPushes(macAddress);
		}
	}

	/** The device's worker is gone: pushes still waiting for a result fail with 7. */
	public void unregisterDevice(String macAddress) {
		// The list is removed before the listeners are called. A result arriving later then finds
		// nothing, and a new push starts a fresh list.
		List<PendingPush> pending = macAddress == null ? null : pendingPushes.remove(macAddress);
		if (pending == null) {
			return;
		}
		for (PendingPush push : pending) {
			push.listener.onFailure(NOT_CONNECTED);
		}
	}

	/** Keeps a device's user info of the type; null drops it. */
	public void setUserInfo(String macAddress, ProductUserInfoType type, Object info) {
		if (macAddress == null || type == null) {
			return;
		}
		Map<ProductUserInfoType, Object> infos = userInfos.get(macAddress);
		// The inner map is created on first use for each MAC.
		if (infos == null) {
			infos = new ConcurrentHashMap<ProductUserInfoType, Object>();
			userInfos.put(macAddress, infos);
		}
		if (info == null) {
			infos.remove(type);
		} else {
			infos.put(type, info);
		}
	}

	public PedometerUserInfo getPedometerUserInfo(String macAddress) {
		return (PedometerUserInfo) getUserInfo(macAddress, ProductUserInfoType.PEDOMETER_USER_INFO);
	}

	/** The pedometer user info kept for the device, for a worker in the status given. */
	public PedometerUserInfo getPedometerUserInfo(LsDeviceInfo device, OperatingStatus status) {
		return device == null ? null : getPedometerUserInfo(device.getMacAddress());
	}

	public WeightUserInfo getWeightUserInfo(String macAddress) {
		return (WeightUserInfo) getUserInfo(macAddress, ProductUserInfoType.WEIGHT_USER_INFO);
	}

	public Object getVibrationVoiceSetting(String macAddress) {
		return getUserInfo(macAddress, ProductUserInfoType.VIBRATION_VOICE);
	}

	/** The first alarm clock kept for the device (a list, as the setting gives them, or one clock). */
	public PedometerAlarmClock getPedometerAlarmClock(LsDeviceInfo device, OperatingStatus status) {
		// A stored List yields its first PedometerAlarmClock element. A List holding none, or any
		// other stored type, gives null.
		Object clocks = device == null ? null : getUserInfo(device.getMacAddress(), ProductUserInfoType.PEDOMETER_ALARM_CLOCK);
		if (clocks instanceof List) {
			for (Object clock : (List) clocks) {
				if (clock instanceof PedometerAlarmClock) {
					clocks = clock;
					break;
				}
			}
		}
		if (!(clocks instanceof PedometerAlarmClock)) {
			return null;
		}
		// device is non-null here, because clocks can only be a PedometerAlarmClock when the
		// lookup ran.
		printLogMessage(getGeneralLogInfo(device.getMacAddress(), "write alarm clock,status=" + status, LogLevel.Operating_Msg, null, false));
		return (PedometerAlarmClock) clocks;
	}

	/** The device took the user info of the type under the device id given: the kept info says so. */
	public void updateUserInfo(ProductUserInfoType type, String macAddress, String deviceId) {
		Object info = getUserInfo(macAddress, type);
		// The device id is written into the stored object itself, so later getters return it
		// already updated; a List gets the id on every clock it holds.
		if (info instanceof PedometerUserInfo) {
			((PedometerUserInfo) info).setDeviceId(deviceId);
		} else if (info instanceof WeightUserInfo) {
			((WeightUserInfo) info).setDeviceId(deviceId);
		} else if (info instanceof PedometerAlarmClock) {
			((PedometerAlarmClock) info).setDeviceId(deviceId);
		} else if (info instanceof List) {
			for (Object clock : (List) info) {
				if (clock instanceof PedometerAlarmClock) {
					((PedometerAlarmClock) clock).setDeviceId(deviceId);
				}
			}
		}
	}

	/** A device being paired took the user info of the type. */
	public void onUserInfoUpdated(ProductUserInfoType type) {
		printLogMessage(getGeneralLogInfo(null, "user info written in pairing mode >> " + type, LogLevel.Push_Message, null, true));
	}

	private Object getUserInfo(String macAddress, ProductUserInfoType type) {
		Map<ProductUserInfoType, Object> infos = macAddress == null ? null : userInfos.get(macAddress);
		// A null MAC, an unknown device or a null type all give null rather than throwing.
		return infos == null || type == null ? null : infos.get(type);
	}

	private List<PendingPush> getPendingPushes(String macAddress) {
		List<PendingPush> pending = pendingPushes.get(macAddress);
		if (pending == null) {
			pending = new CopyOnWriteArrayList<PendingPush>();
			// putIfAbsent settles a race between two first pushes for the same MAC: the thread
			// that loses adopts the winner's list, so no PendingPush is lost.
			List<PendingPush> old = pendingPushes.putIfAbsent(macAddress, pending);
			if (old != null) {
				pending = old;
			}
		}
		return pending;
	}

	/**
	 * The listener of the oldest push of the profile waiting for this device (any profile for
	 * null). The call service reports each of its pushes, a call or a message, as a call.
	 */
	private OnSettingListener takeListener(String macAddress, PacketProfile profile) {
		List<PendingPush> pending = macAddress == null ? null : pendingPushes.get(macAddress);
		if (pending != null) {
			// The loop runs over a snapshot of the CopyOnWriteArrayList, and remove returns true
			// only for the thread that actually removed the entry, so two concurrent results
			// cannot take the same listener.
			for (PendingPush push : pending) {
				// For example, a PUSH_CALL_MESSAGE result with pushes [ANCS, CALL] waiting takes
				// the ANCS one because it is oldest; a PUSH_ANCS_MESSAGE result matches only an
				// ANCS push.
				boolean callService = PacketProfile.PUSH_CALL_MESSAGE == profile && PacketProfile.PUSH_ANCS_MESSAGE == push.profile;
				if ((profile == null || profile == push.profile || callService) && pending.remove(push)) {
					return push.listener;
				}
			}
		}
		// Reached when no list exists for the MAC, or when nothing in it matches.
		printLogMessage(getGeneralLogInfo(macAddress, "no listener waits for push result >> " + profile, LogLevel.Warning_Message, null, false));
		return null;
	}

	/**
	 * Pairs the profile a push was sent with and the listener waiting for its result; both are
	 * final.
	 */
	private static class PendingPush {
		final PacketProfile profile;
		final OnSettingListener listener;

		PendingPush(PacketProfile profile, OnSettingListener listener) {
			this.profile = profile;
			this.listener = listener;
		}
	}
}
