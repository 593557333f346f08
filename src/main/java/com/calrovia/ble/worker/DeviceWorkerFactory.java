/*
 * Picks the worker class for a Bluetooth device by matching the protocol type string in
 * LsDeviceInfo, case-insensitively, against ProtocolType names, and builds frame handlers, sync
 * sessions, upgrade tasks and pairing workers. Each factory method builds its result with new.
 * Only createUpgradeTask consults DataReceiveManager, to see whether the device is already
 * upgrading, and it may sleep the calling thread for 5 seconds before choosing a task. The class
 * is a lazily created singleton whose log output goes through BaseLogger.
 */
package com.calrovia.ble.worker;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calrovia.ble.history.DataReceiveManager;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.connect.session.A5DevicePairer;
import com.calrovia.ble.connect.session.DevicePairer;
import com.calrovia.ble.connect.session.PairingDeviceConnection;
import com.calrovia.ble.device.A6DeviceSession;
import com.calrovia.ble.device.DeviceConnection;
import com.calrovia.ble.device.DeviceSession;
import com.calrovia.ble.device.PedometerSyncWorker;
import com.calrovia.ble.device.WechatPedometerSession;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.frame.BaseFrameHandler;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.frame.DeviceDataParser;
import com.calrovia.ble.frame.FrameReceiver;
import com.calrovia.ble.frame.PacketAssembler;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.upgrade.FirmwareUpgrader;
import com.calrovia.ble.upgrade.ModelUpgradeTask;
import com.calrovia.ble.upgrade.OfflineUpgradeTask;

import java.io.File;
import java.util.Queue;

@SuppressLint({"DefaultLocale"})
public final class DeviceWorkerFactory extends BaseLogger {
    private static final String TAG = DeviceWorkerFactory.class.getSimpleName();
    private static DeviceWorkerFactory instance = null;

    private DeviceWorkerFactory() {
    }

    // Locking on the class keeps two threads from creating separate instances.
    public static DeviceWorkerFactory getInstance() {
        synchronized(DeviceWorkerFactory.class) {
            if(instance == null) {
                instance = new DeviceWorkerFactory();
            }

            return instance;
        }
    }

    // Blocks the calling thread for 5 seconds. On interruption it sets the interrupt flag again so
    // callers further up can still see it, logs, and returns false.
    private boolean waitBeforeUpgrade() {
        try {
            Thread.sleep(5000L);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
            // Logged as a program exception with no MAC attached.
            this.printLogMessage(getGeneralLogInfo(null, "delay upgrading,has exception.....",
                    LogLevel.Program_Exception, null, true));

            return false;
        }
    }

    // A5 gets A5ProtocolWorker, A6 gets PacketAssembler, and the five WeChat types get
    // FrameReceiver.
    public BaseFrameHandler createProtocolWorker(LsDeviceInfo info, DataListener listener) {
        String protocolType = info.getProtocolType();
        if(ProtocolType.A5.toString().equalsIgnoreCase(protocolType)) {
            return new A5ProtocolWorker(info.getMacAddress(), listener);
        } else if(ProtocolType.A6.toString().equalsIgnoreCase(protocolType)) {
            return new PacketAssembler(info.getMacAddress(), listener);
        } else {
            // equalsIgnoreCase returns false for a null type, so every negated test passes and a
            // null or unknown type gets DeviceDataParser.
            return !ProtocolType.WECHAT_CALL_PEDOMETER.toString().equalsIgnoreCase(protocolType) &&
                    !ProtocolType.WECHAT_PEDOMETER.toString().equalsIgnoreCase(protocolType) &&
                    !ProtocolType.WECHAT_WEIGHT_SCALE.toString().equalsIgnoreCase(protocolType) &&
                    !ProtocolType.WECHAT_GLUCOSE_METER.toString().equalsIgnoreCase(protocolType) &&
                    !ProtocolType.WECHAT.toString().equalsIgnoreCase(protocolType) ?
                    new DeviceDataParser(info, listener) :
                    new FrameReceiver(info, listener);
        }
    }

    // Synchronized on the singleton. The mapping differs from createProtocolWorker: A5 and the two
    // WeChat pedometer types share PedometerSyncWorker, A6 gets A6DeviceSession,
    // WECHAT_WEIGHT_SCALE gets DeviceSession, WECHAT_GLUCOSE_METER gets WechatPedometerSession,
    // and plain WECHAT or any other type falls through to DeviceConnection.
    public ProtocolHandler createSyncTask(Context context, LsDeviceInfo info) {
        synchronized(this) {
            String protocolType = info.getProtocolType();
            if(!ProtocolType.A5.toString().equalsIgnoreCase(protocolType) &&
                    !ProtocolType.WECHAT_PEDOMETER.toString().equalsIgnoreCase(protocolType) &&
                    !ProtocolType.WECHAT_CALL_PEDOMETER.toString().equalsIgnoreCase(protocolType)) {
                return ProtocolType.A6.toString().equalsIgnoreCase(protocolType) ?
                        new A6DeviceSession(info.getMacAddress(), info, context) :
                        (ProtocolType.WECHAT_WEIGHT_SCALE.toString().equalsIgnoreCase(protocolType) ?
                                new DeviceSession(info.getMacAddress(), info, context) :
                                (ProtocolType.WECHAT_GLUCOSE_METER.toString().equalsIgnoreCase(protocolType) ?
                                        new WechatPedometerSession(info.getMacAddress(), info, context) :
                                        new DeviceConnection(info.getMacAddress(), info, context)));
            } else {
                return new PedometerSyncWorker(info.getMacAddress(), info, context);
            }
        }
    }

