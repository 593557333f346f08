/*
 * Drives a FirmwareUpgrader through an A5 device's login and its own DFU transfer by overriding
 * the inherited states. The steps go through the A501 indication, the login answer, the A701
 * indication and the frames. Each frame leaves from handleState, and the next one goes only after
 * handleWriteResponse sees the write answered. Frames come from the file parser, possibly after
 * the file step has begun, so the parse callback can resume that step. handleDfuNotification then
 * reads the device's check result.
 */
package com.calrovia.ble.upgrade;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.common.file.UpgradeFileParser;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.packet.GattStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Upgrade of an A5 device through its own DFU service (A700), on the running application: the A5
 * login is answered, the DFU indications (A701) are switched on and the image goes frame by frame
 * to the DFU write characteristic (A702). The device checks the image, answers on A701 and
 * restarts; that drop ends the upgrade.
 * The answer's first byte is the result, as the A5 login answer's flag: 0x01 the image is taken
 * (the restart's drop reports success), any other value a failure, reported at once.
 */
public class OfflineUpgradeTask extends FirmwareUpgrader {

	boolean enableDone;
	boolean authenticated;
	boolean disablePending;
	boolean a5Ready;
	/**
	 * The key of the A5 login; it is sent back in the auth reply and also passed to encodePacket
	 * to frame that reply.
	 */
	String authKey;
	/** The A5 login; it hides FirmwareUpgrader's flag of the WeChat login, which this task does not use. */
	DataPacket loginReceived;
	/** Built with the queue of a device whose sync worker is upgrading: its login is done. */
	private final boolean resumeUpgrade;

	public OfflineUpgradeTask(Context context, String macAddress, Queue queue, File file) {
		super(context, macAddress, queue, file);
		// This flow's connection and GATT callbacks replace the superclass's; both receive this
		// task.
		connectionCallback = new ApolloConnectionCallback(this);
		gattCallback = new LoginCallback(this);
		// the parse result also resumes the file data step, if that step already waits for it
		controllerListener = new ApolloUpgradeFileParseCallback(this) {
			@Override
			public void onParseResult(int imageSize, List frameQueue, int frameCount, byte[] sourceByte, String errorMessage) {
				super.onParseResult(imageSize, frameQueue, frameCount, sourceByte, errorMessage);
				// controller is resumed only when it already waits in the file-data step and
				// frames are now present; a result that comes earlier is left for that step to use
				// when it runs.
				if (OperationState.WRITE_FILE_DATA_TO_DEVICE == controller.operationState && controller.frameQueue != null) {
					controller.handleState(controller.operationState);
				}
			}
		};
		// The parser reports to the anonymous listener above, so it has to be built after it.
		fileParser = new UpgradeFileParser(controllerListener);
		// If the pending steps lack the login answer, the login was already done; a null queue
		// counts as not resumed.
		resumeUpgrade = queue != null && !queue.contains(OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT);
	}

	@Override
	public void connectByAddress(String deviceAddress, Queue pendingQueue, OperatingStatus operateStatus) {
		super.connectByAddress(deviceAddress, pendingQueue, operateStatus);
		// the discovery then goes straight to the DFU service (ApolloConnectionCallback)
		if (resumeUpgrade && DeviceUpgradeStatus.UPGRADE_FAILURE != upgradeStatus) {
			// A failure set earlier is kept; otherwise the status is UPGRADING from the connect
			// on.
			upgradeStatus = DeviceUpgradeStatus.UPGRADING;
		}
	}

	@Override
	void handleState(OperationState state) {
		// A null state goes to the superclass as it is, because a switch on a null enum would
		// throw.
		if (null == state) {
			super.handleState(state);
			return;
		}
		switch (state) {
		case SET_INDICATE_FOR_CHARACTERISTICS:
			// Only the A5 login characteristic is switched on here; the DFU one waits for the
			// upgrade-mode step.
			enableCharacteristics(names("A501"), gattProfile.getCharacteristics());
			break;
		case WRITE_AUTH_RESPONSE_FOR_WECHAT: {
			// Flag "01" accepts the login; the reply is framed with the received login's header
			// and the same key, so loginReceived must be set by then.
			byte[] loginData = DeviceCommandEncoder.buildAuthResponse("01", authKey);
			byte[] msgData = gattHelper.encodePacket(loginReceived.getHeader(), loginData, authKey);
			writeCharacteristic(msgData, BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
			break;
		case WRITE_UPGRADE_MODE_TO_DEVICE:
			// ENABLE_DONE of A701 moves on to the file data (ApolloConnectionCallback); a device
			// without the DFU service can't take the image, so the link is dropped and the upgrade fails
			if (!enableCharacteristics(names("A701"), gattProfile.getCharacteristics())) {
				printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,no DFU service...", LogLevel.Warning_Message, null, true));
				disconnectWith(DisconnectStatus.CANCEL);
			}
			break;
		case WRITE_FILE_DATA_TO_DEVICE:
			// Without frames nothing is written and the state stays WRITE_FILE_DATA_TO_DEVICE,
			// which is what the parse callback checks before resuming.
			if (frameQueue == null || frameQueue.isEmpty()) {
				// the parse result resumes this step (ApolloUpgradeFileParseCallback)
				printLogMessage(getGeneralLogInfo(macAddress, "waiting for upgrade file frames...", LogLevel.Upgrade_Message, null, false));
				break;
			}
			// A full queue means no frame has gone yet, so the status turns to UPGRADING once,
			// with code 0.
			if (frameQueue.size() == frameCount) {
				setUpgradeStatus(DeviceUpgradeStatus.UPGRADING, 0);
			}
			// Progress counts the frames already sent before this one: with 100 frames and 40
			// left, 60 are reported.
			updateProgress(imageSize, frameCount, frameCount - frameQueue.size());
			// One frame per call; the next goes only when handleWriteResponse sees this write
			// answered.
			writeCharacteristic((byte[]) frameQueue.remove(0), BleUuids.APOLLO_DEVICE_DFU_WRITE_RESPONSE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			break;
		case WAITING_FOR_DISCONNECT:
			printLogMessage(getGeneralLogInfo(macAddress, "upgrade file sent,waiting for device's check...", LogLevel.Upgrade_Message, null, true));
			break;
		default:
			super.handleState(state);
		}
	}

	/** Each written frame is answered; the next one goes, and after the last the device checks the image. */
	@Override
	void handleWriteResponse(byte[] value, UUID characteristicUuid) {
		// Writes in other steps, such as the login answer, end here without moving on.
		if (OperationState.WRITE_FILE_DATA_TO_DEVICE != operationState) {
			return;
		}
		// While frames remain, the same state sends the next one.
		if (frameQueue.size() > 0) {
			handleState(operationState);
		} else {
			// After the last frame is answered, progress is reported as full and the task moves to
			// its next step.
			updateProgress(imageSize, frameCount, frameCount);
			handleState(nextStep());
		}
	}

	/** The device's answer on the DFU service: once the image is sent, the result of its check. */
	void handleDfuNotification(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
		String message = "receive dfu notify=" + HexUtils.toHexString(data) + "; step=" + operationState;
		printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
		// Notifications that come before the image is fully sent are only logged.
		if (OperationState.WAITING_FOR_DISCONNECT != operationState) {
			return;
		}
		// Success only marks the status and keeps the link open, so the device's own restart ends
		// it; an empty answer counts as a failure.
		if (data.length > 0 && 0x01 == data[0]) {
			upgradeStatus = DeviceUpgradeStatus.UPGRADE_SUCCESS;
		} else {
			// Code 24 is reported with the failure, and the link is cancelled at once.
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE, 24);
			disconnectWith(DisconnectStatus.CANCEL);
		}
	}

	/**
	 * Discovery switches the A5 login indication (A501) off before the login (ApolloConnectionCallback):
	 * a device without it cannot log in, so the link is dropped and the upgrade fails.
	 */
	@Override
	public boolean switchCharacteristics(List<String> names, Collection characteristics) {
		// true means the names were found; only a miss is logged and ends the link, and false
		// still goes back to the caller.
		if (super.switchCharacteristics(names, characteristics)) {
			return true;
		}
		printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,no A5 service...", LogLevel.Warning_Message, null, true));
		disconnectWith(DisconnectStatus.CANCEL);
		return false;
	}

	/** Writes go to the A5 service for the login answer, to the DFU service otherwise. */
	@Override
	void writeCharacteristic(byte[] value, UUID characteristicUuid, int writeType) {
		synchronized (this) {
			// The characteristic decides the service: only the A5 write goes to the A5 service,
			// and every other write, frames included, goes to the DFU service.
			UUID serviceUuid = BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.equals(characteristicUuid)
					? BleUuids.PEDOMETER_SERVICE_UUID_A5 : BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID;
			// Only writeType 1 becomes a write without response; any other value,
			// WRITE_TYPE_DEFAULT included, is written with response, which the frame loop waits
			// for.
			int type = 1 == writeType ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			writeCharacteristic(value, serviceUuid, characteristicUuid, type, PacketProfile.UNKNOWN, GattStatus.UNKNOWN);
			// The write and the start of the next command run under the task's lock, so another
			// call of this method waits until both are done.
			executeNextCommand();
		}
	}

	/**
	 * Wraps one characteristic short name in the list that enableCharacteristics and
	 * switchCharacteristics take.
	 */
	private static List<String> names(String name) {
		List<String> names = new ArrayList<String>();
		names.add(name);
		return names;
	}
}
