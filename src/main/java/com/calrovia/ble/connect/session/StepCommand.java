/*
 * Turns one work-flow step into the bytes its write sends. Stored user data is read from
 * DeviceUserInfoManager when toBytes is called, not when the command is made.
 * BaseDeviceConnection.nextStep builds one of these for every step it moves to.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.operation.OperationState;

import java.util.Collections;
import java.util.TimeZone;

/**
 * The command an A2/A3 device gets for a write step, built from what the user info manager keeps
 * for it. Scale user info: 0x51, 1, user number, sex, age, height (cm), athlete level; a
 * pedometer gets DeviceCommandEncoder's user info. UTC time: 0x52, the seconds since 1970 (4 bytes), the
 * time zone in quarter hours. Disconnect: 0x53. Alarm clock: DeviceCommandEncoder's. Steps with nothing
 * to send, and user info not stored, give null.
 */
public class StepCommand {

	static final int USER_INFO = 0x51;
	static final int UTC_TIME = 0x52;
	static final int DISCONNECT = 0x53;

	private final OperationState step;
	private final LsDeviceInfo deviceInfo;
	private final OperatingStatus status;

	public StepCommand(OperationState step, LsDeviceInfo deviceInfo, OperatingStatus status) {
		this.step = step;
		this.deviceInfo = deviceInfo;
		this.status = status;
	}

	/**
	 * Each call builds fresh bytes, and WRITE_UTC_TIME reads the clock at call time, so two calls
	 * can differ.
	 */
	public byte[] toBytes() {
		String macAddress = deviceInfo.getMacAddress();
		switch (step) {
			case WRITE_USER_INFO:
				// A device type of "04" takes the pedometer path, which falls back to the
				// encoder's default user info when none is stored. Other types give null without a
				// stored weight user.
				if ("04".equals(deviceInfo.getDeviceType())) {
					PedometerUserInfo pedometerUser = DeviceUserInfoManager.getInstance().getPedometerUserInfo(macAddress);
					return DeviceCommandEncoder.buildUserInfo(pedometerUser != null ? pedometerUser : DeviceCommandEncoder.getDefaultUserInfo());
				}
				WeightUserInfo user = DeviceUserInfoManager.getInstance().getWeightUserInfo(macAddress);
				if (user == null) {
					return null;
				}
				// Height is multiplied by 100 and rounded, so a stored 1.75 becomes 175. Each
				// value is then cast to a single byte.
				return new byte[] { USER_INFO, 1, (byte) user.getUserNumber(), (byte) user.getSex(), (byte) user.getAge(),
						(byte) Math.round(user.getHeight() * 100), (byte) user.getAthleteLevel() };
			case WRITE_UTC_TIME:
				long now = System.currentTimeMillis();
				int seconds = (int) (now / 1000);
				// The offset in milliseconds is divided by 900000. For example, UTC+8 gives
				// 28800000 / 900000 = 32, and a negative offset gives a negative count sent as its
				// low byte.
				int quarters = TimeZone.getDefault().getOffset(now) / (15 * 60 * 1000);
				// Seconds are sent big-endian, highest byte first.
				return new byte[] { UTC_TIME, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds,
						(byte) quarters };
			case WRITE_DISCONNECT:
				return new byte[] { DISCONNECT };
			case WRITE_ALARM_CLOCK:
				PedometerAlarmClock clock = DeviceUserInfoManager.getInstance().getPedometerAlarmClock(deviceInfo, status);
				return clock == null ? null : DeviceCommandEncoder.encodeAlarmClock(true, Collections.singletonList(clock));
			default:
				return null;
		}
	}
}
