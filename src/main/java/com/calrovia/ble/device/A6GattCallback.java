/*
 * Routes GATT callbacks for one A6DeviceSession back into that session, reading and writing its
 * state fields directly. Depending on the session's operationState, reads and writes either step
 * its command queue with executeNextCommand or move its workflow with nextStep and handleFlowStep.
 * Notifications go only to the session's packetCoder. A disconnect reaches the session twice: once
 * as a state change, then as abnormal-disconnect handling.
 */
package com.calrovia.ble.device;

import android.os.Message;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.UUID;

/**
 * Connection events for an A6DeviceSession. Workflow steps advance only when the event matches the
 * owner's current operationState.
 */
class A6GattCallback extends ConnectCallback
{
    /**
     * The session whose fields this callback reads and changes; it is set once and never replaced.
     */
    final A6DeviceSession owner;

    A6GattCallback(A6DeviceSession paramA6DeviceSession)
    {
        this.owner = paramA6DeviceSession;
    }

    @Override
    public void onCharacteristicStatus(CharacteristicStatus paramCharacteristicStatus, boolean paramBoolean, UUID paramUUID1, UUID paramUUID2)
    {
        // READ_DONE in any other workflow state falls through to executeNextCommand below.
        if ((CharacteristicStatus.READ_DONE == paramCharacteristicStatus) && (OperationState.READ_DEVICE_INFO == this.owner.operationState))
        {
            // The read that completes device info ends that step and returns, so no further queued
            // command is started from here.
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceInfo.getMacAddress(), "Read device info complete, deviceInfo=" + this.owner.deviceInfo, LogLevel.Warning_Message, null, true));
            this.owner.handleFlowStep(this.owner.nextStep());
            return;
        }
        if (CharacteristicStatus.ENABLE_DONE == paramCharacteristicStatus)
        {
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceInfo.getMacAddress(), "enable character complete", LogLevel.Warning_Message, null, true));
            // The flag is set in every workflow state. Outside SET_INDICATE_FOR_CHARACTERISTICS
            // the event is only logged, and no next packet is processed.
            this.owner.characteristicsEnabled = true;
            if (this.owner.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS)
            {
                this.owner.handleFlowStep(this.owner.nextStep());
                return;
            }
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.deviceInfo.getMacAddress(), "currentWorkingflow err, Workingflow=" + this.owner.operationState, LogLevel.Warning_Message, null, true));
            return;
        }
        // Every remaining status just moves on to the next queued packet.
        this.owner.executeNextCommand();
    }

    @Override
    public void onConnectStateChanged(String paramString, DeviceConnectState paramDeviceConnectState)
    {
        // The session is told of the new state first; only after that, and only for DISCONNECTED,
        // does handleAbnormalDisconnect run.
        this.owner.onConnectStateChanged(paramDeviceConnectState);
        if (DeviceConnectState.DISCONNECTED == paramDeviceConnectState)
            this.owner.handleAbnormalDisconnect();
    }

    /**
     * A read from any other characteristic is ignored: no data is stored and the command queue is
     * not advanced.
     */
    @Override
    public void onCharacteristicRead(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte)
    {
        // The device info service is matched by service UUID first, so its characteristics never
        // reach the feature or voltage branches.
        if (BleUuids.DEVICEINFO_SERVICE_UUID.equals(paramUUID1))
        {
            // Each device info read is stored by the session, and then the next queued read or
            // write starts.
            this.owner.onDataReceived(paramUUID1, paramUUID2, paramArrayOfByte);
            this.owner.executeNextCommand();
        }
        else if (BleUuids.DEVICE_A6_INFO_FEATURE_CHARACTERISTIC_UUID.equals(paramUUID2))
        {
            // The parsed feature replaces any earlier value on every read of this characteristic.
            this.owner.deviceFeature = FeatureParser.parseFeature(paramArrayOfByte);
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.macAddress, "R<<feature<< " + HexUtils.toHexString(paramArrayOfByte) + ",feature=" + this.owner.deviceFeature, LogLevel.Read_Character, UuidUtils.formatUuid(paramUUID2), true));
            // The feature read advances the workflow directly, without executeNextCommand.
            this.owner.handleFlowStep(this.owner.nextStep());
        }
        else if (BleUuids.DEVICE_A6_INFO_VOLTAGE_CHARACTERISTIC_UUID.equals(paramUUID2))
        {
            String str = "R<<voltage<< " + HexUtils.toHexString(paramArrayOfByte);
            // The voltage hex goes both to the Android debug log (level 2) and to the action log,
            // where LogDispatcher drops it unless report profiles are set.
            Logger.log(this, str, 2);
            LogDispatcher.getInstance().dispatch(this.owner.macAddress, LogLevel.Read_Response, true, str, null);
            // The next packet is started before the raw voltage bytes are posted to the handler
            // with arg1=3.
            this.owner.executeNextCommand();
            // obtainMessage takes a Message from the platform pool bound to the session's handler,
            // and sendMessage queues it on that handler's looper.
            Message localMessage = this.owner.handler.obtainMessage();
            localMessage.arg1 = 3;
            localMessage.obj = paramArrayOfByte;
            this.owner.handler.sendMessage(localMessage);
        }
    }

    @Override
    public void onCharacteristicChanged(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte)
    {
        // Incoming notifications and indications go only to packetCoder; nothing here advances the
        // workflow or the command queue.
        this.owner.packetCoder.receive(paramUUID2, paramArrayOfByte);
    }

    @Override
    public void onConnectTimeout(String paramString)
    {
        // The session handles connect timeouts itself, and the address argument is not passed on.
        this.owner.onConnectTimeout();
    }

    @Override
    public void onServicesDiscovered(GattServiceInfo paramGattServiceInfo)
    {
        // The workflow advances right after matching, whatever getProtocolType returns.
        this.owner.protocolType = ProtocolResolver.getInstance().getProtocolType(paramGattServiceInfo.getGattServices());
        // Services are matched first, so protocolType is already set when the next step runs.
        this.owner.handleFlowStep(this.owner.nextStep());
    }

    @Override
    public void onCharacteristicWrite(UUID paramUUID1, UUID paramUUID2, byte[] paramArrayOfByte, GattStatus paramGattStatus)
    {
        // Every write completion is logged with the current workflow state and both UUIDs before
        // any branching.
        this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.macAddress, "write complete workflow:" + this.owner.operationState + ",serice uuid:" + UuidUtils.formatUuid(paramUUID1) + ",characteristic uuid:" + UuidUtils.formatUuid(paramUUID2), LogLevel.Warning_Message, null, true));
        // The step advances only if the device's reply already arrived: authenticated for
        // RECEIVE_AUTH, or weightInit set for RECEIVE_INIT.
        if (((OperationState.RECEIVE_AUTH == this.owner.operationState) && (this.owner.authorized)) || ((OperationState.RECEIVE_INIT == this.owner.operationState) && (this.owner.weightInit != null)))
        {
            // operationState is updated here before the call, so the owner is already in the new
            // state when the step runs.
            this.owner.operationState = this.owner.nextStep();
            this.owner.handleFlowStep(this.owner.operationState);
        }
        else if ((OperationState.RECEIVE_AUTH == this.owner.operationState) || (OperationState.RECEIVE_INIT == this.owner.operationState))
        {
            // The write completed before the reply, so the step does not advance here.
            this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.macAddress, "write complete slower than ACK", LogLevel.Warning_Message, null, true));
        }
        // The next packet is processed before the resend check, for every write.
        this.owner.executeNextCommand();
        // Writes to the ACK characteristic skip the command queue. For other writes, the queue
        // head is only peeked, not removed. When addReceivedPacket returns true, resendTask is
        // scheduled 3000 ms later.
        if (!paramUUID2.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID))
        {
            // Because peek does not remove the package, each later non-ACK write is offered to the
            // same head package.
            DataPackage localDataPackage = (DataPackage)this.owner.commandQueue.peek();
            // The bytes just written are offered to the head package. A false return, or an empty
            // queue, schedules nothing.
            if ((localDataPackage != null) && (localDataPackage.addReceivedPacket(paramArrayOfByte)))
            {
                this.owner.printLogMessage(this.owner.getGeneralLogInfo(this.owner.macAddress, "write command completed, 3s resend", LogLevel.Warning_Message, null, true));
                this.owner.handler.postDelayed(this.owner.resendTask, 3000L);
            }
        }
    }
}
