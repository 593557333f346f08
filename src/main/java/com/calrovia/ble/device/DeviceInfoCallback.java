package com.calrovia.ble.device;

import android.os.Message;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.common.log.LogDispatcher;
import com.calrovia.ble.common.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.core.command.GattStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.core.workflow.OperationState;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.UUID;

/**
 * Connection events for an A6DeviceSession. Workflow steps advance only when the event matches the
 * owner's current workflowStatus.
 */
class DeviceInfoCallback extends ConnectCallback
{
    final A6DeviceSession owner;

    DeviceInfoCallback(A6DeviceSession paramA6DeviceSession)
    {
        this.owner = paramA6DeviceSession;
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus paramCharacteristicStatus, boolean paramBoolean, UUID paramUUID1, UUID paramUUID2)
    {
        // READ_DONE in any other workflow state falls through to processNextPacket below.
        if ((CharacteristicStatus.READ_DONE == paramCharacteristicStatus) && (OperationState.READ_DEVICE_INFO == this.owner.workflowStatus))
        {
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceInfo.getMacAddress(), "Read device info complete, deviceInfo=" + this.owner.deviceInfo, LogLevel.Warning_Message, null, true));
            A6DeviceSession.access$1300(this.owner, this.owner.getNextWorkflow());
            return;
        }
        if (CharacteristicStatus.ENABLE_DONE == paramCharacteristicStatus)
        {
            this.owner.printLogMessage(this.owner.getSupperLogInfo(this.owner.deviceInfo.getMacAddress(), "enable character complete", LogLevel.Warning_Message, null, true));
            // The flag is set in every workflow state. Outside SET_INDICATE_FOR_CHARACTERISTICS
            // the event is only logged, and no next packet is processed.
            this.owner.characteristicsEnabled = true;
            if (this.owner.workflowStatus == OperationState.SET_INDICATE_FOR_CHARACTERISTICS)
            {
                A6DeviceSession.access$1300(this.owner, this.owner.getNextWorkflow());
                return;
            }
            this.owner.printLogMessage(this.owner.getSupperLogInfo(this.owner.deviceInfo.getMacAddress(), "currentWorkingflow err, Workingflow=" + this.owner.workflowStatus, LogLevel.Warning_Message, null, true));
            return;
        }
        // Every remaining status just moves on to the next queued packet.
        this.owner.processNextPacket();
    }

    @Override
    public void onConnectStateChanged(String paramString, DeviceConnectState paramDeviceConnectState)
    {
        A6DeviceSession.access$1700(this.owner, paramDeviceConnectState);
        if (DeviceConnectState.DISCONNECTED == paramDeviceConnectState)
            this.owner.handleAbnormalDisconnect();
    }

    @Override
    public void onDataRead(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte)
    {
        // The device info service is matched by service UUID first, so its characteristics never
        // reach the feature or voltage branches.
        if (BleUuids.DEVICEINFO_SERVICE_UUID.equals(paramUUID1))
        {
            this.owner.onDataReceived(paramUUID1, paramUUID2, paramArrayOfByte);
            this.owner.processNextPacket();
        }
        else if (BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(paramUUID2))
        {
            this.owner.deviceFeature = FeatureParser.parse(paramArrayOfByte);
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceMac, "R<<feature<< " + HexUtils.toHex(paramArrayOfByte) + ",feature=" + this.owner.deviceFeature, LogLevel.Read_Character, UuidUtils.format(paramUUID2), true));
            // The feature read advances the workflow directly, without processNextPacket.
            A6DeviceSession.access$1300(this.owner, this.owner.getNextWorkflow());
        }
        else if (BleUuids.DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID.equals(paramUUID2))
        {
            String str = "R<<voltage<< " + HexUtils.toHex(paramArrayOfByte);
            Logger.log(this, str, 2);
            LogDispatcher.getInstance().dispatch(this.owner.deviceMac, LogLevel.Read_Response, true, str, null);
            // The next packet is started before the raw voltage bytes are posted to the handler
            // with arg1=3.
            this.owner.processNextPacket();
            Message localMessage = this.owner.handler.obtainMessage();
            localMessage.arg1 = 3;
            localMessage.obj = paramArrayOfByte;
            this.owner.handler.sendMessage(localMessage);
        }
    }

    @Override
    public void onDataReceived(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte)
    {
        this.owner.dataDecoder.decode(paramUUID2, paramArrayOfByte);
    }

    @Override
    public void onResetRequested(String paramString)
    {
        this.owner.handleReset();
    }

    @Override
    public void onServiceDiscovered(GattServiceInfo paramGattServiceInfo)
    {
        // The workflow advances right after matching, whatever matchProtocol returns.
        this.owner.protocolType = ProtocolResolver.getInstance().matchProtocol(paramGattServiceInfo.getGattServices());
        A6DeviceSession.access$1300(this.owner, this.owner.getNextWorkflow());
    }

    @Override
    public void onWriteComplete(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte, GattStatus paramGattStatus)
    {
        this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceMac, "write complete workflow:" + this.owner.workflowStatus + ",serice uuid:" + UuidUtils.format(paramUUID1) + ",characteristic uuid:" + UuidUtils.format(paramUUID2), LogLevel.Warning_Message, null, true));
        // The step advances only if the device's reply already arrived: authenticated for
        // RECEIVE_AUTH, or weightInit set for RECEIVE_INIT.
        if (((OperationState.RECEIVE_AUTH == this.owner.workflowStatus) && (this.owner.authenticated)) || ((OperationState.RECEIVE_INIT == this.owner.workflowStatus) && (this.owner.weightInit != null)))
        {
            // workflowStatus is updated here before the call, so the owner is already in the new
            // state when the step runs.
            this.owner.workflowStatus = this.owner.getNextWorkflow();
            A6DeviceSession.access$1300(this.owner, this.owner.workflowStatus);
        }
        else if ((OperationState.RECEIVE_AUTH == this.owner.workflowStatus) || (OperationState.RECEIVE_INIT == this.owner.workflowStatus))
        {
            // The write completed before the reply, so the step does not advance here.
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceMac, "write complete slower than ACK", LogLevel.Warning_Message, null, true));
        }
        // The next packet is processed before the resend check, for every write.
        this.owner.processNextPacket();
        // Writes to the ACK characteristic skip the command queue. For other writes, the queue
        // head is only peeked, not removed. When addReceivedPacket returns true, resendTask is
        // scheduled 3000 ms later.
        if (!paramUUID2.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID))
        {
            DataPackage localDataPackage = (DataPackage)this.owner.commandQueue.peek();
            if ((localDataPackage != null) && (localDataPackage.addReceivedPacket(paramArrayOfByte)))
            {
                this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceMac, "write command completed, 3s resend", LogLevel.Warning_Message, null, true));
                this.owner.handler.postDelayed(this.owner.resendTask, 3000L);
            }
        }
    }
}
