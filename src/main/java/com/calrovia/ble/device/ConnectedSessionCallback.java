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

/**
 * Connection events for a DeviceConnection. All state read or changed here lives in the owner.
 */
class ConnectedSessionCallback extends ConnectCallback
{
    final DeviceConnection owner;

    ConnectedSessionCallback(DeviceConnection paramDeviceConnection)
    {
        this.owner = paramDeviceConnection;
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus paramCharacteristicStatus, boolean paramBoolean, UUID paramUUID1, UUID paramUUID2)
    {
        if (CharacteristicStatus.READ_DONE == paramCharacteristicStatus)
        {
            // The read-complete callback fires only while SYNCING. The workflow advances on every
            // READ_DONE.
            if ((OperatingStatus.SYNCING == this.owner.operatingStatus) && (this.owner.getEventListener() != null))
                this.owner.getEventListener().onDeviceInfoChanged(this.owner.deviceInfo);
            this.owner.performOperation(this.owner.nextStep());
        }
        else if (CharacteristicStatus.ENABLE_DONE == paramCharacteristicStatus)
        {
            // The flag is set before the call below, so anything reached from that call already
            // sees the characteristics as enabled.
            this.owner.characteristicsEnabled = true;
            this.owner.onCharacteristicStatus(paramCharacteristicStatus);
        }
    }

    @Override
    public void onConnectStateChanged(String paramString, DeviceConnectState paramDeviceConnectState)
    {
        // Every state change reaches the owner before any disconnect handling.
        this.owner.notifyConnectState(paramDeviceConnectState);
        if (DeviceConnectState.DISCONNECTED == paramDeviceConnectState)
        {
            // A disconnect the owner asked for is reported as REQUEST and closed. No reconnect is
            // scheduled.
            if (this.owner.isDisconnectRequested())
            {
                this.owner.finishWithStatus(DisconnectStatus.REQUEST);
                this.owner.closeGatt();
            }
            else if (this.owner.bluetoothGatt != null)
            {
                // disconnect that was not requested
                LogDispatcher.getInstance().dispatch(this.owner.macAddress, LogLevel.Abnormal_Disconnect, true, this.owner.getCommandName(), null);
                // Resources are cleaned up before any message is posted or a reconnect is
                // scheduled.
                this.owner.clearSession();
                if ((ProtocolType.A3_3 == this.owner.protocolType) && (OperationState.WRITE_START_MEASURE_COMMAND_TO_DEVICE == this.owner.operationState))
                {
                    // For A3_3, a drop while writing the start-measure command posts arg1=1 with
                    // true to the handler.
                    Message localMessage2 = this.owner.handler.obtainMessage();
                    localMessage2.arg1 = 1;
                    localMessage2.obj = Boolean.valueOf(true);
                    this.owner.handler.sendMessage(localMessage2);
                }
                // A drop while processing uploaded results is handled like a requested disconnect:
                // closed, reported and not retried.
                if (OperationState.PROCESSING_UPLOADED_RESULTS == this.owner.operationState)
                {
                    this.owner.finishWithStatus(DisconnectStatus.REQUEST);
                    this.owner.closeGatt();
                    if (this.owner.getEventListener() != null)
                        this.owner.getEventListener().onDataSyncRestarted(this.owner.deviceInfo, this.owner);
                    return;
                }
                // Any other unrequested drop frees the owner and retries after 5000 ms through
                // reconnectTask.
                this.owner.operatingStatus = OperatingStatus.FREE;
                this.owner.handler.postDelayed(this.owner.reconnectRunnable, 5000L);
            }
        }
    }

    @Override
    public void onCharacteristicRead(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte)
    {
        // The data is handed over before the next queued packet is processed.
        this.owner.onDataReceived(paramUUID1, paramUUID2, paramArrayOfByte);
        this.owner.executeNextCommand();
    }

    @Override
    public void onCharacteristicChanged(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte)
    {
        // Java bytes are signed, so 0xa1 (161) compares as -95 and 0xc0 (192) as -64.
        if (paramArrayOfByte[0] == -95)
        {
            Logger.log(this, "receive push data(0xa1) random—" + HexUtils.toHexString(paramArrayOfByte), 3);
            this.owner.storeRandomNumber(paramArrayOfByte);
        }
        else if (paramArrayOfByte[0] == -64)
        {
            Logger.log(this, "receive push data(0xc0) user info—" + HexUtils.toHexString(paramArrayOfByte), 3);
            WeightUserInfo localWeightUserInfo = ByteParser.parseWeightUserInfo(paramArrayOfByte);
            if (this.owner.getEventListener() != null)
                this.owner.getEventListener().onDeviceProperty(this.owner.deviceInfo, localWeightUserInfo, PacketProfile.A3_PRODUCT_USER_INFO);
        }
        else
        {
            // All other pushes are queued to the handler with arg1=2, so measurement parsing runs
            // on the handler's thread.
            Logger.log(this, "measurement data is being uploaded.", 3);
            HandlerMessage localHandlerMessage = new HandlerMessage();
            localHandlerMessage.setCharacteristicName(paramUUID2);
            localHandlerMessage.setData(paramArrayOfByte);
            Message localMessage = this.owner.handler.obtainMessage();
            localMessage.arg1 = 2;
            localMessage.obj = localHandlerMessage;
            this.owner.handler.sendMessage(localMessage);
        }
    }

    @Override
    public void onConnectTimeout(String paramString)
    {
        this.owner.onConnectTimeout();
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo paramGattServiceInfo)
    {
        // The service list must hold at least one entry. The first one becomes serviceUuid.
        this.owner.serviceUuid = (UUID)paramGattServiceInfo.getGattServices().get(0);
        this.owner.protocolType = ProtocolResolver.getInstance().getProtocolType(paramGattServiceInfo.getGattServices());
        if (this.owner.protocolType != null)
        {
            this.owner.deviceInfo.setProtocolType(this.owner.protocolType.toString());
            this.owner.notifyConnectState(DeviceConnectState.CONNECTED_SUCCESS);
            Logger.log(this, "current discovered service-" + this.owner.serviceUuid + " ;protocol type-" + this.owner.protocolType, 3);
            this.owner.performOperation(this.owner.nextStep());
            return;
        }
        // Without a protocol, CONNECTED_SUCCESS is never reported and no workflow starts. Only
        // CANCEL is reported.
        Logger.log(this, "Error,failed to get device protocol..." + paramGattServiceInfo.getGattServices().toString(), 1);
        this.owner.finishWithStatus(DisconnectStatus.CANCEL);
    }

    @Override
    public void onCharacteristicWrite(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte, GattStatus paramGattStatus)
    {
        this.owner.runNextOperation();
    }
}
