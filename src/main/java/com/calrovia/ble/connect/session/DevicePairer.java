/*
 * Runs a BLE bind or unbind session as a chain of flow steps. runFlow performs the current
 * OperationState, the step returned by nextStep follows it, and handleFlowResult decides after a
 * write whether the results collected so far let the chain advance. Some steps pause the chain by
 * calling the DeviceEventListener, and the app resumes it through inputDeviceId, confirmPairing or
 * inputUnbindState, each accepted only while operationState sits on the matching write step.
 * Commands are framed by a PacketAssembler created per connection; data packets are serialized
 * through packetQueue while ACKs go straight out. Whether the session binds or unbinds is fixed in
 * connectByAddress by the presence of a WRITE_BIND_NOTICE step, and notifyPairResult reports the
 * outcome to the listener and then sets operatingStatus back to FREE.
 */
package com.calrovia.ble.connect.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.bean.DeviceFeature;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.BindUserState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.PairedConfirmState;
import com.calrovia.ble.bean.constant.PairedResultsCode;
import com.calrovia.ble.bean.constant.UnbindResultsStatus;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.device.DataPackage;
import com.calrovia.ble.device.flow.FlowStep;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.frame.PacketAssembler;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.sleep.HexUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({"DefaultLocale", "InlinedApi"})
public class DevicePairer extends BaseDeviceConnection {

    // True when the flow queue holds a WRITE_BIND_NOTICE step (set in resetPairingState); it
    // selects the branch of WRITE_AUTH_RESPONSE and which callback and code table notifyPairResult
    // uses.
    private boolean isPairing = false;
    // RECEIVE_AUTH sends an ACK only when authReceived and packetArrived are both true, and
    // handleFlowResult leaves RECEIVE_AUTH only when authReceived is true;
    // SET_INDICATE_FOR_CHARACTERISTICS clears both.
    boolean authReceived;
    boolean packetArrived;
    int lastSequence;
    String authKey = "";
    // Starts at DEFAULT and takes the first reported result; once it holds any other value
    // notifyPairResult stops calling the listener, and nothing in this class sets it back.
    private PairingResult resultState = PairingResult.DEFAULT;
    // Answers stored by confirmPairing; REQUEST_BIND_STATE asks the app only while both are null,
    // and WRITE_BIND_NOTICE encodes them.
    private PairedConfirmState confirmState;
    private Integer confirmCode;
    DataPacket loginPacket;
    // Read by handleFlowResult, where null means no result yet, 1 means success and 2 failure;
    // this class only clears them, in SET_INDICATE_FOR_CHARACTERISTICS.
    Integer registerResult;
    Integer bindResult;
    Integer unbindResult;
    DeviceFeature deviceFeature;
    // Handed to every new PacketAssembler in connectByAddress; gattCallback below is passed to
    // connectDevice on every connect.
    private DataListener packetListener = new A6PairingPacketListener(this);
    private ConnectCallback gattCallback = new GattCallbackHandler(this);
    PacketAssembler packetBuilder;
    // Its head is the data packet currently written; see writeCharacteristic.
    Queue packetQueue = new LinkedList();
    // Set once READ_FEATURE_INFO has run; afterwards READ_DEVICE_INFO is skipped, for example when
    // reconnect reruns the same steps.
    private boolean featureCached = false;
    // Set by inputDeviceId; REQUEST_DEVICE_ID asks the app only while both are null, and
    // WRITE_REGISTER encodes them.
    private String deviceId = null;
    private DeviceRegisterState registerState = null;
    private boolean registerAck = false;
    // Incremented by reconnect, compared with 2 in retryReconnect and reset to 0 in
    // cleanupDisconnect.
    int reconnectCount;
    // Copy of the step queue from the last connectByAddress call; reconnect passes it back in.
    private Queue pendingQueue;
    // timeoutTask is removed by cancelPendingTasks and resendTask by cancelResend, and
    // cleanupDisconnect runs both.
    Runnable timeoutTask = new TimeoutTask(this);
    Runnable resendTask = new ResendTask(this);

