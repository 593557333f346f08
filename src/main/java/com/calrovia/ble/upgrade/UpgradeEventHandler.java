/*
 * Turns connection callbacks for a single firmware upgrade into steps of the state machine held by
 * the FirmwareUpgrader passed in. Service discovery checks whether the services are supported and
 * starts the sequence. Notification-enable results, DFU notifications and write completions then
 * either move to the state returned by nextStep() or re-run handleState for the current
 * operationState. All progress lives in fields of the upgrader, such as operationState, the
 * acknowledgement flags and the frame counters. A handler resumes a waiting step only when
 * operationState equals the step that expects that event.
 */
package com.calrovia.ble.upgrade;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.UUID;

class UpgradeEventHandler extends ConnectCallback
{

	UpgradeEventHandler(FirmwareUpgrader aUpgrader)
	{
		upgrader = aUpgrader;
	}

	/**
	 * DISABLE_DONE always advances. ENABLE_DONE moves past SET_INDICATE_FOR_CHARACTERISTICS and
	 * runs the new state only if it is the expected one. For UPGRADE that state is
	 * WRITE_START_DFU_COMMAND. Any other protocol also needs loginReceived and expects
	 * WRITE_UPGRADE_MODE_TO_DEVICE. For any other resulting state, operationState is updated but
	 * no step runs.
	 */
	@Override
	public void onCharacteristicStatus(CharacteristicStatus aStatus, boolean isEnabled, UUID aServiceUuid, UUID aUuid)
	{
		if (CharacteristicStatus.DISABLE_DONE == aStatus)
		{
			upgrader.handleState(upgrader.nextStep());
		} else if (CharacteristicStatus.ENABLE_DONE == aStatus)
		{
			upgrader.confirmPending = true;
			if (upgrader.protocolType == ProtocolType.UPGRADE)
			{
				if (upgrader.confirmPending)
				{
					if (upgrader.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS)
					{
						upgrader.operationState = upgrader.nextStep();
					}
					if (upgrader.operationState == OperationState.WRITE_START_DFU_COMMAND)
					{
						upgrader.handleState(upgrader.operationState);
						return;
					}
				}
			} else
			{
				if (upgrader.confirmPending && upgrader.loginReceived)
				{
					if (upgrader.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS)
					{
						upgrader.operationState = upgrader.nextStep();
					}
					if (upgrader.operationState == OperationState.WRITE_UPGRADE_MODE_TO_DEVICE)
					{
						upgrader.handleState(upgrader.operationState);
						return;
					}
				}
			}
		}
	}


	@Override
	public void onServicesDiscovered(GattServiceInfo aServiceInfo)
	{
		// Cleared before the support check, so the flag is false on both branches.
		upgrader.upgradeReady = false;
		String uuids = UuidUtils.formatServices(aServiceInfo.getGattServices());
		boolean isSupported = ProtocolResolver.getInstance().isSupported(aServiceInfo.getGattServices());
		if (!isSupported)
		{
			String content = "failed to upgrade device,unsupported service=" + uuids;
			upgrader.printLogMessage(upgrader.getGeneralLogInfo(upgrader.macAddress, content, LogLevel.Warning_Message, null, true));
			upgrader.disconnectWith(DisconnectStatus.CANCEL);
		} else
		{
			// Set before the connect state and the first step, so later handlers see the UPGRADE
			// protocol.
			upgrader.protocolType = ProtocolType.UPGRADE;
			upgrader.updateConnectState(DeviceConnectState.CONNECTED_SUCCESS);
			upgrader.handleState(upgrader.nextStep());
		}
	}


	@Override
	public void onConnectStateChanged(String macAddess, DeviceConnectState aState)
	{

		// Every state is forwarded before the disconnect handling below.
		upgrader.updateConnectState(aState);
		if (DeviceConnectState.DISCONNECTED == aState)
		{
			// An active upgrader disconnects with REQUEST and is released. Otherwise
			// onDisconnected runs only when a target device is set.
			if (upgrader.isActive()) {
				upgrader.disconnectWith(DisconnectStatus.REQUEST);
				upgrader.release();
			} else {
				if (upgrader.targetDevice != null) {
					upgrader.onDisconnected();
					return;
				}
			}
		}
	}

	@Override
	public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data)
	{
		// Events are routed by service UUID, and events on any other service are ignored.
		if (serviceUuid == null || characteristicUuid == null)
			return;
		if (serviceUuid.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT))
		{
			upgrader.gattHelper.onDataReceived(characteristicUuid, data, null);
		} 
		else if (serviceUuid.equals(BleUuids.DEVICE_DFU_SERVICE_UUID))
		{
			Logger.log(this, "Receive Dfu command Data:" + HexUtils.toHexString(data), 1);
			// Both the first and second bytes are read below, so shorter payloads are dropped.
			if (data == null || data.length < 2)
				return;
			// command response; the second byte tells which command it answers
			if (data[0] == 16)
			{
				if (data[1] == 1)
				{
					// The flag is set whatever the state is, but the step is re-run only if the
					// upgrader is already waiting in WRITE_INIT_DFU_COMMAND.
					upgrader.imageSizeAcked = true;
					if (upgrader.operationState == OperationState.WRITE_INIT_DFU_COMMAND)
					{
						upgrader.handleState(upgrader.operationState);
					}
				} else if (data[1] == 3)
				{
					// Same pattern as above, for WRITE_VALIDATE_FIRMWARE_COMMAND.
					upgrader.initConfirmed = true;
					if (upgrader.operationState == OperationState.WRITE_VALIDATE_FIRMWARE_COMMAND)
					{
						upgrader.handleState(upgrader.operationState);
					}
				} else if (data[1] == 4)
				{
					// Unlike the other responses, this one advances without checking
					// operationState.
					upgrader.handleState(upgrader.nextStep());
				}

			} else if (data[0] == 17)
			{
				// receipt of the sent frames; resume sending
				upgrader.frameSendPaused = true;
				// The counter restarts at zero. Sending resumes only in WRITE_FILE_DATA_TO_DEVICE
				// with frames still queued, so an empty queue does not restart it.
				upgrader.sentFrameCounter = 0;
				if (upgrader.operationState == OperationState.WRITE_FILE_DATA_TO_DEVICE && upgrader.frameQueue.size() > 0)
				{
					upgrader.handleState(upgrader.operationState);
				}
			}
		}
	}


	@Override
	public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattStatus aStatus)
	{

		if (serviceUuid == null || characteristicUuid == null)
			return;
		if (serviceUuid.equals(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT))
		{
			// Each completed write sends the next frame; a null getPendingMessage(false) means the queue is
			// drained and the chain stops.
			boolean isCompleted = upgrader.getPendingMessage(false) == null;
			if (!isCompleted) upgrader.executeNextCommand();
		} else if (serviceUuid.equals(BleUuids.DEVICE_DFU_SERVICE_UUID))
		{
			// DFU write results go to handleWriteResponse together with the characteristic they
			// were written to.
			upgrader.handleWriteResponse(data, characteristicUuid);
		}
	}

	@Override
	public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
	}

	@Override
	public void onNameChanged(String name) {
	}
	/**
	 * Shared state that every handler in this class reads and changes.
	 */
	final FirmwareUpgrader upgrader;
}
