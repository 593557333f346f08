/*
 * Bridges GATT connection callbacks into the DeviceConnection that owns them, reading and writing
 * that owner's fields directly. Service discovery resolves a protocol type from the discovered
 * services and starts the step sequence. After that, each completed read or write moves the
 * sequence on through nextStep/performOperation, executeNextCommand or runNextOperation.
 * Notifications are split by their first byte: random numbers and user info are handled inline,
 * and everything else is sent to the owner's handler. Disconnects fall into three cases:
 * requested, unrequested while processing uploaded results, and any other unrequested drop, which
 * schedules a reconnect.
 */
package com.calrovia.ble.device;

import android.os.Message;

import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.sleep.ByteParser;
import com.calrovia.ble.sleep.HexUtils;

import java.util.UUID;

class ConnectedSessionCallback extends ConnectCallback
{
    /**
     * Shared with the connection: every callback changes this object's state, and the class keeps
     * none of its own.
     */
    final DeviceConnection owner;

    ConnectedSessionCallback(DeviceConnection connection)
    {
        this.owner = connection;
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus status, boolean success, UUID serviceUuid, UUID characteristicUuid)
    {
        if (CharacteristicStatus.READ_DONE == status)
        {
            // Device info reaches the listener only while syncing, but the next step runs in every
            // case.
            if ((OperatingStatus.SYNCING == this.owner.operatingStatus) && (this.owner.getEventListener() != null))
                this.owner.getEventListener().onDeviceInfoChanged(this.owner.deviceInfo);
            this.owner.performOperation(this.owner.nextStep());
        }
        else if (CharacteristicStatus.ENABLE_DONE == status)
        {
            // The flag is set before forwarding, so it is already true when the owner handles
            // ENABLE_DONE.
            this.owner.characteristicsEnabled = true;
            this.owner.onCharacteristicStatus(status);
        }
    }

    @Override
    public void onConnectStateChanged(String macAddress, DeviceConnectState state)
    {
        this.owner.notifyConnectState(state);
        if (DeviceConnectState.DISCONNECTED == state)
        {
            // A requested disconnect just ends the session with REQUEST and releases the GATT; no
            // reconnect is scheduled.
            if (this.owner.isDisconnectRequested())
            {
                this.owner.finishWithStatus(DisconnectStatus.REQUEST);
                this.owner.closeGatt();
            }
            else if (this.owner.bluetoothGatt != null)
            {
                // disconnect that was not requested
                LogDispatcher.getInstance().dispatch(this.owner.macAddress, LogLevel.Abnormal_Disconnect, true, this.owner.getCommandName(), null);
                this.owner.clearSession();
                // For A3_3 devices that dropped while the start-measure command was being written,
                // a message with arg1 = 1 and a true payload is posted to the handler.
                if ((ProtocolType.A3_3 == this.owner.protocolType) && (OperationState.WRITE_START_MEASURE_COMMAND_TO_DEVICE == this.owner.operationState))
                {
                    Message message = this.owner.handler.obtainMessage();
                    message.arg1 = 1;
                    message.obj = Boolean.valueOf(true);
                    this.owner.handler.sendMessage(message);
                }
                // A drop while processing uploaded results is closed as if requested, and the
                // listener is told the sync restarted. The return then skips the reconnect below.
                if (OperationState.PROCESSING_UPLOADED_RESULTS == this.owner.operationState)
                {
                    this.owner.finishWithStatus(DisconnectStatus.REQUEST);
                    this.owner.closeGatt();
                    if (this.owner.getEventListener() != null)
                        this.owner.getEventListener().onDataSyncRestarted(this.owner.deviceInfo, this.owner);
                    return;
                }
                // Any other unrequested drop frees the owner and retries after 5000 ms through
                // reconnectRunnable.
                this.owner.operatingStatus = OperatingStatus.FREE;
                this.owner.handler.postDelayed(this.owner.reconnectRunnable, 5000L);
            }
        }
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, byte[] data)
    {
        this.owner.onDataReceived(serviceUuid, characteristicUuid, data);
        this.owner.executeNextCommand();
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data)
    {
        // -95 and -64 are the signed byte values of 0xa1 and 0xc0 named in the log text. data must
        // be non-empty, or data[0] throws.
        if (data[0] == -95)
        {
            Logger.log(this, "receive push data(0xa1) random—" + HexUtils.toHexString(data), 3);
            this.owner.storeRandomNumber(data);
        }
        else if (data[0] == -64)
        {
            Logger.log(this, "receive push data(0xc0) user info—" + HexUtils.toHexString(data), 3);
            WeightUserInfo userInfo = ByteParser.parseWeightUserInfo(data);
            if (this.owner.getEventListener() != null)
                this.owner.getEventListener().onDeviceProperty(this.owner.deviceInfo, userInfo, PacketProfile.A3_PRODUCT_USER_INFO);
        }
        else
        {
            Logger.log(this, "measurement data is being uploaded.", 3);
            HandlerMessage handlerMessage = new HandlerMessage();
            handlerMessage.setCharacteristicName(characteristicUuid);
            handlerMessage.setData(data);
            Message message = this.owner.handler.obtainMessage();
            // arg1 = 2 marks measurement uploads for the handler, apart from the arg1 = 1 message
            // posted when a start-measure write drops.
            message.arg1 = 2;
            message.obj = handlerMessage;
            this.owner.handler.sendMessage(message);
        }
    }

    @Override
    public void onConnectTimeout(String macAddress)
    {
        this.owner.onConnectTimeout();
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo serviceInfo)
    {
        // The first discovered service becomes the session service, so an empty service list
        // throws here.
        this.owner.serviceUuid = (UUID)serviceInfo.getGattServices().get(0);
        this.owner.protocolType = ProtocolResolver.getInstance().getProtocolType(serviceInfo.getGattServices());
        if (this.owner.protocolType != null)
        {
            this.owner.deviceInfo.setProtocolType(this.owner.protocolType.toString());
            this.owner.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            Logger.log(this, "current discovered service-" + this.owner.serviceUuid + " ;protocol type-" + this.owner.protocolType, 3);
            this.owner.performOperation(this.owner.nextStep());
            return;
        }
        // When no protocol matches, the session ends with CANCEL instead of moving to the next
        // step.
        Logger.log(this, "Error,failed to get device protocol..." + serviceInfo.getGattServices().toString(), 1);
        this.owner.finishWithStatus(DisconnectStatus.CANCEL);
    }

    @Override
    public void onCharacteristicWrite(UUID serviceUuid, UUID characteristicUuid, byte[] data, GattStatus status)
    {
        // The write status is not checked; every write completion moves on to the next operation.
        this.owner.runNextOperation();
    }
}