    public DevicePairer(String macAddr, LsDeviceInfo deviceInfo, Context context) {
        super(macAddr);
        super.init(macAddr, deviceInfo, context);
        reconnectCount = 0;
        protocolQueue = null;
        connectCallback = null;

    }

    @Override
    public String getDeviceAddress() {
        return macAddress;
    }

    @Override
    public void setEventListener(DeviceEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    protected void reconnect() {
        // With Bluetooth off the session ends with FAILED_BLUETOOTH_CLOSE (code 5 in both tables
        // if still PAIRING) instead of retrying.
        if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
            printLogMessage(getGeneralLogInfo(this.macAddress, "failed to reconnect device,bluetooth status error..", LogLevel.Reconnect_Message, null, false));
            disconnectWithResult(DisconnectStatus.CANCEL, PairingResult.FAILED_BLUETOOTH_CLOSE);
            return;
        }
        // connectByAddress rejects any status other than FREE, so the status is reset first; the
        // count rises before the attempt, so the first reconnect logs count=1.
        this.operatingStatus = OperatingStatus.FREE;
        this.reconnectCount = (1 + this.reconnectCount);
        String printMsg = "reconnect device with count=" + this.reconnectCount;
        printLogMessage(getGeneralLogInfo(this.macAddress, printMsg, LogLevel.Reconnect_Message, null, true));
        // Reuses the saved copy of the original steps and asks for PAIRING status, so
        // disconnectWithResult can still report a result if this attempt fails.
        connectByAddress(macAddress, this.pendingQueue, OperatingStatus.PAIRING);

    }

    @Override
    public void connect(BluetoothDevice device, Queue flowQueue, boolean isFirstConnection, OperatingStatus operatingStatus) {
    }

    private void resetPairingState() {
        packetArrived = false;
        this.packetArrived = false;
        // Any WRITE_BIND_NOTICE in the queue makes this a bind session; a queue without that step
        // gives an unbind session.
        this.isPairing = hasPendingBindNotice();
    }

    private void cancelPendingTasks() {
        if (this.handler == null) {
            return;
        }
        // Removes the timeout and any scheduled reconnect so neither fires after cleanup.
        this.handler.removeCallbacks(this.timeoutTask);
        this.handler.removeCallbacks(this.reconnectRunnable);
    }

    final void cancelResend() {
        if (this.handler == null) {
            return;
        }

        String printMessage = getGeneralLogInfo(this.macAddress, "cancel resend", LogLevel.Warning_Message, null, true);
        printLogMessage(printMessage);

        // Only the resend runnable is removed here; timeout and reconnect tasks are left to
        // cancelPendingTasks.
        this.handler.removeCallbacks(this.resendTask);

    }

    final void retryReconnect() {

        // A retry is scheduled, one second later, only while reconnectCount is 0 or 1; reconnect
        // increments the count and cleanupDisconnect resets it to 0.
        if (this.reconnectCount < 2) {
            String printMsg = "reconnect device with count=" + this.reconnectCount;
            printLogMessage(getPrintLogInfo(printMsg, 1));
            this.handler.postDelayed(this.reconnectRunnable, 1000L);
        } else {
            // Giving up: a PAIRING session reports FAIL (code 4 when binding, -1 when unbinding),
            // the connection is cancelled, status goes FREE and the listener hears DISCONNECTED.
            String printMsg = "failed to reconnect device with count=" + this.reconnectCount;
            printLogMessage(getPrintLogInfo(printMsg, 1));
            disconnectWithResult(DisconnectStatus.CANCEL, PairingResult.FAIL);
            this.operatingStatus = OperatingStatus.FREE;
            if (getEventListener() != null) {
                getEventListener().onConnectStateChanged(getDeviceAddress(), DeviceConnectState.DISCONNECTED, this);
            }
        }
    }


