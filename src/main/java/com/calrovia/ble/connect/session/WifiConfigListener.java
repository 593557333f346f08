/*
 * Relays GATT callbacks for a Wi-Fi configuration session into a WifiConfigConnection, advancing
 * its steps through handleConfigState. A characteristic enable advances only while indications are
 * being set. Each write sends the next Wi-Fi packet. A 0x81 push reports the configuration result
 * and cancels the link. An unexpected drop while configuring the password either reruns the
 * waiting-for-disconnect step or reconnects.
 */
package com.calrovia.ble.connect.session;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.gatt.GattServiceInfo;

import java.util.UUID;

class WifiConfigListener extends ConnectCallback {
    final WifiConfigConnection connector;

    WifiConfigListener(WifiConfigConnection conn) {
        connector = conn;
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus characteristicStatus, boolean success,
            UUID serviceId, UUID charId) {
        // As in pairing, the success flag is ignored, so a failed read still advances.
        if (CharacteristicStatus.READ_DONE == characteristicStatus) {
            connector.handleConfigState(connector.nextStep());
        } else if (CharacteristicStatus.ENABLE_DONE == characteristicStatus) {
            connector.characteristicsEnabled = true;
            // Enable completions in other states only record the flag.
            if (OperationState.SET_INDICATE_FOR_CHARACTERISTICS == connector.operationState) {
                connector.handleConfigState(connector.nextStep());
            }
        }
    }

    @Override
    public void onConnectStateChanged(String address, DeviceConnectState deviceStatus) {
        connector.handleConnectState(deviceStatus);
        if (DeviceConnectState.DISCONNECTED == deviceStatus) {
            if (connector.isDisconnectRequested()) {
                // The REQUEST status is reported before the session is cleared.
                connector.resetConnection(DisconnectStatus.REQUEST);
                connector.clearSession();
            } else if (connector.bluetoothGatt != null) {
                connector.closeGatt();
                // Only the password-configuration status recovers. Only WAITING_FOR_DISCONNECT is
                // resumed, and any other state logs an abnormal disconnect and reconnects.
                if (OperatingStatus.CONFIG_WIFI_PASSWORD == connector.operatingStatus) {
                    // 密码设置的过程中出现了异常错误断开
                    if (OperationState.WAITING_FOR_DISCONNECT == connector.operationState) {
                        connector.handleConfigState(connector.operationState);
                    } else {
                        LogDispatcher.getInstance().dispatch(
                                connector.macAddress,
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
        // There is no reconnectCount check, so every connecting callback, reconnects included,
        // restarts the 70 * 1000 deadline.
        if (connector.handler != null) {
            connector.handler.removeCallbacks(connector.timeoutTask);
            connector.handler.postDelayed(connector.timeoutTask, 70 * 1000);
        }
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo serviceInfo) {
        // The service list must be non-empty, with a UUID first.
        connector.deviceUuid = (UUID) serviceInfo.getGattServices().get(0);
        connector.protocolType = ProtocolResolver.getInstance().getProtocolType(
                serviceInfo.getGattServices());
        // A null protocol type means the services were not recognised, and the link is cancelled.
        if (connector.protocolType != null) {
            connector.deviceInfo.setProtocolType(connector.protocolType
                    .toString());
            connector.handleConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            Logger.log(
                    this,
                    "current discovered service-" + connector.deviceUuid + " ;protocol type-"
                            + connector.protocolType, 3);

            connector.handleConfigState(connector.nextStep());

        } else {
            Logger.log(
                    this,
                    "Error,failed to get device protocol..."
                            + serviceInfo.getGattServices().toString(),
                    1);

            connector.resetConnection(DisconnectStatus.CANCEL);
        }
    }

    @Override
    public void onCharacteristicChanged(UUID serviceId, UUID charId, byte[] data) {

        // The 0xA0 push is only logged here; nothing is stored.
        if (data[0] == (byte) 0xA0) {
            Logger.log(this,
                    "receive push data(0xa0) password",
                    3);

        } else if (data[0] == (byte) 0x81) {
            // A second byte of 0 reports success with code 0, and any other value reports failure
            // with code 27. data needs at least two bytes.
            if (data[1] == 0) {
                connector.notifyConfigResult(connector.deviceInfo,
                        DeviceConfigState.CONFIG_SUCCESS, 0);
            } else {
                connector.notifyConfigResult(connector.deviceInfo,
                        DeviceConfigState.CONFIG_FAILURE, 27);
            }
            // The link is cancelled after either outcome, so listeners receive the result before
            // teardown.
            connector.resetConnection(DisconnectStatus.CANCEL);
        }

    }

    @Override
    public void onCharacteristicWrite(UUID serviceId, UUID charId, byte[] data, GattStatus status) {
        // The write status is ignored; each completion drives the next Wi-Fi packet.
        connector.sendNextWifiPacket();
    }

    @Override
    public void onCharacteristicRead(UUID serviceId, UUID charId, byte[] data) {
        connector.onDataReceived(serviceId, charId, data);
        connector.executeNextCommand();
    }

}
