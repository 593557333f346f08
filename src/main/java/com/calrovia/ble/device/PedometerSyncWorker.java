/*
 * Runs one pedometer's BLE session on top of BaseDeviceConnection. connect or connectByAddress
 * resets session state, and then GATT callbacks and received packets move through the
 * OperationState steps in handleProtocolStep. A5 packets are answered in handleReceivedPacket
 * through packetBuilder and sessionKey, and packets of the WECHAT_* protocol types are answered in
 * handleLoginReply. App pushes enter at handlePushMessage, are routed by push type and protocol to
 * GATT writes, and report their results to the push centre. Heart-rate and voltage requests keep
 * one-shot listeners that callbacks or timeouts complete, and resetSession ends a session while
 * retryReconnect and onConnectTimeout repost reconnectRunnable after five seconds.
 */
package com.calrovia.ble.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.OnDeviceReadListener;
import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.OnSettingListener;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.PedometerVoltage;
import com.calrovia.ble.bean.PhoneStateMessage;
import com.calrovia.ble.bean.SportsModeData;
import com.calrovia.ble.bean.VoltageState;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PhoneState;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.RealtimeHeartRateDataSyncState;
import com.calrovia.ble.bean.constant.SportsMode;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.core.upgrade.UpgradeCentre;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.worker.packet.CharacteristicOperation;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.frame.BaseFrameHandler;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.packet.PushPacketBuilder;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * A connection worker for one device address. The fields below carry per-session protocol state,
 * and connect and connectByAddress reset most of it before each connection attempt.
 */
@SuppressLint({"DefaultLocale", "InlinedApi"})
public class PedometerSyncWorker extends BaseDeviceConnection {
    // Compared against A5 and the WECHAT_* values to choose write UUIDs and push routing in
    // sendPacket, flushWriteQueue and the push helpers. It is a separate field from
    // deviceProtocolType, which connect fills from the device info.
    ProtocolType protocolType;
    // Receives decoded frames from packetBuilder. Each new A5ProtocolWorker built in connect or
    // connectByAddress is given this same handler.
    DataListener packetCallback = new PedometerPacketHandler(this);
    // Set when the auth request (command id 10001) arrives. onCharacteristicEnabled checks it to
    // send a delayed auth reply. The indicate step clears it again.
    boolean authRequested;
    // True once the USER_DEFINED characteristic queue was chosen for measurement data. ANCS and
    // call-message pushes are refused while it is false, and resetSession uses it to report the
    // caller service as unavailable.
    boolean notifyEnabled;
    // UPGRADING, together with a non-null upgradeFile and upgradeListener, blocks reconnects and
    // voltage reads and makes the enable callback start UpgradeCentre instead of the sync flow.
    DeviceUpgradeStatus upgradeStatus;
    // Set by enableMeasureDataCharacteristic. It makes the next disable callback restart the
    // indicate step, and it makes that step pick the USER_DEFINED queue. Cleared by resetSession
    // and by each connect.
    private boolean measureDataStarted;
    // Last requested real-time heart-rate state, which lets setRealtimeHeartRateSync answer
    // success at once when the same state is asked for again. Starts as UNKNOWN and is not reset
    // by resetSession.
    RealtimeHeartRateDataSyncState heartRateSyncState;
    File upgradeFile;
    ProtocolType deviceProtocolType;
    // Set when reconnect declines because an upgrade is pending. Cleared on a new connection or
    // when a reconnect goes ahead.
    boolean reconnectSuspended;
    OnDeviceUpgradeListener upgradeListener;
    // Set when the init request (command id 10003) arrives, which is also where the WECHAT_* flow
    // reports CONNECTED_SUCCESS.
    boolean initDone;
    // Frame encoder rebuilt on every connect. encodePacket takes a header hex string, the payload
    // and sessionKey, so this field must exist before any A5 reply or push is sent.
    BaseFrameHandler packetBuilder;
    // Most recent parsed voltage. readDeviceVoltage answers from it directly while isValid holds,
    // without a new GATT read.
    private PedometerVoltage voltage;
    // The packet handled last by handleReceivedPacket. WRITE_AUTH_RESPONSE takes its header for
    // the auth reply, so it must be set before that step runs.
    DataPacket lastPacket;
    // Copied from the connect argument. reconnect passes it on again, and the alarm-clock push
    // checks it to decide whether to report success immediately.
    private boolean callServiceEnabled;
    // One-shot listener for a pending heart-rate enable or disable. notifyHeartRateSyncState calls
    // it once and then clears it.
    private OnSettingListener heartRateListener;
    // One-shot listener for a pending voltage read. It is answered from handleMessage or from the
    // read timeout, and then cleared.
    private OnDeviceReadListener voltageListener;
    // Adapter handed to UpgradeCentre.startUpgrade for both the online and the offline upgrade
    // paths.
    private OnDeviceUpgradeListener upgradeCallback = new UpgradeListenerAdapter(this);
    // GATT callback passed to connectDevice by both connect and connectByAddress.
    private ConnectCallback syncCallback = new PedometerGattCallback(this);

    // init runs right after the base constructor, so deviceInfo and context are in place before
    // the fields here are reset. pendingFrame and pendingCommand are inherited fields and are
    // cleared to null.
    public PedometerSyncWorker(String deviceMac, LsDeviceInfo deviceInfo, Context context) {
        super(deviceMac);
        super.init(deviceMac, deviceInfo, context);
        this.reconnectCount = 0;
        this.callServiceEnabled = false;
        this.pendingFrame = null;
        this.pendingCommand = null;
        this.notifyEnabled = false;
        this.voltage = null;
        this.heartRateSyncState = RealtimeHeartRateDataSyncState.UNKNOWN;
    }

    // Handles a dropped link. If a disconnect was requested, it tears the session down and may
    // hand an offline upgrade to UpgradeCentre. Otherwise it either gives up and reports
    // onDataSyncRestarted, when the base class refuses another attempt, or it closes GATT, frees
    // the operating status and reposts reconnectRunnable. The five-second wait blocks the calling
    // thread.
    final void retryReconnect() {
        if (this.isDisconnectRequested()) {


            // REQUEST keeps resetSession from calling notifyDisconnect.
            this.resetSession(DisconnectStatus.REQUEST);
            this.disconnectGatt();


            // An offline upgrade needs the connection closed first. Once the GATT is down, the
            // file goes to UpgradeCentre here. Online upgrades start from onCharacteristicEnabled
            // instead.
            if ((!ProtocolResolver.getInstance().isOnlineUpgrade(this.upgradeFile)) && (DeviceUpgradeStatus.UPGRADING == this.upgradeStatus)) {
                // Without a listener nothing is started, and the file and status stay as
                // startUpgrade left them.
                if (null == this.upgradeListener) {
                    return;
                }

                printLogMessage(getGeneralLogInfo(macAddress, "send upgrade notification from sync worker...", LogLevel.Upgrade_Message, null, true));
                UpgradeCentre.getInstance().startUpgrade(this.macAddress, this.upgradeFile, this.upgradeCallback);

            }

        } else {
            // When the base class allows no more attempts, scanning resumes through
            // onDataSyncRestarted instead of reconnecting. reconnect has the same branch.
            if (!super.isReconnectAllowed(5, 3)) {
                String errMessage = "resume scanning=" + reconnectCount + "; " + "lastCacheTime:" + getLastCacheTime() + "; " + "from[" + this.macAddress
                        + "]";

                printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Cancel_Reconnect, null, true));

                this.resetSession(DisconnectStatus.REQUEST);
                this.disconnectGatt();
                this.getEventListener().onDataSyncRestarted(this.deviceInfo, this);
                return;
            }

            // A null targetDevice leaves nothing to reconnect to, so the method stops before
            // closing GATT.
            if (targetDevice == null) {
                return;
            }