    final void handleFlowResult() {
        // While getPendingMessage(false) still returns a request, the queue is advanced and no
        // result is evaluated; results are acted on only once it returns null.
        if (getPendingMessage(false) != null) {
            executeNextCommand();
            return;
        }

        switch (this.operationState) {
            case RECEIVE_REGISTER_RESULT:
                // registerResult 1 continues the flow and 2 ends it with REGISTER_FAIL (code 9
                // when binding); any other value leaves the flow where it is.
                if (this.registerResult != null) {
                    switch (this.registerResult) {
                        case 1:
                            this.runFlow(nextStep());
                            break;
                        case 2:
                            disconnectWithResult(DisconnectStatus.CANCEL, PairingResult.REGISTER_FAIL);
                            break;

                    }
                } else {
                    // A null result only logs a warning; nothing advances the step from this call.
                    String printMessage = getGeneralLogInfo(this.macAddress, "write complete slower than ACK", LogLevel.Warning_Message, null, true);
                    printLogMessage(printMessage);
                }
                break;
            case RECEIVE_BIND_RESULT:
                // Bind result 1 reports SUCCESS and 2 reports FAIL; any non-null value then moves
                // on, so an unknown code continues without a report.
                if (this.bindResult != null) {
                    switch (this.bindResult) {
                        case 1:// success
                            notifyPairResult(deviceInfo, PairingResult.SUCCESS);
                            break;
                        case 2://fail
                            notifyPairResult(deviceInfo, PairingResult.FAIL);
                            break;

                    }
                    this.runFlow(nextStep());

                } else {
                    String printMessage = getGeneralLogInfo(this.macAddress, "write complete slower than ACK", LogLevel.Warning_Message, null, true);
                    printLogMessage(printMessage);
                }
                break;
            case RECEIVE_UNBIND_RESULT:
                // Same handling as the bind result, with unbindResult as the source.
                if (this.unbindResult != null) {
                    switch (this.unbindResult) {
                        case 1:// success
                            notifyPairResult(deviceInfo, PairingResult.SUCCESS);
                            break;
                        case 2://fail
                            notifyPairResult(deviceInfo, PairingResult.FAIL);
                            break;

                    }
                    this.runFlow(nextStep());
                } else {
                    String printMessage = getGeneralLogInfo(this.macAddress, "write complete slower than ACK", LogLevel.Warning_Message, null, true);
                    printLogMessage(printMessage);
                }
                break;
            case RECEIVE_AUTH:
                if (!this.authReceived) {
                    String printMessage = getGeneralLogInfo(this.macAddress, "write complete slower than ACK", LogLevel.Warning_Message, null, true);
                    printLogMessage(printMessage);
                    return;
                }

                // operationState is advanced before the check, so if the next step is not
                // WRITE_AUTH_RESPONSE the flow stays on that other step with only an error logged.
                this.operationState = this.nextStep();
                if (this.operationState == OperationState.WRITE_AUTH_RESPONSE) {
                    this.runFlow(this.operationState);
                } else {
                    String printLog = "receive auth flow err,currentWorkingflow:" + this.operationState;
                    printLogMessage(getPrintLogInfo(printLog, 2));
                }

                break;

        }


    }

    private boolean hasPendingBindNotice() {
        // Elements are cast to FlowStep; the scan stops at the first WRITE_BIND_NOTICE, and an
        // empty queue yields false.
        for (Iterator iterator = this.protocolQueue.iterator(); iterator.hasNext(); ) {
            if (((FlowStep) iterator.next()).getOperationState() == OperationState.WRITE_BIND_NOTICE) {
                return true;
            }
        }

        return false;
    }