    // A file accepted by checkFile becomes an offline upgrade. Otherwise the update and check
    // models are parsed from the file name. A check model accepted by checkModel gives a
    // ModelUpgradeTask, and any other check model gives a FirmwareUpgrader. Returns null when the
    // models are invalid or the wait for a device already upgrading is interrupted.
    public ProtocolHandler createUpgradeTask(Context context, String macAddress, File file) {
        // The name is upper-cased before model parsing, so FeatureParser and the logs see only the
        // upper-case form; a null file throws here.
        String fileName = file.getName().toUpperCase();
        // checkFile is tried first, so a file it accepts never has its name parsed for models.
        if(UpgradeFileChecker.getInstance().checkFile(file)) {
            this.printLogMessage(getGeneralLogInfo(macAddress, "upgrade file name=" + fileName,
                    LogLevel.Upgrade_Message, null, true));

            // a device that is already upgrading gets its task on a separate queue
            ProtocolHandler protoWorker = DataReceiveManager.getInstance().getProtocolHandler(macAddress);
            Queue<OperationState> queue;
            // Only an UPGRADING status switches queues; a missing handler or any other status uses
            // the normal offline queue.
            if(protoWorker != null && protoWorker.getUpgradeStatus() == DeviceUpgradeStatus.UPGRADING) {
                queue = StepQueueFactory.getPendingOfflineUpgradeQueue();
            } else {
                queue = StepQueueFactory.getOfflineUpgradeQueue();
            }

            // OfflineUpgradeTask receives the file itself and no parsed models.
            return new OfflineUpgradeTask(context, macAddress, queue, file);
        } else {
            int updateModel = FeatureParser.parseUpdateModel(fileName);
            String checkModel = FeatureParser.parseCheckModel(fileName);
            // An update model of 0 or a null check model is treated as invalid: the failure is
            // logged and null is returned.
            if(updateModel != 0 && checkModel != null) {
                if(UpgradeFileChecker.getInstance().checkModel(checkModel)) {
                    // wait 5s first if the device is already upgrading
                    ProtocolHandler protoWorker = DataReceiveManager.getInstance().getProtocolHandler(macAddress);
                    // The offline path switches queue in this case, but this path waits and then
                    // still uses the model upgrade queue.
                    if(protoWorker != null && protoWorker.getUpgradeStatus() == DeviceUpgradeStatus.UPGRADING) {
                        this.printLogMessage(getGeneralLogInfo(macAddress, "delay 5s from upgrade worker...",
                                LogLevel.Upgrade_Message, null, true));

                        // An interrupted wait builds no task.
                        if(!this.waitBeforeUpgrade()) {
                            return null;
                        }
                    }

                    this.printLogMessage(getGeneralLogInfo(macAddress, "upgrade file name=" + fileName +
                            "; update model=" + updateModel + "; check model=" + checkModel,
                            LogLevel.Upgrade_Message, null, true));

                    ModelUpgradeTask modelUpgradeTask = new ModelUpgradeTask(context, macAddress,
                            StepQueueFactory.getModelUpgradeQueue(), file);
                    modelUpgradeTask.setImageInfo(updateModel, checkModel);
                    return modelUpgradeTask;
                } else {
                    this.printLogMessage(getGeneralLogInfo(macAddress, "upgrade process >> update model=" + updateModel
                            + "; check model=" + checkModel + " ; file name=" + fileName, LogLevel.Upgrade_Message, null,
                            true));

                    // Any check model rejected by checkModel lands here, with no wait even when
                    // the device is already upgrading.
                    FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(context, macAddress,
                            StepQueueFactory.getFirmwareUpgradeQueue(), file);
                    firmwareUpgrader.setImageInfo(updateModel, checkModel);
                    return firmwareUpgrader;
                }
            } else {
                // Logged with the success flag false, marking this entry as a failure.
                this.printLogMessage(getGeneralLogInfo(macAddress, "faield to send upgrade request,update model (" +
                        updateModel + ") or check model(" + checkModel + ") is invalid...",
                        LogLevel.Upgrade_Message, null, false));
                return null;
            }
        }
    }

    // A5 gets A5DevicePairer and A6 gets DevicePairer. Every other protocol, including a null type,
    // gets PairingDeviceConnection.
    public ProtocolHandler createPairingWorker(Context context, LsDeviceInfo info) {
        if(ProtocolType.A5.toString().equalsIgnoreCase(info.getProtocolType())) {
            return new A5DevicePairer(info.getMacAddress(), info, context);
        } else {
            return ProtocolType.A6.toString().equalsIgnoreCase(info.getProtocolType()) ?
                    new DevicePairer(info.getMacAddress(), info, context) :
                    new PairingDeviceConnection(info.getMacAddress(), info, context);
        }
    }
}