            this.closeGatt();
            LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Abnormal_Disconnect, true, getCommandName(), null);
            // connect and connectByAddress refuse to start unless operatingStatus is FREE, so it
            // has to be FREE before the next connect call.
            this.operatingStatus = OperatingStatus.FREE;
            try {
                // reconnectCancelled is cleared before sleeping, so only a cancel made during the
                // 5 * 1000 ms wait stops the repost.
                this.reconnectCancelled = false;
                Thread.sleep(5 * 1000L);
                if (targetDevice == null)
                    return;

                if (this.reconnectCancelled)
                    return;
                handler.post(reconnectRunnable);

            } catch (InterruptedException e) {
                // If the sleep is interrupted, the wait moves to the handler as a 5000 ms delayed
                // post instead, after the same null and cancel checks.
                LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Warning_Message, false, "failed to reconnect device,has excception when thread sleep...", null);
                e.printStackTrace();
                if (targetDevice == null)
                    return;
                if (this.reconnectCancelled)
                    return;
                handler.postDelayed(reconnectRunnable, 5 * 1000L);
            }
        }
    }


    // Empties the pending GATT queue when a session ends. Only write messages are inspected. A5
    // push commands, and alarm-clock pushes for the two WECHAT_* pedometer types, are reported to
    // the push centre as failed with code 24. Everything else taken from the queue is dropped, and
    // clearPendingQueue runs after the loop.
    private void flushWriteQueue() {
        Queue pendingQueue = getPendingQueue();
        if (pendingQueue == null || pendingQueue.size() == 0) {
            return;
        }
        // the queue shrinks while draining, so the count is taken once
        int count = pendingQueue.size();
        for (int i = 0; i < count; i++) {
            GattMessage message = (GattMessage) pendingQueue.remove();
            if (message == null) {
                continue;
            }

            // Reads, enables and other statuses carry no push result and are discarded.
            if (CharacteristicStatus.WRITE_CHARACTERISTIC != message.getStatus())
                continue;

            CharacteristicOperation data = message.getDataPacket();
            if (data == null) {
                continue;
            }

            // A5 push writes are recognised by their expected response RESPONSE_PUSH_COMMAND.
            // Config queries sent by dispatchPushCommand expect RESPONSE_QUERY_MESSAGE and are not
            // reported here.
            if ((ProtocolType.A5 == protocolType) && (GattStatus.RESPONSE_PUSH_COMMAND == data.getResponseCommand())) {
                PacketProfile packetProfile = data.getPacketProfile();
                getPushCenter().onPushFailure(macAddress, packetProfile, 24);
            } else if ((ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) || (ProtocolType.WECHAT_PEDOMETER == protocolType)) {
                PacketProfile packetProfile = data.getPacketProfile();
                if (PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == packetProfile) {
                    getPushCenter().onPushFailure(macAddress, packetProfile, 24);
                }
            }
        }


        clearPendingQueue();
    }


    // Answers a sports-mode notification. The payload is parsed, and only a sport status of 0 with
    // request type RUNNING_LOCUS is accepted. The reply carries the current GPS status from
    // DeviceUserInfoManager and is encoded under the incoming packet's header. Any other case,
    // including a parse failure, is logged and gets no reply.
    private void handleSportsModeNotify(DataPacket packet) {
        String payloadHex = packet.getPayload();
        // For AA01 frames, the first four hex characters of the payload are skipped before
        // parsing. For a 12-character payload, the parser sees the last 8. dispatchDataCallback
        // applies the same rule.
        if ("AA01".equalsIgnoreCase(packet.getFrameType())) {
            payloadHex = packet.getPayload().substring(4);
        }
        SportsModeData sportsModeData = FeatureParser.parseSportsModeData(payloadHex);
        if (null == sportsModeData) {
            printLogMessage(getGeneralLogInfo(macAddress, "failed to parse sports mode,has exception...", LogLevel.Warning_Message, null, false));
            return;
        }
        if (0 != sportsModeData.getSportStatus()) {
            String errorInfo = "no permission to get the sport status,is end >>" + sportsModeData.toString();
            printLogMessage(getGeneralLogInfo(macAddress, errorInfo, LogLevel.Warning_Message, null, false));
            return;
        }
        if (sportsModeData.getRequestType() != SportsMode.RUNNING_LOCUS.getValue()) {
            String errorInfo = "no permission to check gps status,undefine >>" + sportsModeData.toString();
            printLogMessage(getGeneralLogInfo(macAddress, errorInfo, LogLevel.Warning_Message, null, false));
            return;
        }


        String cmd = packet.getCommand();
        String statusHex = packet.getHeader();
        byte[] data = DeviceCommandEncoder.buildSportsModeResponse(cmd, DeviceUserInfoManager.getInstance().getGpsStatus(), SportsMode.RUNNING_LOCUS);
        this.sendPacket(packetBuilder.encodePacket(statusHex, data, this.sessionKey), false, PacketProfile.PACKET_RESPONSE_COMMAND,
                GattStatus.RESPONSE_A5_DATA_CONFIRM);
    }

    // Runs one step of the connection flow. READ_DEVICE_INFO does no work and recurses into the
    // following step. The auth steps send replies, and WAITING_TO_RECEIVE_DATA only logs. An
    // unlisted step resets the session with CANCEL, which goes on to notifyDisconnect. A null step
    // is only logged.
    void handleProtocolStep(OperationState currentStep) {
        if (null == currentStep) {
            printLogMessage(getGeneralLogInfo(macAddress, "failed to handle protocol step,is null", LogLevel.Warning_Message, null, true));
            return;
        }
        switch (currentStep) {
            case READ_DEVICE_INFO:

                currentStep = this.nextStep();
                this.handleProtocolStep(currentStep);

                break;
            case SET_INDICATE_FOR_CHARACTERISTICS:

                // Re-enabling indications starts a new login. The session key, auth flag and
                // readiness flags are cleared, so onCharacteristicEnabled and handleLoginReply
                // start from a fresh state.
                this.sessionKey = null;
                this.notifyEnabled = false;
                this.authRequested = false;
                this.characteristicsEnabled = false;
                Queue characteristicList = null;


                // The do-while(false) is a breakable block. Call service is chosen first when
                // DataReceiveManager reports it, and measureDataStarted overrides that with
                // USER_DEFINED. If neither applies, characteristicList stays null and is passed on
                // as null.
                do {
                    if (DataReceiveManager.getInstance().isCallServiceEnabled(macAddress)) {
                        gattServiceType = GattServiceType.CALL_SERVICE;
                    }
                    if (this.measureDataStarted) {
                        gattServiceType = GattServiceType.USER_DEFINED;
                        characteristicList = UuidUtils.getCharacteristicQueue(gattProfile.getCharacteristics(), gattServiceType);
                        // Leaving gattServiceType at ALL means enableMeasureDataCharacteristic,
                        // which needs CALL_SERVICE, refuses any later call in this session.
                        gattServiceType = GattServiceType.ALL;
                        this.notifyEnabled = true;
                        break;
                    }
                    if ((GattServiceType.CALL_SERVICE == gattServiceType) || (GattServiceType.USER_DEFINED == gattServiceType)) {
                        characteristicList = UuidUtils.getCharacteristicQueue(gattProfile.getCharacteristics(), gattServiceType);
                        break;
                    }
                } while (false);
                this.enableCharacteristics(null, characteristicList);
                break;
            case WRITE_AUTH_RESPONSE:
                Logger.log(this, "Reply logon request..........", 3);
                // The auth reply uses the session key (the frame type of the last packet) and
                // reuses that packet's header. lastPacket must therefore be non-null here, and
                // handleReceivedPacket sets both.
                byte[] authData = DeviceCommandEncoder.buildAuthResponse("01", this.sessionKey);
                String statusHex = this.lastPacket.getHeader();
                authData = packetBuilder.encodePacket(statusHex, authData, this.sessionKey);
                this.sendPacket(authData, false, PacketProfile.PACKET_RESPONSE_COMMAND,
                        GattStatus.RESPONSE_A5_AUTH);
                break;
            // The WECHAT_* auth and init replies were already queued by handleLoginReply, so these
            // steps only start the queued writes.
            case WRITE_AUTH_RESPONSE_FOR_WECHAT:
                this.executeNextCommand();
                break;
            case WRITE_INIT_RESPONSE_FOR_WECHAT:
                this.executeNextCommand();
                break;
            case WAITING_TO_RECEIVE_DATA:
                Logger.log(this, "waiting to receive the measure data ...", 2);
                break;
            default:
                Logger.log(this, "Error,failed to handle next working flow..." + this.getCommandName(), 3);
                resetSession(DisconnectStatus.CANCEL);
                break;
        }
    }

    // Queues a call notification on the ANCS write characteristic. For RINGING,
    // buildCallMessagePackets splits the number into hex packets, and each is written in order.
    // For any other phone state, one fixed six-byte packet is written. The queue is started here
    // only when characteristicsEnabled is true.
    private void sendCallMessage(String callNumber, PhoneState phoneState) {
        UUID dataService = BleUuids.PEDOMETER_ANCS_SERVICE_UUID;
        UUID dataCharacter = BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
        PacketProfile pushProfilt = PacketProfile.PUSH_CALL_MESSAGE;
        GattStatus configCommand = GattStatus.RESPONSE_CALL_MESSAGE;
        if (PhoneState.RINGING == phoneState) {
            List<String> callList = A5ProtocolWorker.buildCallMessagePackets(callNumber);
            // A null list means nothing is written, and this method reports no push result.
            if (callList == null) {
                Logger.log(this, "Warning,failed to send telephony call message to device..reason call message" + callList, 1);
                return;
            }
            for (String item : callList) {

                writeCharacteristic(HexUtils.hexToBytes(item.toCharArray()), dataService, dataCharacter, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pushProfilt, configCommand);

            }
            if (characteristicsEnabled) {
                executeNextCommand();
            }
        } else {
            // The same six bytes go out for every non-ringing state, whatever callNumber holds.
            byte[] data = new byte[]{0x01, 0x04, 0x01, 0x02, 0x00, 0x03};
            writeCharacteristic(data, dataService, dataCharacter, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pushProfilt, configCommand);
            if (characteristicsEnabled) {
                executeNextCommand();
            }
        }
    }

    // Writes each string of the list, in list order, to the WECHAT_* write characteristic and tags
    // every write with the given expected response. It does not start the queue, so callers follow
    // with executeNextCommand where needed. A null or empty list writes nothing.
    private void sendWechatMessages(List<String> messages, GattStatus command) {
        if (messages == null || messages.size() <= 0) {
            return;
        }


        UUID dataService = BleUuids.PEDOMETER_SERVICE_UUID_WECHAT;
        UUID dataCharacter = BleUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
        PacketProfile pushProfilt = PacketProfile.PACKET_RESPONSE_COMMAND;

        for (int index = 0; index < messages.size(); index++) {
            String item = messages.get(index);
            // Square brackets are stripped before the hex string is written; for example "[AB]"
            // becomes "AB".
            item = item.replace("[", "").replace("]", "");
            writeCharacteristic(item, dataService, dataCharacter, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pushProfilt, command);
        }

    }

    // Completes the pending heart-rate request once. It calls onSuccess with the address or
    // onFailure with errorCode, then drops the listener, so later callbacks for the same request
    // do nothing.
    private void notifyHeartRateSyncState(boolean state, int errorCode) {

        if (this.heartRateListener == null) {
            return;
        }
        String msg = "callback realtime heart rate sync state=" + state + "[" + errorCode + "]";
        printLogMessage(getGeneralLogInfo(macAddress, msg, LogLevel.Callback_Message, null, true));
        if (state) {
            this.heartRateListener.onSuccess(this.macAddress);
        } else {
            this.heartRateListener.onFailure(errorCode);
        }
        this.heartRateListener = null;
    }

    @SuppressLint("InlinedApi")
    void sendPacket(byte[] data, boolean ancsType, PacketProfile writePacketProfile, GattStatus command) {
        synchronized (this) {

            UUID dataService = null;
            UUID dataCharacter = null;
            if (ancsType) {
                dataService = BleUuids.PEDOMETER_ANCS_SERVICE_UUID;
                dataCharacter = BleUuids.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;

            } else if (protocolType == ProtocolType.A5) {

                dataService = BleUuids.PEDOMETER_SERVICE_UUID_A5;
                dataCharacter = BleUuids.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;
            } else if ((protocolType == ProtocolType.WECHAT_PEDOMETER) || (protocolType == ProtocolType.WECHAT_CALL_PEDOMETER) ||
                    (protocolType == ProtocolType.WECHAT_WEIGHT_SCALE)) {
                dataService = BleUuids.PEDOMETER_SERVICE_UUID_WECHAT;
                dataCharacter = BleUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
            }

            this.writeCharacteristic(data, dataService, dataCharacter, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, writePacketProfile, command);

            executeNextCommand();
        }

    }

    private void sendCallRemindPush(BasePushMessage pushBean) {

        // Sends a call-reminder push. For WECHAT_CALL_PEDOMETER, the first byte of the push data
        // is set to 0x92 before packing. handleLoginReply looks for that same value in an 8C reply
        // to report PUSH_CALLS_TO_REMIND_TO_PEDOMETER as pushed. For A5, the data is framed under
        // header "8000". Other protocols send nothing.
        byte[] data = pushBean.getPushData();
        do {

            if (ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) {
                data[0] = (byte) 0x92;
                List<String> messages = PushPacketBuilder.buildRawPackets(data);
                this.sendWechatMessages(messages, GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
                executeNextCommand();

                return;
            }

            if (ProtocolType.A5 == protocolType) {

                data = packetBuilder.encodePacket("8000", data, this.sessionKey);
                this.sendPacket(data, false, PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER,
                        GattStatus.RESPONSE_PUSH_COMMAND);
                break;
            }
        } while (false);
    }

    @SuppressLint("InlinedApi")
    void handleReceivedPacket(DataPacket packet) {
        String cmd = packet.getCommand();
        String statusHex = packet.getHeader();

        PacketProfile packetProfile = A5ProtocolWorker.getPacketProfile(cmd);


        do {
            if (packetProfile == PacketProfile.EXCEPTION) {
                String errorInfo = "failed to parse data package command,has exception..." + packet.toString();
                printLogMessage(getGeneralLogInfo(macAddress, errorInfo, LogLevel.Warning_Message, null, true));
                break;
            }

            // The command is hex text; for example "0A" gives 10, which is then compared against
            // each profile's command value.
            int commandCode = Integer.parseInt(cmd, 16);
            this.lastPacket = packet;
            // Every received packet replaces the session key with its frame type. Later encoding
            // and the AA01 check in handlePushMessage depend on the most recent packet.
            this.sessionKey = this.lastPacket.getFrameType();
            do {

                if (PacketProfile.PEDOMETER_DEVIE_INFO.getCommndValue() == commandCode) {
                    PedometerUserInfo userInfo = DeviceUserInfoManager.getInstance().getPedometerUserInfo(this.macAddress);
                    byte[] data = null;
                    // A device with no stored user info still gets a reply, built from the default
                    // user info.
                    if (userInfo == null) {
                        data = DeviceCommandEncoder.buildUserInfo(DeviceCommandEncoder.getDefaultUserInfo());

                    } else {
                        data = DeviceCommandEncoder.buildUserInfo(userInfo);
                    }


                    data = packetBuilder.encodePacket(statusHex, data, this.sessionKey);
                    this.sendPacket(data, false, PacketProfile.PACKET_RESPONSE_COMMAND,
                            GattStatus.RESPONSE_A5_DATA_CONFIRM);

                    break;
                }
                if (PacketProfile.SPORTS_MODE_NOTIFY.getCommndValue() == commandCode) {
                    this.handleSportsModeNotify(packet);
                    break;
                }

                // Any command not matched above is acknowledged with a "01" confirm that names the
                // command.
                byte[] data = DeviceCommandEncoder.buildDataConfirm("01", cmd);
                data = packetBuilder.encodePacket(statusHex, data, this.sessionKey);
                this.sendPacket(data, false, PacketProfile.PACKET_RESPONSE_COMMAND,
                        GattStatus.RESPONSE_A5_DATA_CONFIRM);

            } while (false);

        } while (false);


    }

    // Called after a characteristic is disabled. The heart-rate measurement characteristic
    // completes a pending stop request and moves the queue on. If measurement data was started,
    // the flow jumps back to SET_INDICATE_FOR_CHARACTERISTICS to enable the USER_DEFINED queue.
    // Otherwise the next queued step runs.
    void onCharacteristicDisabled(CharacteristicStatus status, UUID service, UUID character) {
        do {
            if ((character != null) && (character.equals(BleUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID))) {
                this.notifyHeartRateSyncState(true, 0);
                this.executeNextCommand();
                break;
            }
            if (this.measureDataStarted) {
                this.operationState = OperationState.SET_INDICATE_FOR_CHARACTERISTICS;
                this.handleProtocolStep(this.operationState);
                break;
            }
            this.handleProtocolStep(this.nextStep());
        } while (false);
    }


    // Records the new state and then reports it. CONNECTED_FAILED and DISCONNECTED mark the caller
    // service unavailable and fail any pending heart-rate request. Only CONNECTED_SUCCESS,
    // DISCONNECTED, CONNECTED_FAILED and CONNECTING are forwarded to the event listener, so other
    // states such as CONNECTED_GATT are not forwarded.
    void onConnectStateChanged(DeviceConnectState connectState) {

        this.updateConnectState(connectState);


        if ((DeviceConnectState.CONNECTED_FAILED == connectState) || (DeviceConnectState.DISCONNECTED == connectState)) {
            if ((this.getEventListener() != null)) {
                this.getEventListener().onCallerServiceStateChanged(this.macAddress, CallerServiceState.UNAVAILABLE);
            }


            // a drop while enabling characteristics or connecting is not reported further
            if (this.operatingStatus == OperatingStatus.SYNCING
                    && (this.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS
                    || this.operationState == OperationState.CONNECT_DEVICE)) {
                return;
            }
            // The heart-rate listener receives code 24 when the link drops outside the
            // early-return case, and it is cleared, so only one failure is sent.
            this.notifyHeartRateSyncState(false, 24);

        }
        // The empty then-branch and the break make the listener call run only for the four states
        // named in the condition.
        do {
            if ((DeviceConnectState.CONNECTED_SUCCESS == connectState) || (DeviceConnectState.DISCONNECTED == connectState) || (DeviceConnectState.CONNECTED_FAILED == connectState)
                    || DeviceConnectState.CONNECTING == connectState) {

            } else {
                break;
            }
            if (this.getEventListener() != null) {
                this.getEventListener().onConnectStateChanged(this.getDeviceKey(), connectState, this);
            }
        } while (false);

    }

    // Sends an alarm-clock push. For WECHAT_CALL_PEDOMETER, it writes the push values, or default
    // ack packets when there are none, and starts the queue. Success is reported here only when
    // the call service is active. For A5, the data is framed under header "8000" and sent with the
    // bean's push type. Other protocols send nothing.
    private void sendAlarmClockPush(BasePushMessage pushBean) {


        do {
            if (ProtocolType.WECHAT_CALL_PEDOMETER == protocolType) {

                if ((pushBean.getPushValues() == null) || (pushBean.getPushValues().size() == 0)) {
                    this.sendWechatMessages(PushPacketBuilder.buildDefaultAckPackets(), GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);

                } else {
                    this.sendWechatMessages(pushBean.getPushValues(), GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
                }
                this.executeNextCommand();
                if (this.callServiceEnabled && (GattServiceType.CALL_SERVICE == gattServiceType)) {
                    this.getPushCenter().onPushSuccess(this.macAddress, PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER);
                }

                return;

            } else if (ProtocolType.A5 == protocolType) {
                byte[] data = pushBean.getPushData();
                data = packetBuilder.encodePacket("8000", data, this.sessionKey);
                this.sendPacket(data, false, pushBean.getPushType(), GattStatus.RESPONSE_PUSH_COMMAND);
                break;
            }
        } while (false);


    }


    // Delivers a decoded data packet that reached handleMessage with arg1 1. Config uploads go to
    // the push centre with their parsed config type. All other known profiles go to
    // onMeasureDataReceived when an event listener exists. Null packets and EXCEPTION profiles are
    // only logged.
    private void dispatchDataCallback(DataPacket packet) {
        do {
            if (packet == null) {
                printLogMessage(getGeneralLogInfo(macAddress, "failed to call back data package,is null...", LogLevel.Warning_Message, null, true));
                break;
            }
            String cmd = packet.getCommand();
            PacketProfile packetProfile = A5ProtocolWorker.getPacketProfile(cmd);
            if (packetProfile == PacketProfile.EXCEPTION) {
                printLogMessage(getGeneralLogInfo(macAddress, "failed to call back data package,has exception...", LogLevel.Warning_Message, null, true));
                break;
            }

            String payloadHex = packet.getPayload();
            if ("AA01".equalsIgnoreCase(packet.getFrameType())) {
                payloadHex = packet.getPayload().substring(4);
            }
            if (packetProfile == PacketProfile.UPLOAD_DEVICE_CONFIG_INFO) {
                // The config code is characters 2..4 of the payload hex; for example "0105..."
                // gives "05".
                String configCode = payloadHex.substring(2, 4);
                DeviceConfigInfoType infoType = FeatureParser.parseConfigInfoType(configCode);
                getPushCenter().onDeviceConfigInfo(macAddress, payloadHex, infoType);
                break;
            }
            if (null == getEventListener()) {
                break;
            }
            getEventListener().onMeasureDataReceived(this.deviceInfo, payloadHex, packetProfile);
            break;

        } while (false);


    }

    // Called after a characteristic is enabled. A heart-rate measurement enable completes the
    // pending start request and moves the queue on, without touching characteristicsEnabled. Any
    // other enable either starts a pending upgrade or marks the session ready for writes.
    void onCharacteristicEnabled(CharacteristicStatus status, UUID service, UUID character) {

        do {

            if ((character != null) && (character.equals(BleUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID))) {
                this.notifyHeartRateSyncState(true, 0);

                this.executeNextCommand();
                break;
            }


            // While an upgrade is pending, the enabled characteristic hands control to
            // UpgradeCentre. characteristicsEnabled stays false, so no sync commands are sent on this session.
            if ((DeviceUpgradeStatus.UPGRADING == this.upgradeStatus) && (this.upgradeFile != null)
                    && (this.upgradeListener != null)) {

                printLogMessage(getGeneralLogInfo(macAddress, "send upgrade notification from sync worker...", LogLevel.Upgrade_Message, null, true));
                UpgradeCentre.getInstance().startUpgrade(this.macAddress, this.upgradeFile, this.upgradeCallback);

                break;
            }
            // From here on, commands may run. sendCallMessage and handleLoginReply check this flag
            // before starting the queue or the next step.
            this.characteristicsEnabled = true;

            // The auth request can arrive before notifications are enabled. In that case
            // handleLoginReply only sets authRequested, and the auth reply is sent from here once
            // writes are ready.
            if ((this.authRequested) && (this.operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS)) {
                // If nextStep returns neither auth step, nothing is sent here, and operationState
                // keeps that result.
                this.operationState = this.nextStep();
                if (this.operationState == OperationState.WRITE_AUTH_RESPONSE) {
                    this.handleProtocolStep(this.operationState);
                    break;
                } else if (this.operationState == OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                    this.handleProtocolStep(this.operationState);
                    break;
                }
            }
        } while (false);
    }

    @SuppressLint("NewApi")
    void resetSession(DisconnectStatus status) {
        super.clearSession();
        this.heartRateListener = null;
        this.voltageListener = null;
        this.measureDataStarted = false;
        this.flushWriteQueue();

        // notifyEnabled is cleared only when an event listener exists. Without one, the flag stays
        // set until the next connect resets it.
        if (notifyEnabled) {
            if (getEventListener() != null) {
                this.notifyEnabled = false;
                this.getEventListener().onCallerServiceStateChanged(this.macAddress, CallerServiceState.UNAVAILABLE);
            }
        }

        if (DisconnectStatus.REQUEST != status) {
            notifyDisconnect(status);
        }
        DeviceUserInfoManager.getInstance().unregisterDevice(this.macAddress);
    }

    // Routes an app push once ProtocolResolver confirms that the protocol and service type support
    // it; unsupported pushes fail with code 8. ANCS and call messages need notifyEnabled, and
    // without it they are only logged, with no push result. Alarm-clock and call-reminder pushes
    // go to their own helpers. Everything else is framed under header "8000" and written,
    // expecting RESPONSE_QUERY_MESSAGE for config queries and RESPONSE_PUSH_COMMAND otherwise.
    private void dispatchPushCommand(BasePushMessage pushBean) {
        synchronized (this) {

            PacketProfile pushProfilt = pushBean.getPushType();
            boolean cmdEnable = ProtocolResolver.isPushSupported(this.protocolType, this.gattServiceType, pushProfilt);
            if (cmdEnable) {
                do {
                    if (PacketProfile.PUSH_ANCS_MESSAGE == pushProfilt) {
                        if (!this.notifyEnabled) {
                            printLogMessage(getGeneralLogInfo(macAddress, "no permission to send ancs message to device,characteristic no enable...", LogLevel.Warning_Message, null, true));
                            break;
                        }

                        this.sendPacket(pushBean.getPushData(), true, pushProfilt, GattStatus.RESPONSE_CALL_MESSAGE);
                        break;
                    }
                    if (PacketProfile.PUSH_CALL_MESSAGE == pushProfilt) {
                        if (!this.notifyEnabled) {
                            printLogMessage(getGeneralLogInfo(macAddress, "no permission to send call message to device,characteristic no enable...", LogLevel.Warning_Message, null, true));
                            break;
                        }
                        // Only the number and the phone state of the message are used;
                        // sendCallMessage builds its own packets.
                        PhoneStateMessage phoneMessage = pushBean.getPhoneStateMessage();
                        sendCallMessage(phoneMessage.getCallNumber(), phoneMessage.getPhoneState());
                        break;
                    }
                    if (PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER == pushProfilt) {
                        this.sendAlarmClockPush(pushBean);
                        break;
                    }
                    if (PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER == pushProfilt) {
                        this.sendCallRemindPush(pushBean);
                        break;
                    }

                    byte[] data = pushBean.getPushData();
                    data = packetBuilder.encodePacket("8000", data, this.sessionKey);
                    GattStatus command = GattStatus.RESPONSE_PUSH_COMMAND;
                    if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == pushProfilt) {
                        command = GattStatus.RESPONSE_QUERY_MESSAGE;
                    }
                    this.sendPacket(data, false, pushProfilt, command);
                    break;
                } while (false);

            } else {
                String errInfo = "no permission to write push command to device with protocol =" + this.protocolType;
                printLogMessage(getPrintLogInfo(errInfo, 1));
                this.getPushCenter().onPushFailure(this.macAddress, pushProfilt, 8);
            }
        }
    }

    // Answers a WECHAT_* data packet with the stored user profile, or with a bare status echo of
    // the command when no profile is stored. The reply is queued but not started, and the caller
    // runs executeNextCommand.
    private void sendUserInfo(DataPacket packet) {

        PedometerUserInfo userInfo = DeviceUserInfoManager.getInstance().getPedometerUserInfo(this.macAddress);
        List<String> messages = null;
        if (userInfo != null) {
            float weight = userInfo.getWeight();
            float height = userInfo.getHeight();
            // Height is scaled by 100 before packing, so a stored 1.75 becomes 175.0. Weight is
            // passed unchanged, and the last argument to buildHexPacket is 0.
            height = height * 100;


            int targetStep = userInfo.getWeekTargetSteps();
            String statusHex = PushPacketBuilder.buildHexPacket(packet.getCommand(), weight, height, targetStep, 0);
            messages = PushPacketBuilder.buildStatusPackets(packet.getHeader(), true, statusHex);
            String errInfo = "write user info{height=" + height + ", weight=" + weight + ", stepsTarget=" + targetStep + "}, cmd=" + packet.getCommand();
            printLogMessage(getGeneralLogInfo(macAddress, errInfo, LogLevel.Operating_Msg, null, true));
        } else {
            messages = PushPacketBuilder.buildStatusPackets(packet.getHeader(), true, packet.getCommand());
            String errInfo = "write default user info = " + packet.getCommand();
            printLogMessage(getGeneralLogInfo(macAddress, errInfo, LogLevel.Operating_Msg, null, true));

        }

        sendWechatMessages(messages, GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);


    }

    // Handles packets of the WECHAT_* protocols by command id. 10001 replies to the auth request,
    // 10003 replies to the init request and reports CONNECTED_SUCCESS, and 10002 carries measured
    // data that is acknowledged and forwarded. Other ids are ignored. Data packets are accepted
    // only once the flow has reached WAITING_TO_RECEIVE_DATA, and earlier ones cancel the session.
    final void handleLoginReply(DataPacket packet) {
        do {

            if (10001 == packet.getCommandId()) {
                // auth request
                List<String> messages = PushPacketBuilder.buildQueryPackets(packet.getHeader());
                sendWechatMessages(messages, GattStatus.RESPONSE_WECHAT_AUTH);
                this.authRequested = true;
                // If notifications are not yet enabled, the step stays put and
                // onCharacteristicEnabled sends the reply later because authRequested is now true.
                if (this.characteristicsEnabled) {
                    this.operationState = nextStep();
                    // With writes ready, the flow must be at WRITE_AUTH_RESPONSE_FOR_WECHAT right
                    // after an auth request. Any other step cancels the session, although the auth
                    // reply is already queued.
                    if (this.operationState != OperationState.WRITE_AUTH_RESPONSE_FOR_WECHAT) {
                        String errMessage = "next step is error when receive auth pqcket >> " + this.getCommandName();
                        printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Program_Exception, null, false));
                        this.resetSession(DisconnectStatus.CANCEL);
                        break;
                    }

                    this.handleProtocolStep(this.operationState);
                }
                break;
            } else if (10003 == packet.getCommandId()) {
                // init request
                this.initDone = true;
                // Init is where this flow counts as connected, so listeners get CONNECTED_SUCCESS
                // before the time reply is queued.
                this.onConnectStateChanged(DeviceConnectState.CONNECTED_SUCCESS);
                List<String> messages = PushPacketBuilder.buildTimePackets(packet.getHeader());
                sendWechatMessages(messages, GattStatus.RESPONSE_WECHAT_INIT);

                // The init step runs only if the flow already sits on it. Otherwise nothing here
                // starts the queued time packets.
                if (this.operationState == OperationState.WRITE_INIT_RESPONSE_FOR_WECHAT) {
                    this.handleProtocolStep(this.operationState);
                    break;

                }
                break;

            } else if (10002 == packet.getCommandId()) {
                // measured data
                do {
                    // A data packet that arrives while the init step is current advances the flow
                    // by one step before the check below.
                    if (this.operationState == OperationState.WRITE_INIT_RESPONSE_FOR_WECHAT) {
                        this.operationState = nextStep();
                    }
                    if (this.operationState != OperationState.WAITING_TO_RECEIVE_DATA) {
                        String errMessage = "no login packet were received,reject connection  >> " + this.getCommandName();
                        printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Warning_Message, null, false));
                        this.resetSession(DisconnectStatus.CANCEL);
                        break;
                    }

                    PacketProfile packetProfile = PushPacketBuilder.profileFromCode(packet.getCommand());
                    // 80 and C7 data are answered with user info and forwarded as measurement
                    // data.
                    if ((PacketProfile.PEDOMETER_DATA_80 == packetProfile) || (PacketProfile.PEDOMETER_DATA_C7 == packetProfile)) {
                        this.sendUserInfo(packet);
                        this.executeNextCommand();
                        if (getEventListener() != null) {
                            this.getEventListener().onMeasureDataReceived(this.deviceInfo, packet.getPayload(), packetProfile);
                        }
                        break;
                    } else if (PacketProfile.PEDOMETER_DATA_8C == packetProfile) {
                        // Characters 2..4 of an 8C payload select which push is reported as
                        // successful: "92" picks the call reminder, and any other value picks the
                        // alarm clock. The value is also passed on into the confirm packets.
                        String statusHex = packet.getPayload().substring(2, 4);
                        List<String> messages = PushPacketBuilder.buildFlaggedPackets(packet.getHeader(), true, packet.getCommand(), statusHex);
                        PacketProfile pushProfile = PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER;
                        if ("92".equalsIgnoreCase(statusHex)) {
                            pushProfile = PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
                        }
                        getPushCenter().onPushSuccess(macAddress, pushProfile);
                        sendWechatMessages(messages, GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
                        this.executeNextCommand();

                        break;

                    }

                    // Any other data profile is acknowledged with a status echo and forwarded with
                    // its raw payload.
                    List<String> messages = PushPacketBuilder.buildStatusPackets(packet.getHeader(), true, packet.getCommand());
                    sendWechatMessages(messages, GattStatus.RESPONSE_WECHAT_DATA_CONFIRM);
                    if (getEventListener() != null) {
                        this.getEventListener().onMeasureDataReceived(this.deviceInfo, packet.getPayload(), packetProfile);
                    }
                    this.executeNextCommand();

                } while (false);

                break;
            }
        } while (false);
    }

    @Override
    public void disconnect() {
        super.disconnectGatt();
        super.stopReconnect();
        this.resetSession(DisconnectStatus.REQUEST);


    }

    @Override
    public DeviceUpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    @Override
    protected void reconnect() {
        try {
            do {

                if ((DeviceUpgradeStatus.UPGRADING == this.upgradeStatus) && (upgradeFile != null) && (upgradeListener != null)) {
                    this.reconnectSuspended = true;
                    String errMessage = "no permission to reconnect device,upgrade status error >> " + upgradeStatus;
                    printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Reconnect_Message, null, false));
                    break;
                }


                if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {

                    // A state value of 255 triggers retryReconnect, after which the unavailable
                    // case is still logged and this attempt ends.
                    if (LsBleManager.currentBluetoothState == 255) {
                        String errMessage = "bluetooth state reset=" + LsBleManager.currentBluetoothState + "; " + "init reconnect[" + macAddress + "]";
                        printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Reconnect_Message, null, true));
                        this.retryReconnect();

                    }


                    String errMessage = "failed to reconnect device,bluetooth unavailiable=" + LsBleManager.currentBluetoothState;
                    printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Reconnect_Message, null, false));
                    break;

                }

                if (!super.isReconnectAllowed(5, 3)) {

                    String errMessage = "resume scanning=" + reconnectCount + " ;" + "lastCacheTime:" + getLastCacheTime() + "; " + "from[" + this.macAddress
                            + "]";


                    printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Cancel_Reconnect, null, true));

                    this.resetSession(DisconnectStatus.REQUEST);
                    this.disconnectGatt();
                    this.getEventListener().onDataSyncRestarted(this.deviceInfo, this);
                    break;


                }

                // reconnectCount grows by one per attempt. connect refreshes the cached device
                // only for an even count, so a count of 1 skips the refresh and a count of 2
                // performs it.
                this.prepareReconnect();
                this.reconnectSuspended = false;
                reconnectCount += 1;
                String errMessage = "reconnect syncing device[" + macAddress + "]" + "; count=" + this.reconnectCount;
                Logger.log(this, errMessage, 1);
                LogDispatcher.getInstance().dispatch(this.macAddress, LogLevel.Reconnect_Message, true, errMessage, null);

                Queue operationQueue = StepQueueFactory.createQueue(this.deviceInfo);
                BluetoothDevice device = BluetoothConnectionManager.getInstance().getRemoteDevice(macAddress);
                if (device != null) {
                    // connect keeps the current operatingStatus, while connectByAddress is always
                    // given SYNCING.
                    this.connect(device, operationQueue, this.callServiceEnabled, this.operatingStatus);
                } else {
                    this.connectByAddress(this.macAddress, operationQueue, OperatingStatus.SYNCING);
                }
            } while (false);

        } catch (Exception e) {
            e.printStackTrace();
            LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Warning_Message, false, "failed to reconnect device,has exception...", null);
        }


    }

    @Override
    protected void onConnectTimeout() {
        try {
            do {


                if (DeviceConnectState.CONNECTED_SUCCESS == this.connectState) {
                    String errInfo = "no permission to cancel device connection,state=" + this.connectState;
                    printLogMessage(getGeneralLogInfo(macAddress, errInfo, LogLevel.Warning_Message, null, true));
                    break;
                }
                if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {

                    printLogMessage(getGeneralLogInfo(macAddress, "unhandle connection request,bluetooth status error..", LogLevel.Warning_Message, null, false));
                    break;
                }
                clearSession();
                closeGatt();

                this.operatingStatus = OperatingStatus.FREE;
                try {
                    this.reconnectCancelled = false;
                    Thread.sleep(5 * 1000L);

                    if (targetDevice == null) {
                        break;
                    }
                    if (this.reconnectCancelled) {
                        break;
                    }
                    // The count triples before the repost: 1 becomes 3, 2 becomes 6, and 0 stays
                    // 0. The result also feeds the even check that controls the cached-device
                    // refresh in connect.
                    this.reconnectCount += this.reconnectCount * 2;
                    handler.post(reconnectRunnable);
                } catch (InterruptedException e) {
                    LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Warning_Message, false, "failed to reconnect device,has excception when thread sleep...", null);
                    e.printStackTrace();
                    if (targetDevice == null) {
                        break;
                    }
                    if (this.reconnectCancelled) {
                        break;
                    }
                    handler.postDelayed(reconnectRunnable, 5 * 1000L);
                }

            } while (false);
        } catch (Exception e) {
            printLogMessage(getGeneralLogInfo(macAddress, "faield to handle connection time out,has exception...", LogLevel.Warning_Message, null, false));
            e.printStackTrace();
        }
    }

    // Switches a call-service session over to measurement data. It needs CONNECTED_SUCCESS,
    // gattServiceType CALL_SERVICE and the WAITING_TO_RECEIVE_DATA step. It then sets
    // measureDataStarted and switches A501 and FEC8, and onCharacteristicDisabled re-enters the
    // indicate step, which picks the USER_DEFINED queue.
    public void enableMeasureDataCharacteristic() {
        do {
            if (getConnectState() != DeviceConnectState.CONNECTED_SUCCESS) {
                printLogMessage(getPrintLogInfo("failed to enable measured data character,not connect...", 1));
                break;
            }

            if (GattServiceType.CALL_SERVICE != gattServiceType) {
                String errInfo = "no permission to enable measured data character,type =" + gattServiceType + "; " + "flow >>" + operationState;
                printLogMessage(getGeneralLogInfo(macAddress, errInfo, LogLevel.Warning_Message, null, false));
                break;
            }
            if (operationState != OperationState.WAITING_TO_RECEIVE_DATA) {
                String errInfo = "no permission to enable measured data character,type =" + gattServiceType + "; " + "flow >>" + operationState;
                printLogMessage(getGeneralLogInfo(macAddress, errInfo, LogLevel.Warning_Message, null, false));
                break;
            }
            // The state is set directly with updateConnectState, so onConnectStateChanged does not
            // forward CONNECTED_GATT to listeners.
            this.updateConnectState(DeviceConnectState.CONNECTED_GATT);

            printLogMessage(getGeneralLogInfo(macAddress, "enable data character,start sync data now....", LogLevel.Warning_Message, null, true));
            this.measureDataStarted = true;
            List<String> characteristicList = new ArrayList<>();
            characteristicList.add("A501");
            characteristicList.add("FEC8");


            this.switchCharacteristics(characteristicList, gattProfile.getDiscoveredCharacteristics());
        } while (false);
    }

    // Sets the count to 2 rather than 0. A connect made before any further reconnect increment
    // sees an even count and refreshes the cached device if one exists.
    public void resetReconnectCount() {

        String errInfo = "reset device's reconnect count:" + this.reconnectCount + "; time=" + getReconnectTime();
        this.printLogMessage(getGeneralLogInfo(macAddress, errInfo, LogLevel.Warning_Message, null, true));
        this.reconnectCount = 2;
    }

    @Override
    public void connect(BluetoothDevice device, Queue operationQueue, boolean callServiceEnabled, OperatingStatus operatingStatus) {
        do {
            if (OperatingStatus.FREE != this.operatingStatus) {

                String errInfo = "failed to send connect device request,status error=" + this.operatingStatus;
                printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), errInfo, LogLevel.Warning_Message, null, false));

                break;
            }
            if (device == null || device.getAddress() == null) {
                String errInfo = "failed to send connect device request with BluetoothDevice=" + device;
                printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), errInfo, LogLevel.Warning_Message, null, false));

                break;
            }
            if (operationQueue == null) {

                String errInfo = "failed to send connect device request with BluetoothDevice=" + device;
                printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), errInfo, LogLevel.Warning_Message, null, false));

                break;
            }
            this.measureDataStarted = false;
            this.gattServiceType = GattServiceType.ALL;
            // A new A5ProtocolWorker is built for each connection, so no encoder built for an
            // earlier session is reused.
            packetBuilder = new A5ProtocolWorker(device.getAddress(), packetCallback);

            this.callServiceEnabled = callServiceEnabled;
            this.sessionKey = null;
            this.characteristicsEnabled = false;

            // ProtocolType.valueOf throws IllegalArgumentException if the stored name matches no
            // constant, and NullPointerException if the name is null.
            this.deviceProtocolType = ProtocolType.valueOf(this.deviceInfo.getProtocolType());
            this.initDone = false;
            this.notifyEnabled = false;
            this.upgradeStatus = DeviceUpgradeStatus.UNKNOWN;
            this.upgradeFile = null;
            this.upgradeListener = null;
            this.reconnectSuspended = false;

            do {
                if ((ProtocolType.WECHAT_CALL_PEDOMETER == this.deviceProtocolType) || (ProtocolType.WECHAT_PEDOMETER ==
                        this.deviceProtocolType)) {
                    if (this.callServiceEnabled) {
                        this.gattServiceType = GattServiceType.CALL_SERVICE;
                    }
                }
            } while (false);

            this.onConnectStateChanged(DeviceConnectState.CONNECTING);

            DeviceUserInfoManager.getInstance().registerDevice(device.getAddress());
            BluetoothDevice cachedDevice = BluetoothConnectionManager.getInstance().getCachedDevice(device.getAddress());
            // For example, reconnectCount 0 or 2 refreshes the cached device before connecting,
            // while 1 or 3 does not.
            if (cachedDevice != null && reconnectCount % 2 == 0) {
                BluetoothConnectionManager.getInstance().refreshDevice(cachedDevice);

            }


            super.connectDevice(device.getAddress(), operationQueue, this.syncCallback, operatingStatus);
            return;
        } while (false);

    }

    @Override
    protected void handleMessage(Message msg) {
        do {
            if (msg == null || msg.obj == null) {
                break;
            }
            if (3 == msg.arg1) {
                byte[] data = (byte[]) msg.obj;
                // The parsed voltage is cached even when no read is pending, so readDeviceVoltage
                // can answer later calls from it.
                this.voltage = FeatureParser.parseVoltage(data);
                this.voltage.setSourceData(data);
                int flag = this.voltage.getFlag();
                float value = this.voltage.getValue();

                if (this.voltageListener == null) {
                    break;
                }

                int percentage = -1;
                // The 2 bit of the flag selects the device-reported percentage. Flag 3 has it set,
                // while flag 1 does not and gets a percentage computed from the value and the
                // device info.
                if ((flag & 2) == 2) {
                    percentage = this.voltage.getBatteryPercentage();
                } else {
                    percentage = FeatureParser.getBatteryPercent(this.deviceInfo, value);
                }
                this.voltageListener.onDeviceVoltageValue(data, flag, value, percentage);
                this.voltageListener = null;
                String msgCallback = "call back voltage value >> [" + value + "," + percentage + "%]" + ", flag=" + VoltageState.toString(flag);
                LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Data_Parse, true, msgCallback, null);
                break;
            }
            if (1 == msg.arg1) {
                this.dispatchDataCallback((DataPacket) msg.obj);
                return;
            }
        } while (false);
    }

    // Answers a voltage request. A valid cached voltage is returned at once. During an upgrade, or
    // when the link is neither connected nor waiting for data, the listener gets the -1 failure
    // values. Otherwise the listener is stored and FCC8 is read, and the answer comes through
    // handleMessage or onReadCharacterTimeout.
    public void readDeviceVoltage(OnDeviceReadListener readListener) {
        do {
            if ((this.voltage != null) && (this.voltage.isValid())) {
                readListener.onDeviceVoltageValue(voltage.getSourceData(), this.voltage.getFlag(), this.voltage.getValue(),
                        this.voltage.getBatteryPercentage());
                break;
            }

            if ((DeviceUpgradeStatus.UPGRADING == this.upgradeStatus) && (upgradeFile != null) && (upgradeListener != null)) {
                String errMessage = "no permission to read device's voltage,status error >> " + this.upgradeStatus;
                printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Read_Character, null, false));
                readListener.onDeviceVoltageValue(null, -1, -1.0f, -1);
                break;
            }

            // The read goes ahead if either condition holds: CONNECTED_SUCCESS, or the
            // WAITING_TO_RECEIVE_DATA step.
            do {
                if (getConnectState() == DeviceConnectState.CONNECTED_SUCCESS) {
                    break;
                }
                if (this.operationState == OperationState.WAITING_TO_RECEIVE_DATA) {
                    break;
                }

                String errMessage = "failed to read device voltage,status error >> " + getConnectState() + " ;flow >> " + this.operationState;
                printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Read_Character, null, false));
                readListener.onDeviceVoltageValue(null, -1, -1.0f, -1);
                return;
            } while (false);


            // The listener is stored before the read is requested, so a reply handled by
            // handleMessage finds it.
            this.voltageListener = readListener;
            List<String> characteristicList = new ArrayList<>();
            characteristicList.add("FCC8");
            boolean result = super.readCharacteristics(characteristicList);
            if (!result) {
                String errMessage = "failed to read device voltage,unsupported...." + this.gattProfile.getServiceDescription();
                printLogMessage(getGeneralLogInfo(macAddress, errMessage, LogLevel.Read_Character, null, false));
                readListener.onDeviceVoltageValue(null, -1, -1.0f, -1);
            }

        } while (false);
    }

    @Override
    public void handlePushMessage(BasePushMessage pushBean) {
        do {
            if (pushBean == null || pushBean.getPushType() == null) {
                break;
            }
            printLogMessage(getPrintLogInfo("on push command notify with obj >>" + pushBean.toString(), 3));
            if (DeviceConnectState.CONNECTED_SUCCESS == this.connectState) {

                if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == pushBean.getPushType()) {
                    if (!("AA01".equalsIgnoreCase(sessionKey))) {
                        this.getPushCenter().onPushFailure(this.macAddress, pushBean.getPushType(), 7);
                        return;
                    }
                }

                this.dispatchPushCommand(pushBean);
            } else {
                this.getPushCenter().onPushFailure(this.macAddress, pushBean.getPushType(), DeviceUserInfoManager.NOT_CONNECTED);
            }
        } while (false);
    }

    // Starts an upgrade from a connected session once ProtocolResolver accepts the request. Online
    // upgrades keep the link and enable A701. Offline upgrades record the file and listener and
    // then disconnect. When not connected, the listener receives UPGRADE_FAILURE with code 7.
    public void startUpgrade(File file, OnDeviceUpgradeListener listener) {

        do {

            if (DeviceConnectState.CONNECTED_SUCCESS != this.connectState) {
                printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,not connected...", LogLevel.Upgrade_Message, null, false));
                listener.onDeviceUpdradeStateChange(this.macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, 7);
                break;
            }
            // A false result ends here without a callback from this method.
            boolean result = ProtocolResolver.getInstance().checkUpgradeRequest(this.macAddress, file, listener);
            if (!result) {
                break;
            }


            // An online upgrade keeps the connection and enables the upgrade characteristic.
            // onCharacteristicEnabled then starts it.
            if (ProtocolResolver.getInstance().isOnlineUpgrade(file)) {
                this.printLogMessage(getGeneralLogInfo(macAddress, "enable upgrade service from sync worker...", LogLevel.Upgrade_Message, null, true));
                this.upgradeFile = file;
                this.upgradeListener = listener;
                this.upgradeStatus = DeviceUpgradeStatus.UPGRADING;
                List<String> characters = new ArrayList<>();
                characters.add("A701");
                super.enableCharacteristics(characters, gattProfile.getDiscoveredCharacteristics());
                break;
            }


            this.printLogMessage(getGeneralLogInfo(macAddress, "send cancel connection request for upgrade ...", LogLevel.Upgrade_Message, null, true));


            this.upgradeFile = file;
            this.upgradeListener = listener;
            // The fields are set before disconnect, so reconnect, readDeviceVoltage and
            // retryReconnect see UPGRADING with a file and a listener.
            this.upgradeStatus = DeviceUpgradeStatus.UPGRADING;

            this.disconnect();

        } while (false);

    }

    @Override
    public void connectByAddress(String macAddress, Queue operationQueue, OperatingStatus operatingStatus) {
        do {
            if (OperatingStatus.FREE != this.operatingStatus) {
                String errInfo = "failed to send connect device request,status error=" + this.operatingStatus;
                printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), errInfo, LogLevel.Warning_Message, null, false));

                break;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                String errInfo = "failed to send connect device request with address=" + macAddress;
                printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), errInfo, LogLevel.Warning_Message, null, false));

                break;
            }
            if (operationQueue == null) {
                String errInfo = "failed to send connect device request with address=" + macAddress;
                printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), errInfo, LogLevel.Warning_Message, null, false));

                break;
            }
            packetBuilder = new A5ProtocolWorker(macAddress, packetCallback);
            this.measureDataStarted = false;
            this.sessionKey = null;
            this.characteristicsEnabled = false;

            this.initDone = false;
            this.notifyEnabled = false;
            this.deviceProtocolType = ProtocolType.valueOf(this.deviceInfo.getProtocolType());
            this.upgradeStatus = DeviceUpgradeStatus.UNKNOWN;
            this.upgradeFile = null;
            this.upgradeListener = null;
            this.reconnectSuspended = false;
            this.onConnectStateChanged(DeviceConnectState.CONNECTING);

            DeviceUserInfoManager.getInstance().registerDevice(macAddress);
            BluetoothDevice device = BluetoothConnectionManager.getInstance().getCachedDevice(macAddress);

            if (device != null && reconnectCount % 2 == 0) {
                BluetoothConnectionManager.getInstance().refreshDevice(device);

            }

            super.connectDevice(macAddress, operationQueue, syncCallback, operatingStatus);
            return;
        } while (false);
    }

    // Starts or stops real-time heart-rate data. It requires CONNECTED_SUCCESS and the
    // WAITING_TO_RECEIVE_DATA step, and fails with 7 otherwise. Asking for the state already in
    // effect succeeds at once. Otherwise 2A37 is enabled or switched, and the listener waits for
    // onCharacteristicEnabled, onCharacteristicDisabled, a timeout or a disconnect.
    public void setRealtimeHeartRateSync(boolean enable, OnSettingListener listener) {
        do {
            if ((getConnectState() != DeviceConnectState.CONNECTED_SUCCESS)
                    || (operationState != OperationState.WAITING_TO_RECEIVE_DATA)) {
                String msg = "failed to sync real time heart rate data,state=" + getConnectState() + "; step=" + operationState;
                printLogMessage(getGeneralLogInfo(this.macAddress, msg, LogLevel.Operating_Msg, null, false));
                listener.onFailure(7);
                break;
            }
            if ((heartRateSyncState == RealtimeHeartRateDataSyncState.START) && (enable)) {
                listener.onSuccess(this.macAddress);
                break;
            }
            if ((heartRateSyncState == RealtimeHeartRateDataSyncState.STOP) && (!enable)) {
                listener.onSuccess(this.macAddress);
                break;
            }

            // While a request is pending, the new listener replaces the old one and receives that
            // earlier request's result; no new GATT operation is queued.
            if (heartRateListener != null) {
                this.heartRateListener = listener;
                String msg = "no permission to sync realtime heart rate again,status=" + enable;
                printLogMessage(getGeneralLogInfo(this.macAddress, msg, LogLevel.Operating_Msg, null, true));
                break;
            }

            List<String> gattList = new ArrayList<>();
            gattList.add("2A37");
            boolean result = false;
            if (enable) {
                result = enableCharacteristics(gattList, gattProfile.getDiscoveredCharacteristics());
            } else {
                result = switchCharacteristics(gattList, gattProfile.getDiscoveredCharacteristics());
            }
            if (!result) {
                printLogMessage(getGeneralLogInfo(this.macAddress, "failed to sync real time heart rate data,unsupported", LogLevel.Operating_Msg, null, false));
                listener.onFailure(8);
                return;
            }
            // The state is recorded as soon as the operation is queued. A later timeout reports
            // failure to the listener but leaves this state as set.
            this.heartRateSyncState = enable ? RealtimeHeartRateDataSyncState.START : RealtimeHeartRateDataSyncState.STOP;
            this.heartRateListener = listener;
            String msg = "try to sync realtime heart rate,status=" + (enable ? "Enable" : "Disable");
            printLogMessage(getGeneralLogInfo(this.macAddress, msg, LogLevel.Operating_Msg, null, true));

            this.executeNextCommand();


        } while (false);
    }

    @Override
    protected void onReadCharacterTimeout(GattMessage gattMessage) {

        printLogMessage(getGeneralLogInfo(macAddress, "failed to read character,times out....", LogLevel.Read_Character, null, false));
        if (!BluetoothConnectionManager.getInstance().isBluetoothAvailable()) {
            printLogMessage(getGeneralLogInfo(macAddress, "unhandle read character request,bluetooth status error..", LogLevel.Warning_Message, null, false));
            if (this.voltageListener != null) {
                this.voltageListener.onDeviceVoltageValue(null, -1, -1.0f, -1);
                this.voltageListener = null;
            }
            return;
        }

        this.executeNextCommand();
        if (this.voltageListener == null) {
            return;
        }
        this.voltageListener.onDeviceVoltageValue(null, -1, -1.0f, -1);
        this.voltageListener = null;
    }

    @Override
    protected void onEnableCharacteristicTimeout(GattMessage gattMessage) {
        do {
            if (gattMessage == null) {
                break;
            }
            if (gattMessage.getStatus() != CharacteristicStatus.ENABLE_CHARACTERISTIC) {
                break;
            }
            if (gattMessage.getCharacteristicUuid() == null) {
                break;
            }
            if (!BleUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID.equals(gattMessage.getCharacteristicUuid())) {
                break;
            }
            this.printLogMessage(this.getGeneralLogInfo(this.macAddress, "failed to sync heart rate,timeout", LogLevel.Callback_Message, null, true));
            this.notifyHeartRateSyncState(false, 28);
            this.executeNextCommand();

        } while (false);
    }

    @Override
    protected void onWriteTimeout(GattMessage gattMessage) {
        do {
            if (gattMessage == null) {
                break;
            }
            if (gattMessage.getStatus() != CharacteristicStatus.ENABLE_CHARACTERISTIC) {
                break;
            }
            if (gattMessage.getCharacteristicUuid() == null) {
                break;
            }

            if (!BleUuids.STANDARD_HEART_RATE_MEASUREMENT_UUID.equals(gattMessage.getCharacteristicUuid())) {
                break;
            }


            this.printLogMessage(this.getGeneralLogInfo(this.macAddress, "failed to sync heart rate,timeout", LogLevel.Callback_Message, null, true));
            this.notifyHeartRateSyncState(false, 28);
            this.executeNextCommand();
        } while (false);
    }


}