    // XORs the hex value with the MAC address (colons removed) and pads the result to 12 hex digits
    String xorHexValues(String left, String right) {
        // Both strings are parsed as base-16 longs, so non-hex text throws NumberFormatException;
        // a colon-separated MAC gives 12 hex digits (48 bits), which fits. Example: left "0F" and
        // right "00:00:00:00:00:FF" give 0xFF ^ 0x0F = 0xF0, which toHexString renders as "f0"
        // before padding.
        long rightValue = Long.parseLong(right.replace(":", ""), 16);
        long leftValue = Long.parseLong(left, 16);
        long xorValue = rightValue ^ leftValue;
        String xorHex = Long.toHexString(xorValue);
        xorHex = HexUtils.padLeft(xorHex, 12);
        return xorHex;
    }

    @Override
    protected void handleMessage(Message message) {

    }

    public void inputUnbindState(boolean needConfirm) {
        // Accepted only after REQUEST_UNBIND_STATE has moved operationState to
        // WRITE_UNBIND_NOTICE; any other state only logs a warning.
        if (OperationState.WRITE_UNBIND_NOTICE == this.operationState) {
            this.runFlow(this.operationState);
        } else {
            String logInfo = "input unbind state err, flow err..." + this.operationState;
            printLogMessage(getGeneralLogInfo(this.macAddress, logInfo, LogLevel.Warning_Message, null, false));
        }
    }

    public void confirmPairing(int confirmCode, PairedConfirmState confirmState) {
        if (OperationState.WRITE_BIND_NOTICE == this.operationState) {
            String logInfo = "device pair,app input confirm, state=" + confirmState;
            printLogMessage(getGeneralLogInfo(this.macAddress, logInfo, LogLevel.Warning_Message, "", true));
            // Stored before runFlow because WRITE_BIND_NOTICE encodes them; confirmCode is
            // autoboxed here, so it is non-null from now on.
            this.confirmState = confirmState;
            this.confirmCode = confirmCode;
            this.runFlow(this.operationState);
        } else {
            String logInfo = "input pairing state err, flow err..." + this.operationState;
            printLogMessage(getGeneralLogInfo(this.macAddress, logInfo, LogLevel.Warning_Message, null, false));
        }
    }

    public void inputDeviceId(String deviceId, DeviceRegisterState state) {
        if (OperationState.WRITE_REGISTER == this.operationState) {
            String logInfo = "device pair,app input deviceId success";
            printLogMessage(getGeneralLogInfo(this.macAddress, logInfo, LogLevel.Warning_Message, "", true));
            // Stored before runFlow, which builds the register command from them; once either is
            // non-null, a rerun of REQUEST_DEVICE_ID no longer asks the app.
            this.deviceId = deviceId;
            this.registerState = state;
            this.runFlow(this.operationState);
        } else {
            String logInfo = "input deviceId err, flow err..." + this.operationState;
            printLogMessage(getGeneralLogInfo(this.macAddress, logInfo, LogLevel.Warning_Message, null, false));
        }
    }

