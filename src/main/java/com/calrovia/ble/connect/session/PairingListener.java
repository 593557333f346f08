/*
 * Relays GATT callbacks for a pairing session into a PairingDeviceConnection, which holds all the
 * state these callbacks read and write: operating status, operation state, protocol type, the gatt
 * handle and the timeout task. Service discovery resolves the protocol and starts the step
 * sequence. After that, each finished characteristic read or enable, and each write, pushes the
 * connection to its next step or command. Pushed notifications are dispatched on their first byte.
 * A requested disconnect ends the session, while an unexpected drop during pairing either reruns
 * the current step or reconnects.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.sleep.ByteParser;
import com.calrovia.ble.sleep.HexUtils;

import java.util.UUID;

class PairingListener extends ConnectCallback {
    final PairingDeviceConnection connector;

    PairingListener(PairingDeviceConnection conn) {
        connector = conn;
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus characteristicStatus, boolean success,
            UUID serviceId, UUID charId) {
        // Only READ_DONE and ENABLE_DONE are handled; the success flag and the IDs are ignored, so
        // a failed read still advances to the next step.
        if (CharacteristicStatus.READ_DONE == characteristicStatus) {
            connector.executeStep(connector.nextStep());
        } else if (CharacteristicStatus.ENABLE_DONE == characteristicStatus) {
            // The flag is set before forwarding, so the connection's handler already sees the
            // characteristics as enabled.
            connector.characteristicsEnabled = true;
            connector.onCharacteristicStatus(characteristicStatus);

        }
    }

    @Override
    public void onConnectStateChanged(String address, DeviceConnectState deviceStatus) {
        // Every state change reaches the connection first, before any disconnect handling below.
        connector.onConnectStateChanged(deviceStatus);
        if (DeviceConnectState.DISCONNECTED == deviceStatus) {
            // A requested disconnect is reported with REQUEST status before the session is
            // cleared.
            if (connector.isDisconnectRequested()) {
                connector.handleDisconnect(DisconnectStatus.REQUEST);
                connector.clearSession();
            } else if (connector.bluetoothGatt != null) {
                connector.closeGatt();
                // Only pairing sessions recover; under any other operating status the gatt is just
                // closed.
                if (OperatingStatus.PAIRING == connector.operatingStatus) {
                    // 等待配对结果或者断开连接时候异常断开
                    if (OperationState.PROCESSING_PAIRED_RESULTS == connector.operationState
                            || OperationState.WAITING_FOR_DISCONNECT == connector.operationState) {
                        // The current state is re-executed rather than nextStep(), so the step
                        // that was already awaiting the result or the drop handles it.
                        connector.executeStep(connector.operationState);
                    } else {
                        LogDispatcher.getInstance().dispatch(connector.macAddress,
                                LogLevel.Abnormal_Disconnect, true,
                                connector.getDeviceAddress(), null);
                        connector.retryReconnect();
                    }
                }

            }

        }
    }

    @Override
    public void onConnecting(String address) {
        // The timeout is armed only on the first attempt (reconnectCount 0), so reconnects keep
        // the original deadline. Removing the task first keeps only one copy pending.
        if (connector.handler != null && connector.reconnectCount == 0) {
            connector.handler.removeCallbacks(connector.timeoutTask);
            connector.handler.postDelayed(connector.timeoutTask, 70 * 1000);
        }
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo serviceInfo) {
        // The first discovered service becomes the service UUID, so the list must be non-empty and
        // its first element a UUID.
        connector.serviceUuid = (UUID) serviceInfo.getGattServices().get(0);
        connector.protocolType = ProtocolResolver.getInstance().getProtocolType(
                serviceInfo.getGattServices());
        // A null protocol means the resolver did not recognise the service set, and the link is
        // cancelled instead of proceeding.
        if (connector.protocolType != null) {
            connector.deviceInfo.setProtocolType(connector.protocolType
                    .toString());
            // CONNECTED_SUCCESS is reported only once the protocol is known, and the first step
            // follows.
            connector.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
            Logger.log(
                    this,
                    "current discovered service-" + connector.serviceUuid + " ;protocol type-"
                            + connector.protocolType, 3);

            connector.executeStep(connector.nextStep());

        } else {
            Logger.log(
                    this,
                    "Error,failed to get device protocol..."
                            + serviceInfo.getGattServices().toString(),
                    1);

            connector.handleDisconnect(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onCharacteristicChanged(UUID serviceId, UUID charId, byte[] data) {

        // data needs at least one byte. The constant is cast because Java bytes are signed: 0xA0
        // is 160 as an int, but -96 as a byte.
        if (data[0] == (byte) 0xA0) {
            Logger.log(this,
                    "receive push data(0xa0) password",
                    3);
            // Unlike the other pushes, the password payload is not hex-logged.
            connector.savePassword(data);

        } else if (data[0] == (byte) 0xA1) {
            Logger.log(this,
                    "receive push data(0xa1) random—" + HexUtils.toHexString(data),
                    3);
            connector.saveRandomNumber(data);
        } else if (data[0] == (byte) 0x83) {
            Logger.log(this,
                    "receive push data(0x83) user list—" + HexUtils.toHexString(data),
                    3);
            connector.addUserInfo(data);
        } else if (data[0] == (byte) 0xC0) {
            Logger.log(this,
                    "receive push data(0xc0) user info—" + HexUtils.toHexString(data),
                    3);
            // The parsed user info goes to the listener under the A3_PRODUCT_USER_INFO profile,
            // and it is dropped when no listener is set.
            WeightUserInfo userInfo = ByteParser.parseWeightUserInfo(data);
            if (null != connector.getEventListener()) {
                connector.getEventListener().onDeviceProperty(connector.deviceInfo, userInfo,
                        PacketProfile.A3_PRODUCT_USER_INFO);
            }
        } else if (data[0] == (byte) 0xc2) {
            // 清理用户
            connector.removePendingTasks();
            // This needs a second byte: 0x01 maps to 1 and any other value maps to 0. The same
            // rule applies to the unit update below.
            if (data[1] == (byte) 0x01) {
                connector.notifyClearUserRecords(1);
            } else {
                connector.notifyClearUserRecords(0);
            }
        } else if (data[0] == (byte) 0xc3) {
            // 单位更新
            connector.removePendingTasks();
            if (data[1] == (byte) 0x01) {
                connector.notifyDeviceUnitUpdated(1);
            } else {
                connector.notifyDeviceUnitUpdated(0);
            }

        }

    }

    @Override
    public void onCharacteristicWrite(UUID serviceId, UUID charId, byte[] data, GattStatus status) {

        // Any write completion advances, whatever its status.
        connector.advanceAfterWrite();
    }

    @Override
    public void onCharacteristicRead(UUID serviceId, UUID charId, byte[] data) {
        // The read data is handed over before the next command is issued.
        connector.onDataReceived(serviceId, charId, data);
        connector.executeNextCommand();
    }

}
