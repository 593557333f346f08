/*
 * Feeds GATT connection events for one DevicePairer into its pairing flow. Each callback reads and
 * writes the owner's shared state: operationState, packetArrived, handler and packetQueue.
 * Discovering services starts the flow. Characteristic reads, notification enabling and received
 * packets then move it on through runFlow(nextStep) or handleFlowResult. An unrequested disconnect
 * while pairing is settled by the current operationState. Write completions may arm a 3 s resend,
 * and the first connection attempt arms a 180 s timeout.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.device.DataPackage;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;

import java.util.UUID;

/**
 * Holds no state of its own; everything it touches lives in owner, so it must be built with the
 * DevicePairer whose session it serves.
 */
class GattCallbackHandler extends ConnectCallback {

    final DevicePairer owner;

    GattCallbackHandler(DevicePairer host) {
        this.owner = host;
    }

    @Override
    public void onConnectStateChanged(String mac, DeviceConnectState newState) {
        // The new state is reported on every change, before any disconnect handling.
        owner.notifyConnectState(newState);
        if (DeviceConnectState.DISCONNECTED == newState) {
            // A requested disconnect is checked before bluetoothGatt, so it ends as
            // FAILED_USER_CANCEL whether or not a GATT object remains.
            if (owner.isDisconnectRequested()) {
                owner.disconnectWithResult(DisconnectStatus.REQUEST, PairingResult.FAILED_USER_CANCEL);
                owner.clearSession();
            } else if (owner.bluetoothGatt != null) {
                owner.closeConnection();

                // Outside pairing, an unrequested disconnect only closes the connection and
                // reports no result.
                if (OperatingStatus.PAIRING == owner.operatingStatus) {
                    LogDispatcher.getInstance().dispatch(owner.macAddress,
                            LogLevel.Abnormal_Disconnect, true, owner.getLogTag(), null);
                    switch (owner.operationState) {
                        case WRITE_DISCONNECT:
                            // 当前为断开命令下发状态，则为正常断开
                            owner.notifyPairResult(owner.deviceInfo, PairingResult.SUCCESS);
                            break;
                        default:
                            // With Bluetooth off, a reconnect cannot succeed, so the failure is
                            // reported instead of retrying.
                            if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
                                owner.notifyPairResult(owner.deviceInfo, PairingResult.FAILED_BLUETOOTH_CLOSE);
                            } else {
                                // 当前为非断开命令下发处理，则为异常断开
                                owner.retryReconnect();
                            }
                            break;
                    }
                }
            }

        }
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo serviceInfo) {
        // Discovery marks the link usable and starts the flow at the step after the current
        // operationState.
        owner.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
        owner.runFlow(owner.nextStep());
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUUID, UUID characteristicUUID, byte[] packet) {
        owner.packetBuilder.receive(characteristicUUID, packet);
        // A packet the step waited for (packetArrived: the login, a register, bind or unbind
        // result) runs the step again: the login is acknowledged, a result moves the flow on.
        if (owner.packetArrived) {
            if (OperationState.RECEIVE_AUTH == owner.operationState) {
                owner.runFlow(owner.operationState);
            } else {
                owner.handleFlowResult();
            }
            // Cleared after handling, so later notifications do not rerun the step unless the flag
            // is set again.
            owner.packetArrived = false;
        }
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUUID, UUID characteristicUUID, byte[] packet, GattStatus statusCode) {
        String logMsg = "onCharacteristicWrite workflow:" + owner.operationState + ",serice uuid:" + UuidUtils.formatUuid(serviceUUID) + ",characteristic uuid:" + UuidUtils.formatUuid(characteristicUUID);
        owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, logMsg, LogLevel.Warning_Message, null, true));

        // The flow result is handled on every write completion, before the resend check.
        owner.handleFlowResult();
        // ACK writes never arm a resend. For other writes the queue head is peeked, not removed,
        // so the task posted 3000 ms later sends that same package again.
        if (!characteristicUUID.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID)) {
            DataPackage dataPackage = (DataPackage) owner.packetQueue.peek();
            if (dataPackage != null && dataPackage.addReceivedPacket(packet)) {
                owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "write command completed, 3s resend", LogLevel.Warning_Message, null, true));
                owner.handler.postDelayed(owner.resendTask, 3000L);
            }
        }
    }

    @Override
    public void onCharacteristicRead(UUID serviceUUID, UUID characteristicUUID, byte[] packet) {
        // Device-info reads are stored and the next queued command is issued; feature reads are
        // parsed and advance the flow; other reads are ignored.
        if (BleUuids.DEVICEINFO_SERVICE_UUID.equals(serviceUUID)) {
            owner.onDataReceived(serviceUUID, characteristicUUID, packet);
            owner.executeNextCommand();
        }
        //特征值方案
        else if (BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            owner.deviceFeature = FeatureParser.parseFeature(packet);
            owner.runFlow(owner.nextStep());
            // Logged after runFlow, so the next step already sees deviceFeature set.
            owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "R<<feature<< " + HexUtils.toHexString(packet) + ",feature=" + owner.deviceFeature, LogLevel.Read_Character, UuidUtils.formatUuid(characteristicUUID), true));
        }
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUUID, UUID characteristicUUID) {
        // READ_DONE only advances the flow while reading device info. Every other status falls
        // through to executeNextCommand.
        if (CharacteristicStatus.READ_DONE == status && OperationState.READ_DEVICE_INFO == owner.operationState) {
            String logMsg = "Read device info complete, deviceInfo=" + owner.deviceInfo;
            owner.printLogMessage(owner.getGeneralLogInfo(owner.deviceInfo.getMacAddress(), logMsg, LogLevel.Warning_Message, null, true));
            owner.runFlow(owner.nextStep());
        } else if (CharacteristicStatus.ENABLE_DONE == status) {
            owner.printLogMessage(owner.getGeneralLogInfo(owner.deviceInfo.getMacAddress(), "enable character complete", LogLevel.Warning_Message, null, true));
            // The flag is set before runFlow, so the next step sees the characteristics as
            // enabled.
            owner.characteristicsEnabled = true;
            owner.runFlow(owner.nextStep());
        } else {
            owner.executeNextCommand();
        }
    }

    @Override
    public void onConnecting(String mac) {
        // Only the first attempt (reconnectCount 0) arms the timeout, so retries share its 180000
        // ms (3 min) window. Removing it first keeps just one timeout pending.
        if (owner.handler != null && owner.reconnectCount == 0) {
            owner.handler.removeCallbacks(owner.timeoutTask);
            owner.handler.postDelayed(owner.timeoutTask, 180000L);
        }
    }
}