    // Performs one flow step. Steps that need nothing external recurse into runFlow(nextStep()) at
    // once, GATT steps start a read, write or indication and return, and request steps may stop
    // after notifying the listener.
    void runFlow(OperationState step) {
        String printMessage;
        switch (step) {
            case SET_INDICATE_FOR_CHARACTERISTICS:
                // Results and flags are cleared before indications are enabled, so values left
                // from an earlier run of the steps cannot satisfy RECEIVE_AUTH or
                // handleFlowResult.
                this.authReceived = false;
                this.packetArrived = false;
                this.registerAck = false;
                this.registerResult = null;
                this.bindResult = null;
                this.unbindResult = null;
                super.enableCharacteristics(null, CommandFactory.getIndicateUuids());
                break;
            case READ_DEVICE_INFO:
                // Skipped when the read is not required or READ_FEATURE_INFO already ran; both
                // branches continue at once, and the cached one also logs the stored info.
                if ((!isReadInfoRequired()) || (this.featureCached)) {

                    if (this.featureCached) {
                        printMessage = "R<<cache deviceInfo=" + this.deviceInfo;
                        printLogMessage(getGeneralLogInfo(this.deviceInfo.getMacAddress(), printMessage, LogLevel.Warning_Message, null, false));
                        this.runFlow(nextStep());

                    } else {
                        this.runFlow(nextStep());
                    }
                } else {
                    super.readCharacteristics(BleUuids.READ_DEVICE_INFO_CHARACTERISTIC);
                }
                break;
            case READ_FEATURE_INFO:
                // Marked before the read starts, so a later rerun skips READ_DEVICE_INFO even if
                // this read fails.
                this.featureCached = true;
                if ((!isReadInfoRequired()) || (this.deviceFeature != null)) {
                    if (this.deviceFeature != null) {
                        printMessage = "R<<cache feature=" + this.deviceFeature;
                        printLogMessage(getGeneralLogInfo(this.macAddress, printMessage, LogLevel.Warning_Message, null, false));
                        this.runFlow(nextStep());
                    } else {
                        this.runFlow(nextStep());
                    }
                } else {
                    // The feature characteristic is requested by the string "A641" in a
                    // one-element list.
                    List featureList = new ArrayList();
                    String feature = "A641";
                    featureList.add(feature);
                    super.readCharacteristics(featureList);
                }
                break;
            case REQUEST_DEVICE_ID:
                // Ask the app only when neither value was supplied, for example on the first pass.
                // operationState moves to the next step before the callback so that inputDeviceId,
                // which requires WRITE_REGISTER, accepts an answer given inside the callback.
                if ((this.deviceId == null) && (this.registerState == null)) {
                    this.operationState = nextStep();
                    printMessage = "call back request deviceId,next flow " + this.operationState;
                    printLogMessage(getGeneralLogInfo(this.macAddress, printMessage, LogLevel.Warning_Message, null, false));
                    getEventListener().onPairingModeRequest(this.deviceInfo.getMacAddress(), OperationCommand.CMD_DEVICE_ID);
                } else {
                    this.runFlow(nextStep());
                }
                break;
            case REQUEST_BIND_STATE:
                // Same pattern as the device-id request. confirmPairing accepts input only while
                // operationState is WRITE_BIND_NOTICE. If only one of the two values is set, this
                // step is skipped, and WRITE_BIND_NOTICE needs confirmCode to be non-null because
                // it is unboxed there.
                if ((this.confirmState == null) && (this.confirmCode == null)) {
                    this.operationState = nextStep();
                    printMessage = "call back request bind state,next flow " + this.operationState;
                    printLogMessage(getGeneralLogInfo(this.macAddress, printMessage, LogLevel.Warning_Message, null, false));
                    getEventListener().onRequestBindState(this.deviceInfo.getMacAddress());
                } else {
                    this.runFlow(nextStep());
                }
                break;
            case REQUEST_UNBIND_STATE:
                // The unbind state is always requested. inputUnbindState resumes the flow only
                // when operationState is WRITE_UNBIND_NOTICE.
                this.operationState = nextStep();
                printMessage = "call back request unbind state,next flow " + this.operationState;
                printLogMessage(getGeneralLogInfo(this.macAddress, printMessage, LogLevel.Warning_Message, null, false));
                getEventListener().onRequestUnbindState(this.deviceInfo.getMacAddress());
                break;
            case WRITE_REGISTER:
                // packetBuilder is created in connectByAddress, so this step needs a prior
                // connect; the encoded command passes through packFrames before it goes to the A6
                // data characteristic.
                byte[] registerCommand = DeviceCommandEncoder.buildRegisterCommand(this.deviceId, this.registerState);
                registerCommand = this.packetBuilder.packFrames(registerCommand);

                writeCommand(registerCommand, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            case WRITE_BIND_NOTICE:
                byte[] bindCommand = DeviceCommandEncoder.buildBindNoticeCommand(this.confirmState, this.confirmCode.intValue());
                bindCommand = this.packetBuilder.packFrames(bindCommand);
                writeCommand(bindCommand, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            case WRITE_UNBIND_NOTICE:
                // Unbinding always encodes BindUserState.USER1.
                byte[] unbindCommand = DeviceCommandEncoder.buildUnbindNoticeCommand(BindUserState.USER1);
                unbindCommand = this.packetBuilder.packFrames(unbindCommand);
                writeCommand(unbindCommand, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
                break;
            case WRITE_AUTH_RESPONSE:
                // Binding requires deviceFeature.isBind() and sends the auth response with final
                // argument 1; unbinding requires isUnbind() and uses 2; otherwise the connection
                // closes with FAIL. deviceFeature is not assigned in this class and must be set
                // before this step.
                if (this.isPairing) {
                    if (this.deviceFeature.isBind()) {
                        byte[] authResponseCommand = DeviceCommandEncoder.buildAuthResponseCommand(true, this.authKey, 1);
                        authResponseCommand = this.packetBuilder.packFrames(authResponseCommand);

                        writeCommand(authResponseCommand, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
                    } else {

                        disconnectWithResult(DisconnectStatus.CLOSE, PairingResult.FAIL);
                    }
                } else if (this.deviceFeature.isUnbind()) {
                    byte[] unauthResponseCommand = DeviceCommandEncoder.buildAuthResponseCommand(true, this.authKey, 2);
                    unauthResponseCommand = this.packetBuilder.packFrames(unauthResponseCommand);

                    writeCommand(unauthResponseCommand, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
                } else {
                    disconnectWithResult(DisconnectStatus.CLOSE, PairingResult.FAIL);
                }

                break;
            case RECEIVE_AUTH:
                // The ACK goes out only once both flags are true; otherwise this step does nothing
                // and waits.
                if ((this.authReceived) && (this.packetArrived)) {
                    this.sendAck(true);
                }
                break;
            case WRITE_DISCONNECT:
                // The flow has reached its end, so the session closes as SUCCESS; a result already
                // reported is not replaced, because of the resultState guard.
                disconnectWithResult(DisconnectStatus.CLOSE, PairingResult.SUCCESS);
                break;
            case RECEIVE_REGISTER_RESULT:
                // Advances only when registerAck is true; otherwise handleFlowResult moves on once
                // registerResult is set.
                if (this.registerAck) {
                    this.runFlow(nextStep());
                }
                break;
            case RECEIVE_BIND_RESULT:
                // Nothing happens here; handleFlowResult continues once bindResult or unbindResult
                // is set.
                break;
            case RECEIVE_UNBIND_RESULT:
                break;
            default:
                // Any step without a case above ends the session with FAIL.
                disconnectWithResult(DisconnectStatus.CANCEL, PairingResult.FAIL);
        }
    }

    @Override
    protected void onDeviceReady() {
    }


    void sendQueuedPacket(DataPackage pkg) {
        if (pkg == null) {
            return;
        }

        // Calls the base writeCharacteristic directly, bypassing the packetQueue check in this
        // class, then moves to the next request; a null package does nothing.
        super.writeCharacteristic(pkg.getContent(), pkg.getService(), pkg.getCharacteristic(), pkg.getWriteMode(), pkg.getCmdCode(), pkg.getResponseType());

        executeNextCommand();
    }

    @Override
    public void connectByAddress(String macAddr, Queue queue, OperatingStatus status) {
        // Only a FREE connection may start, which is why reconnect resets the status before
        // calling this.
        if (OperatingStatus.FREE != this.operatingStatus) {
            String printMessage = "failed to send connect device request,status error=" + this.operatingStatus;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), printMessage, LogLevel.Warning_Message, null, false));
            return;
        }
        // An invalid address or a null queue is rejected with a log only, and no result is
        // reported.
        if ((!BluetoothAdapter.checkBluetoothAddress(macAddr)) || (queue == null)) {
            String printMessage = "failed to send connect device request with address=" + macAddr;
            printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), printMessage, LogLevel.Warning_Message, null, false));
            return;
        }
        // A fresh assembler for each connection, wired to the packet listener.
        this.packetBuilder = new PacketAssembler(macAddr, this.packetListener);
        super.connectDevice(macAddr, queue, this.gattCallback, status);

        this.pendingQueue = new LinkedList(queue);

        // hasPendingBindNotice iterates protocolQueue, which the constructor sets to null, so this
        // must not run before protocolQueue has been filled.
        resetPairingState();

    }

    @Override
    protected void writeCharacteristic(byte[] value, UUID service, UUID characteristic, int writeNoRsp, PacketProfile cmdState, GattStatus response) {
        // Synchronized so the empty check and the add cannot interleave between threads.
        synchronized (this) {
            DataPackage pkg = new DataPackage(value, service, characteristic, writeNoRsp, cmdState, response);
            // data packets are sent one at a time through the queue, ACK packets are written directly
            if (!characteristic.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID)) {
                // An empty queue means the packet is written at once and still appended, becoming
                // the head; otherwise it is only appended. Example: two commands in a row, the
                // first is written and the second waits behind it.
                if (this.packetQueue.size() == 0) {
                    super.writeCharacteristic(value, service, characteristic, writeNoRsp, cmdState, response);
                }
                this.packetQueue.add(pkg);
            } else {
                super.writeCharacteristic(value, service, characteristic, writeNoRsp, cmdState, response);
            }
        }
    }

    void notifyPairResult(LsDeviceInfo deviceInfo, PairingResult currentResultCode) {
        // Reports only the first result and only when a listener exists; later calls skip to the
        // status reset.
        if ((getEventListener() != null) && (this.resultState == PairingResult.DEFAULT)) {
            this.resultState = currentResultCode;

            int code;
            String printMessage;
            // Binding uses one code table, where TIMEOUT gives 9 and FAIL gives 4; unbinding uses
            // another, where TIMEOUT gives 8 and FAIL gives -1.
            if (this.isPairing) {
                switch (currentResultCode) {
                    case SUCCESS:
                        code = 0;
                        break;
                    case FAIL:
                    case FAILED_USER_CANCEL:
                        code = 4;
                        break;
                    case TIMEOUT:
                    case REGISTER_FAIL:
                        code = 9;
                        break;
                    case FAILED_BLUETOOTH_CLOSE:
                        code = 5;
                        break;
                    default:
                        code = -2;
                }
                printMessage = "call back paired results >> " + PairedResultsCode.getValue(code);
                // The log flag passed below is true only for SUCCESS.
                boolean isLog = PairingResult.SUCCESS == currentResultCode;
                printLogMessage(this.getGeneralLogInfo(macAddress, printMessage, LogLevel.Pair_Results, null, isLog));

                getEventListener().onPairResults(deviceInfo, code);
            } else {
                switch (currentResultCode) {
                    case SUCCESS:
                        code = 0;
                        break;
                    case FAIL:
                        code = -1;
                        break;
                    case TIMEOUT:
                        code = 8;
                        break;
                    case FAILED_USER_CANCEL:
                        code = 4;
                        break;
                    case FAILED_BLUETOOTH_CLOSE:
                        code = 5;
                        break;
                    case REGISTER_FAIL:
                    default:
                        code = -2;
                }
                printMessage = "call back unbind results >> " + UnbindResultsStatus.getValue(code);
                boolean isLog = PairingResult.SUCCESS == currentResultCode;
                printLogMessage(this.getGeneralLogInfo(macAddress, printMessage, LogLevel.Pair_Results, null, isLog));

                getEventListener().onDeviceStatusChange(deviceInfo, code);
            }

        }

        // Runs on every call, even when nothing is reported, so disconnectWithResult will not
        // report again afterwards.
        operatingStatus = OperatingStatus.FREE;
    }


    @SuppressLint("NewApi")
    void disconnectWithResult(DisconnectStatus disconnectStatus, PairingResult result) {
        // Reports only while operatingStatus is PAIRING; notifyPairResult then sets FREE, so a
        // second call only cleans up.
        if (OperatingStatus.PAIRING == this.operatingStatus) {
            printLogMessage(getPrintLogInfo("failed to pair device,status error >>" + getCommandName(), 1));
            notifyPairResult(this.deviceInfo, result);
        }

        cleanupDisconnect(disconnectStatus);
    }

    // Goes through this class's writeCharacteristic, so data commands are queued while ACKs are
    // written at once.
    @SuppressLint("InlinedApi")
    private void writeCommand(byte[] command, UUID service, UUID characteristic) {
        // Commands are written without response, then the next queued request is processed.
        writeCharacteristic(command, service, characteristic, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, PacketProfile.UNKNOWN, GattStatus.UNKNOWN);

        executeNextCommand();
    }


    void notifyConnectState(DeviceConnectState deviceConnectState) {
        updateConnectState(deviceConnectState);

        // Every state is recorded, but the listener hears only CONNECTED_SUCCESS, DISCONNECTED and
        // CONNECTED_FAILED.
        if ((DeviceConnectState.CONNECTED_SUCCESS == deviceConnectState) || (DeviceConnectState.DISCONNECTED == deviceConnectState) || (DeviceConnectState.CONNECTED_FAILED == deviceConnectState)) {
            if (getEventListener() != null) {
                getEventListener().onConnectStateChanged(getDeviceAddress(), deviceConnectState, this);
            }
        }
    }

    void cleanupDisconnect(DisconnectStatus disconnectStatus) {
        super.cancelTimeout();

        cancelResend();

        cancelPendingTasks();
        // Resetting the count gives a later connect a fresh retry budget in retryReconnect.
        this.reconnectCount = 0;
        // REQUEST skips disconnect and notifyDisconnect; cancelConnection, which uses REQUEST,
        // closes the GATT and releases the connection itself.
        if (DisconnectStatus.REQUEST != disconnectStatus) {
            disconnect();
            notifyDisconnect(disconnectStatus);
        }
    }

    private void sendAck(boolean success) {
        byte[] response = this.packetBuilder.buildAckCommand(success);
        // The ACK characteristic bypasses packetQueue in writeCharacteristic, so the ACK goes out
        // even while a data packet is pending.
        writeCommand(response, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_ACK_UUID);
    }

    @Override
    protected void onWriteTimeout(GattMessage message) {
    }

    @Override
    protected void onEnableCharacteristicTimeout(GattMessage message) {
    }

    @Override
    protected void onReadCharacterTimeout(GattMessage message) {
        String printMessage = getGeneralLogInfo(this.macAddress, "failed to read character,times out....", LogLevel.Read_Character, null, false);
        printLogMessage(printMessage);

        // With Bluetooth off the timeout is only logged and no cleanup runs.
        if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled()) {
            printMessage = getGeneralLogInfo(this.macAddress, "unhandle read character request,bluetooth status error..", LogLevel.Warning_Message, null, false);
            printLogMessage(printMessage);
            return;
        }

        // Goes straight to cleanupDisconnect, so no pair result is reported from this path.
        cleanupDisconnect(DisconnectStatus.CANCEL);
    }

    @Override
    public DeviceConnectState getConnectState() {
        return this.connectState;
    }

    @Override
    public void cancelConnection() {
        // Reports FAILED_USER_CANCEL (code 4 in both tables) if still PAIRING; REQUEST stops
        // cleanupDisconnect from disconnecting, and the GATT is closed and released below instead.
        disconnectWithResult(DisconnectStatus.REQUEST, PairingResult.FAILED_USER_CANCEL);
        super.cancelTimeout();
        cancelPendingTasks();
        closeGatt();
        super.release();
    }

    @Override
    public int getReconnectCount() {
        return this.reconnectCount;
    }

    @Override
    public void handlePushMessage(BasePushMessage message) {
    }

    @Override
    public DeviceUpgradeStatus getUpgradeStatus() {
        return null;
    }

}
