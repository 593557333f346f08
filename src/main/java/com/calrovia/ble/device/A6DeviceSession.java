/*
 * Runs one Bluetooth LE session for a device that uses the A6 service and write/ACK
 * characteristics, on top of BaseDeviceConnection. connect or connectByAddress creates a fresh
 * PacketAssembler bound to packetListener and passes the step queue and A6GattCallback to the base
 * class. handleFlowStep then acts on each OperationState: it enables characteristics, reads the
 * info and feature characteristics, answers auth and init, and sends ACKs. Outgoing writes go
 * through the overridden writePacket, which holds non-ACK writes behind commandQueue under this
 * object's monitor. Incoming data comes back as Messages to handleMessage, which routes
 * measurement packets, battery voltage and property pushes to the listeners. Connect timeouts and
 * abnormal drops reset operatingStatus to FREE, which both connect methods require, and post
 * reconnectRunnable after 5 s.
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
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.scan.ScanResultManager;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.sleep.ByteParser;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.frame.PacketAssembler;
import com.calrovia.ble.worker.packet.DataPacket;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.bean.BaseDeviceProperty;
import com.calrovia.ble.bean.DeviceFeature;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.VoltageState;
import com.calrovia.ble.bean.WeightInitForA6;
import com.calrovia.ble.bean.constant.BindUserState;
import com.calrovia.ble.bean.constant.CallerServiceState;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "InlinedApi" })
public class A6DeviceSession extends BaseDeviceConnection
{
	// Set false on every SET_INDICATE_FOR_CHARACTERISTICS step. RECEIVE_AUTH only writes the ACK
	// once this and characteristicsEnabled are both true.
	boolean authorized;
	// Cached feature data. While it is non-null, READ_FEATURE_INFO skips the "A641" read and moves
	// straight to the next step.
	DeviceFeature deviceFeature;
	// Frames outgoing commands and ACKs. connect and connectByAddress each replace it with a new
	// instance for the target address, so it is only usable after one of them has run.
	PacketAssembler packetCoder;
	ProtocolType protocolType;
	// Cleared when a connection starts and again when characteristics are enabled.
	DataPacket pendingPacket;
	int packetSeq;

	// Parsed with ProtocolType.valueOf from the device info on every connect. valueOf throws
	// IllegalArgumentException when the string matches no constant.
	private ProtocolType connectProtocol;
	String logonUser = "";
	// connect stores callServiceEnabled, and reconnect passes it back to connect. reconnectStopped
	// is reset to false before each delayed reconnect is posted.
	private boolean callServiceEnabled, reconnectStopped;
	// Set true when READ_FEATURE_INFO runs. Once it is true, READ_DEVICE_INFO logs the cached
	// device info instead of reading the characteristic.
	private boolean featureRead = false;
	// Init request flags received from the device. WRITE_INIT_RESPONSE only sends a reply when
	// this is set, and SET_INDICATE_FOR_CHARACTERISTICS clears it.
	WeightInitForA6 weightInit = null;
	// Non-ACK writes are added here, and its size decides in writePacket whether a write goes out
	// at once. It is only touched while holding this object's monitor.
	Queue commandQueue = new LinkedList<DataPackage>();

	// One-shot listener for a pending battery read. handleMessage clears it after delivering the
	// first voltage value.
	private OnDeviceReadListener readListener;

	// Removes any pending resendTask post from the handler and does nothing when the handler is
	// null. Both disconnect paths and the abnormal-disconnect path call it, so a queued resend
	// cannot fire on a dropped link.
	final void cancelResend()
	{
		if (handler != null)
		{
			printLogMessage(getGeneralLogInfo(macAddress, "cancel resend", LogLevel.Warning_Message, null, true));
			handler.removeCallbacks(resendTask);
		}
	}

	// Built once per session and reused on every connect and reconnect. packetListener is handed
	// to each new PacketAssembler.
	private ConnectCallback connectCallback = new A6GattCallback(this);
	private DataListener packetListener = new ProtocolPacketHandler(this);

	Runnable resendTask = new ResendWriteTask(this);

	// Runs the base init with address, info and context, then clears the reconnect count, the
	// call-service flag and the device and GATT handles, so the session starts unconnected.
	public A6DeviceSession(String deviceMac, LsDeviceInfo deviceInfo, Context context)
	{
		super(deviceMac);
		super.init(deviceMac, deviceInfo, context);
		reconnectCount = 0;
		callServiceEnabled = false;
		targetDevice = null;
		bluetoothGatt = null;
	}

	/**
	 * XORs a hex value with the given MAC address and pads the result to 12 hex digits.
	 */
	String xorHex(String hex, String mac)
	{
		// Example: hex "0f" with MAC "00:00:00:00:00:05" gives 0x0f ^ 0x05 = 0x0a;
		// Long.toHexString yields lowercase "a", which padLeft brings to 12 characters.
		// Long.parseLong throws NumberFormatException for input that is not hex or exceeds
		// Long.MAX_VALUE; a 12-digit MAC always fits.
		long l1 = Long.parseLong(hex, 16);
		long l2 = Long.parseLong(mac.replace(":", ""), 16);
		return HexUtils.padLeft(Long.toHexString(l1 ^ l2), 12);
	}

	// Receives measurement packets from handleMessage (arg1 1) and looks up the profile from the
	// command hex. Only the data hex and the profile go to the event listener; null packets and
	// EXCEPTION profiles are just logged.
	private void handlePacketCallback(DataPacket packet)
	{
		if (packet == null)
		{
			String logInfo = getGeneralLogInfo(macAddress, "failed to call back data package,is null...",
				LogLevel.Warning_Message, null, true);
			printLogMessage(logInfo);
			return;
		}

		PacketProfile profile = A5ProtocolWorker.getPacketProfile(packet.getCommandHex());
		if (profile == PacketProfile.EXCEPTION)
		{
			String logInfo = getGeneralLogInfo(macAddress, "failed to call back data package,has exception...",
				LogLevel.Warning_Message, null, true);
			printLogMessage(logInfo);
			return;
		}

		String dataHex = packet.getDataHex();
		if (getEventListener() != null)
			getEventListener().onMeasureDataReceived(deviceInfo, dataHex, profile);
	}

	// A null step is ignored. A read step with nothing to read calls itself with nextStep(), so
	// one call can pass several skipped steps. Steps that issue a read or write return right after
	// issuing it.
	void handleFlowStep(OperationState step)
	{
		if (step == null) return;
		switch (step)
		{
		case SET_INDICATE_FOR_CHARACTERISTICS:
			// 开启所有特征
			pendingPacket = null;
			authorized = false;
			weightInit = null;
			characteristicsEnabled = false;
			// Enables every characteristic in the GATT profile; the boolean result is only logged
			// and does not stop the flow.
			boolean result = super.enableCharacteristics(null, gattProfile.getCharacteristics());
			String logMsg = "enable characteristic >>" + result;
			printLogMessage(getGeneralLogInfo(macAddress, logMsg, LogLevel.Warning_Message, null, true));

			break;

		case READ_DEVICE_INFO:
			// The info characteristic is read only when the device info requires it and the
			// feature step has not run yet; otherwise the step is skipped.
			if (isReadInfoRequired() && !featureRead)
			{
				super.readCharacteristics(BleUuids.READ_DEVICE_INFO_CHARACTERISTIC);
			}
			else if (featureRead)
			{
				logMsg = "R<<cache deviceInfo=" + deviceInfo;
				printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logMsg, LogLevel.Warning_Message, null,
					false));
				this.handleFlowStep(nextStep());
			}
			else
			{
				this.handleFlowStep(nextStep());
			}
			return;
		case READ_FEATURE_INFO:
			// Set before the read is issued, so any later READ_DEVICE_INFO step treats the info as
			// cached.
			featureRead = true;
			if (isReadInfoRequired() && deviceFeature == null)
			{
				List<String> list = new ArrayList<String>();
				list.add("A641");
				readCharacteristics(list);
				return;
			}
			else if (deviceFeature != null)
			{
				logMsg = "R<<cache feature=" + deviceFeature;
				printLogMessage(getGeneralLogInfo(macAddress, logMsg, LogLevel.Warning_Message, null, false));
				this.handleFlowStep(nextStep());
			}
			else
			{
				this.handleFlowStep(nextStep());
			}
			return;
		case WAITING_TO_RECEIVE_DATA:
			Logger.log(this, "waiting to receive the measure data ...", 2);
			return;
		case START_MEASURE_DATA:
			Logger.log(this, "start measure data request..........", 3);
			// The start-measure command is built for USER1, framed by packetCoder and written
			// without response to the A6 data characteristic; sendCommand arms the timeout.
			byte[] data = DeviceCommandEncoder.buildStartMeasure(BindUserState.USER1.getCommand(), true);
			data = packetCoder.packFrames(data);
			sendCommand(data, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
			return;
		case WRITE_AUTH_RESPONSE:
			Logger.log(this, "Reply logon request..........", 3);
			// The auth reply carries logonUser, which is an empty string unless it is set
			// elsewhere.
			data = DeviceCommandEncoder.buildAuthResponseCommand(true, this.logonUser, 0);
			data = packetCoder.packFrames(data);
			sendCommand(data, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
			return;
		// No action is taken for this step here.
		case RECEIVE_INIT:
			return;
		case RECEIVE_AUTH:
			// acknowledge only once both flags have been set
			if (!authorized || !characteristicsEnabled) return;

			// Goes to the ACK characteristic, which writePacket sends straight out instead of
			// queueing behind commandQueue.
			writeAck(true);
			break;
		case WRITE_INIT_RESPONSE:
			// The reply only fills the fields the device asked for, and a requested MTU is always
			// answered with 20.
			if (weightInit != null)
			{

				WeightInitForA6 init = new WeightInitForA6();
				if (weightInit.isMtu()) init.setMtu(20);
				if (weightInit.isSettingUtc())
				{
					long timesamp = System.currentTimeMillis();
					// Milliseconds become whole seconds, for example 5,999 ms gives 5. The int
					// cast keeps only the low 32 bits once the seconds exceed Integer.MAX_VALUE.
					int utc = (int) (timesamp / 1000);
					init.setUtc(utc);
				}
				if (weightInit.isSettingTimeZone())
				{
					String timeHex = UuidUtils.getTimeZone();
					timeHex = ByteParser.formatTimeZone(timeHex);
					// The formatted time-zone text is parsed as base 16, and parseInt throws
					// NumberFormatException if it is not hex.
					init.setTimeZone(Integer.parseInt(timeHex, 16));
				}
				if (weightInit.isSettingTimeStamp())
					init.setTimeStamp(ByteParser.getYear(), ByteParser.getMonth(), ByteParser.getDay(),
						ByteParser.getHour(), ByteParser.getMinute(), ByteParser.getSecond());
				data = DeviceCommandEncoder.buildInitResponse(init);
				data = packetCoder.packFrames(data);
				sendCommand(data, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID);
			}
			else
			{
				printLogMessage(getGeneralLogInfo(macAddress, "device init info ? null", LogLevel.Warning_Message,
					null, true));
			}
			return;
		// Any other step ends the session with a CANCEL disconnect, which, unlike REQUEST, is
		// reported through notifyDisconnect.
		default:
			String logInfo = "Error,failed to handle next working flow...";
			logInfo += getCommandName();
			Logger.log(this, logInfo, 3);
			disconnect(DisconnectStatus.CANCEL);

			break;
		}
	}

	// Sends an existing DataPackage through the base writePacket, so it bypasses the queueing
	// override here, then arms the timeout. A null command is ignored.
	void writeCommand(DataPackage command)
	{
		if (command == null) return;

		super.writePacket(command.getContent(), command.getService(), command.getCharacteristic(), command.getWriteMode(),
			command.getCmdCode(), command.getResponseType());
		startTimeout();
	}

	void writeAck(boolean enabled)
	{
		Logger.log(this, "write ack", 3);
		// enabled selects the ACK contents that packetCoder builds.
		byte[] data = packetCoder.buildAckCommand(enabled);
		sendCommand(data, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_ACK_UUID);
	}

	/**
	 * 发送控制命令
	 * 
	 * @param data
	 */
	@SuppressLint("InlinedApi")
	private void sendCommand(byte[] data, UUID sUUID, UUID cUUID)
	{
		// Goes through this class's writePacket, so the command may only be added to commandQueue;
		// startTimeout runs in either case.
		writePacket(data, sUUID, cUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, PacketProfile.UNKNOWN,
			GattStatus.UNKNOWN);
		startTimeout();
	}

	// Writes with response to the A6 data characteristic and tags the write with the push profile
	// and the response type that is expected back.
	@SuppressLint("InlinedApi")
	private void sendPushData(byte[] data, boolean encrptXor, PacketProfile pushProfile, GattStatus responseType)
	{
		// Uses the same monitor as writePacket and handlePushCommand, so queue checks and sends do
		// not interleave.
		synchronized (this)
		{
			writePacket(data, BleUuids.DEVICE_SERVICE_UUID_A6, BleUuids.DEVICE_A6_WRITE_DATA_UUID,
				BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, pushProfile, responseType);
			startTimeout();
		}
	}

	// Checks that the session's protocol type and GATT service type allow this push type. ANCS
	// messages are sent as given, while other pushes are framed by packetCoder first. A config
	// query expects a query response rather than a push response, and an unsupported push is
	// reported to the push center with code 8.
	private void handlePushCommand(BasePushMessage message)
	{
		synchronized (this)
		{

			PacketProfile protocolItem = message.getPushType();
			boolean configed = ProtocolResolver.isPushSupported(this.protocolType, this.gattServiceType, protocolItem);
			if (configed)
			{
				if (PacketProfile.PUSH_ANCS_MESSAGE == protocolItem)
				{
					GattStatus responseType = GattStatus.RESPONSE_CALL_MESSAGE;
					sendPushData(message.getPushData(), true, protocolItem, responseType);
				}
				else
				{
					byte[] data = packetCoder.packFrames(message.getPushData());
					GattStatus responseType = GattStatus.RESPONSE_PUSH_COMMAND;
					if (PacketProfile.QUERY_DEVICE_CONFIG_INFO == protocolItem)
					{
						responseType = GattStatus.RESPONSE_QUERY_MESSAGE;
					}
					sendPushData(data, false, protocolItem, responseType);
				}
			}
			else
			{
				printLogMessage(getPrintLogInfo("no permission to write push command to device with protocol ="
					+ protocolType, 1));
				getPushCenter().onPushFailure(macAddress, protocolItem, 8);
			}

		}

	}

	// Records every state, but only success, disconnected and failed are forwarded to the event
	// listener; other states are only stored.
	void onConnectStateChanged(DeviceConnectState state)
	{
		updateConnectState(state);
		if (DeviceConnectState.CONNECTED_FAILED == state || DeviceConnectState.DISCONNECTED == state)
		{
			if (getEventListener() != null)
				getEventListener().onCallerServiceStateChanged(getDeviceAddress(), CallerServiceState.UNAVAILABLE);
			// A failure or drop while syncing during connect or characteristic setup still reports
			// the caller service as unavailable. It does not reach onConnectStateChanged.
			if (operatingStatus == OperatingStatus.SYNCING
				&& (operationState == OperationState.SET_INDICATE_FOR_CHARACTERISTICS
					|| operationState == OperationState.CONNECT_DEVICE))
			{
				return;
			}
		}

		// Reached on success, and on failure or disconnect outside the early-setup syncing case
		// above.
		if (DeviceConnectState.CONNECTED_SUCCESS == state || DeviceConnectState.DISCONNECTED == state
			|| DeviceConnectState.CONNECTED_FAILED == state)
		{
			if (getEventListener() != null)
			{
				getEventListener().onConnectStateChanged(getDeviceKey(), state, this);
			}
		}
	}

	@SuppressLint("NewApi")
	void disconnect(DisconnectStatus status)
	{
		// Stops reconnects and resends, resets the count, marks the caller service unavailable and
		// unregisters the address from DeviceUserInfoManager. REQUEST skips notifyDisconnect, so a
		// user-requested disconnect reports no status.
		super.stopReconnect();
		cancelResend();
		reconnectCount = 0;
		if (getEventListener() != null)
			getEventListener().onCallerServiceStateChanged(macAddress, CallerServiceState.UNAVAILABLE);
		if (DisconnectStatus.REQUEST != status) notifyDisconnect(status);
		DeviceUserInfoManager.getInstance().unregisterDevice(macAddress);
	}

	@Override
	public void disconnect()
	{
		// Full user-requested teardown: drops the cached scan result, closes the GATT and clears
		// the session, then runs the shared REQUEST path.
		ScanResultManager.getInstance().removeScanResult(macAddress);
		super.stopReconnect();
		cancelResend();
		closeGatt();
		super.clearSession();
		disconnect(DisconnectStatus.REQUEST);
	}

	@Override
	protected void reconnect()
	{
		try
		{
			// When Bluetooth is unavailable nothing reconnects here. Only state 255 also goes
			// through handleAbnormalDisconnect, which can post another reconnect in 5 s, and then
			// the method logs and returns.
			boolean avaliable = BluetoothConnectionManager.getInstance().isBluetoothAvailable();
			if (avaliable == false)
			{
				if (LsBleManager.currentBluetoothState == 255)
				{
					String logMsg = "bluetooth state reset=" + LsBleManager.currentBluetoothState + "; init reconnect["
						+ macAddress + "]";
					printLogMessage(getGeneralLogInfo(macAddress, logMsg, LogLevel.Reconnect_Message, null, true));
					handleAbnormalDisconnect();
				}
				String logInfo = "failed to reconnect device,bluetooth unavailiable="
					+ LsBleManager.currentBluetoothState;
				printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Reconnect_Message, null, false));
				return;
			}
			else
			{
				// Each attempt builds a fresh step queue from the device info. The adapter's
				// device object is preferred; without one, the address path is used with SYNCING.
				prepareReconnect();
				reconnectCount++;
				String logInfo = "reconnect syncing device[" + macAddress + "]; count" + reconnectCount;

				Logger.log(this, logInfo, 1);
				LogDispatcher logDispacher = LogDispatcher.getInstance();
				logDispacher.dispatch(macAddress, LogLevel.Reconnect_Message, true, logInfo, null);

				Queue queue = StepQueueFactory.createQueue(deviceInfo);
				BluetoothConnectionManager manager = BluetoothConnectionManager.getInstance();
				BluetoothDevice device = manager.getRemoteDevice(macAddress);
				if (device != null)
				{
					// connect refuses to run unless operatingStatus is FREE, which the timeout and
					// abnormal-disconnect paths set before posting this reconnect.
					connect(device, queue, callServiceEnabled, operatingStatus);

				}
				else
				{
					connectByAddress(macAddress, queue, OperatingStatus.SYNCING);
				}
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Warning_Message, false,
				"failed to reconnect device,has exception...", null);
		}
	}

	@Override
	protected void onConnectTimeout()
	{

		try
		{
			// A timeout that fires after the connection has succeeded never cancels it.
			if (DeviceConnectState.CONNECTED_SUCCESS == connectState)
			{
				String logInfo = "no permission to cancel device connection,state=" + connectState;
				printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Warning_Message, null, true));
				return;
			}

			boolean avaliable = BluetoothConnectionManager.getInstance().isBluetoothAvailable();
			if (avaliable == false)
			{
				String logInfo = "unhandle connection request,bluetooth status error..";
				printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Warning_Message, null, false));
				return;
			}

			// Cancelling and setting FREE is what lets the delayed reconnect pass the status check
			// in connect.
			cancelConnection();
			clearSession();
			operatingStatus = OperatingStatus.FREE;
			// reconnectStopped has just been set to false, so only a null bluetoothGatt prevents
			// the 5000 ms reconnect post below.
			reconnectStopped = false;
			// Posts a reconnect 5 s later, only if a connection is still active.
			if (bluetoothGatt != null && reconnectStopped == false)
				handler.postDelayed(reconnectRunnable, 5 * 1000);
		}
		catch (Exception ex)
		{
			printLogMessage(getGeneralLogInfo(macAddress, "faield to handle connection time out,has exception...",
				LogLevel.Warning_Message, null, false));
			ex.printStackTrace();
		}
	}

	// 异常断开 重连
	protected void handleAbnormalDisconnect()
	{

		// A user-requested disconnect is completed instead of retried: it goes through the REQUEST
		// path and then the GATT is closed.
		if (isDisconnectRequested())
		{
			disconnect(DisconnectStatus.REQUEST);
			closeGatt();
			return;
		}

		// Without a GATT there is nothing to clear, and no reconnect is scheduled.
		if (bluetoothGatt == null)
		{
			return;
		}

		clearSession();
		cancelResend();

		LogDispatcher logDispacher = LogDispatcher.getInstance();
		logDispacher.dispatch(macAddress, LogLevel.Abnormal_Disconnect, true, getCommandName(), null);

		// As in onConnectTimeout, FREE lets the delayed reconnect's connect call proceed; the post
		// depends only on bluetoothGatt.
		operatingStatus = OperatingStatus.FREE;
		reconnectStopped = false;
		if (bluetoothGatt != null && reconnectStopped == false) handler.postDelayed(reconnectRunnable, 5 * 1000);
	}

	@Override
	public String getDeviceAddress()
	{
		return this.macAddress;
	}

	@Override
	public void connect(BluetoothDevice mBluetoothDevice, Queue packetQueue, boolean callEnable,
		OperatingStatus connectionState)
	{
		// Only one connect at a time: any status other than FREE rejects the call with a log. A
		// null device, address or queue is rejected as well.
		if (OperatingStatus.FREE != operatingStatus)
		{

			String logInfo = "failed to send connect device request,status error=" + operatingStatus;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogLevel.Warning_Message, null,
				false));
			return;

		}

		if (mBluetoothDevice == null || mBluetoothDevice.getAddress() == null || packetQueue == null)
		{
			String logInfo = "failed to send connect device request with BluetoothDevice=" + mBluetoothDevice;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogLevel.Warning_Message, null,
				false));
			return;
		}

		// Per-connection setup: service type reset to ALL, a new PacketAssembler for this address,
		// and the pending packet and characteristic flag cleared.
		gattServiceType = GattServiceType.ALL;
		packetCoder = new PacketAssembler(mBluetoothDevice.getAddress(), packetListener);
		callServiceEnabled = callEnable;

		pendingPacket = null;
		characteristicsEnabled = false;
		connectProtocol = ProtocolType.valueOf(deviceInfo.getProtocolType());
		// For the two WeChat pedometer protocols with calls enabled, only the call service is
		// used; every other case keeps ALL.
		if (ProtocolType.WECHAT_CALL_PEDOMETER == connectProtocol || ProtocolType.WECHAT_PEDOMETER == connectProtocol)
		{
			if (callEnable) gattServiceType = GattServiceType.CALL_SERVICE;

		}

		super.connectDevice(mBluetoothDevice.getAddress(), packetQueue, connectCallback, connectionState);
	}

	@Override
	protected void handleMessage(Message msg)
	{
		// arg1 selects the payload: 1 is a measurement packet, 3 is raw voltage bytes and 4 is a
		// property push. A null message or object, or any other arg1, is dropped.
		if (msg == null || msg.obj == null) return;

		if (1 == msg.arg1)
		{
			DataPacket data = (DataPacket) msg.obj;
			handlePacketCallback(data);
		}
		else if (3 == msg.arg1)
		{
			// 电池电量值
			byte[] vlData = (byte[]) msg.obj;
			int vlValue = FeatureParser.parseVoltage(vlData).getBatteryPercentage();
			if (readListener != null)
			{
				// The flag is always 0 and the voltage float is always 0.00f; only the battery
				// percentage comes from the bytes. Clearing the listener means later voltage
				// messages are ignored until readDeviceVoltage is called again.
				int flag = 0;
				String logMsg = "call back voltage value >> " + vlValue + ", flag=" + VoltageState.toString(flag);
				LogDispatcher.getInstance().dispatch(macAddress, LogLevel.Data_Parse, true, logMsg, null);
				readListener.onDeviceVoltageValue(vlData, flag, 0.00f, vlValue);
				readListener = null;
			}

		}
		else if (4 == msg.arg1)
		{

			// 接收相关推送命令
			DataPacket p = (DataPacket) msg.obj;
			String keyHex = p.getCommandHex();
			// The command hex is converted to decimal text and back, for example "1F" gives 31,
			// then "31", then 31. Integer.parseInt throws NumberFormatException on non-hex input.
			keyHex = String.valueOf(Integer.parseInt(keyHex, 16));
			PacketProfile profile = PacketProfile.getPacketCmd(Integer.parseInt(keyHex));
			String dataHex = p.getDataHex();
			byte[] bytes = HexUtils.hexToBytes(dataHex);
			BaseDeviceProperty property = FeatureParser.parseProperty(profile, bytes, deviceInfo);
			if (getEventListener() != null)
				getEventListener().onDeviceProperty(deviceInfo, property, profile);
		}
	}

	// Voltage is only read when connected and idle in WAITING_TO_RECEIVE_DATA; each failure calls
	// back once with null data and -1 values. On success the "A640" read is issued and the
	// listener is kept until handleMessage delivers the bytes. A second call before then replaces
	// the first listener.
	public void readDeviceVoltage(OnDeviceReadListener readDevice)
	{
		if (readDevice == null) return;
		if (getConnectState() != DeviceConnectState.CONNECTED_SUCCESS)
		{
			String logInfo = "failed to read device voltage,status error" + " >> " + getConnectState();
			printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Read_Character, null, false));
			readDevice.onDeviceVoltageValue(null, -1, -1, -1);
			return;
		}
		else if (operationState != OperationState.WAITING_TO_RECEIVE_DATA)
		{
			String logInfo = "failed to read device voltage,flow" + " >> " + operationState;
			printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Read_Character, null, false));
			readDevice.onDeviceVoltageValue(null, -1, -1, -1);
			return;
		}
		List<String> lst = new ArrayList<String>();
		lst.add("A640");
		boolean ret = readCharacteristics(lst);
		if (!ret)
		{
			String logInfo = "failed to read device voltage,unsupported...";
			printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Read_Character, null, false));
			readDevice.onDeviceVoltageValue(null, -1, -1, -1);
			return;
		}
		startTimeout();
		readListener = readDevice;
	}

	@Override
	public void setEventListener(DeviceEventListener eventListener)
	{

		this.eventListener = eventListener;
	}

	@Override
	public void handlePushMessage(BasePushMessage message)
	{
		// A null message or push type is dropped without any callback. When not connected, the
		// failure is reported with NOT_CONNECTED and nothing is queued.
		if (message == null || message.getPushType() == null) return;
		String info = "on push command notify with obj >>" + message.toString();
		printLogMessage(getPrintLogInfo(info, 3));
		if (DeviceConnectState.CONNECTED_SUCCESS != connectState)
		{
			getPushCenter().onPushFailure(macAddress, message.getPushType(), DeviceUserInfoManager.NOT_CONNECTED);
			return;
		}

		handlePushCommand(message);
	}

	@Override
	public void connectByAddress(String bluetoothAddress, Queue packetQueue, OperatingStatus connectionState)
	{
		if (OperatingStatus.FREE != operatingStatus)
		{
			String logInfo = "failed to send connect device request,status error=" + operatingStatus;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogLevel.Warning_Message, null,
				false));
			return;
		}

		if (!BluetoothAdapter.checkBluetoothAddress(bluetoothAddress) || packetQueue == null)
		{
			String logInfo = "failed to send connect device request with address=" + bluetoothAddress;
			printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfo, LogLevel.Warning_Message, null,
				false));
			return;
		}
		// Same FREE and queue checks as connect, with the address validated by
		// BluetoothAdapter.checkBluetoothAddress. Unlike connect, it keeps the current
		// gattServiceType and registers the address with DeviceUserInfoManager, which disconnect
		// unregisters.
		packetCoder = new PacketAssembler(bluetoothAddress, packetListener);
		pendingPacket = null;
		characteristicsEnabled = false;
		connectProtocol = ProtocolType.valueOf(deviceInfo.getProtocolType());
		DeviceUserInfoManager.getInstance().registerDevice(bluetoothAddress);

		super.connectDevice(bluetoothAddress, packetQueue, connectCallback, connectionState);
	}

	/**
	 * ACK writes go straight out; other writes are queued and only sent directly while the queue is empty.
	 */
	@Override
	protected void writePacket(byte[] packet, UUID serviceUuid, UUID characteristicUuid, int writeType,
		PacketProfile packetProfile, GattStatus responseType)
	{
		synchronized (this)
		{
			// A write that goes out at once is still added, so it becomes the head of commandQueue
			// and any later non-ACK write waits behind it. Entries are only added in this method.
			DataPackage obj = new DataPackage(packet, serviceUuid, characteristicUuid, writeType, packetProfile,
				responseType);
			if (!characteristicUuid.equals(BleUuids.DEVICE_A6_WRITE_ACK_UUID))
			{
				if (commandQueue.size() == 0)
				{
					super.writePacket(packet, serviceUuid, characteristicUuid, writeType, packetProfile,
						responseType);
				}
				else
				{
					super.printLogMessage(getGeneralLogInfo(macAddress,
						"Current command queue has task.Added command to cache queue",
						LogLevel.Warning_Message, null, false));
				}
				commandQueue.add(obj);
			}
			else
			{
				// ACK writes skip the queue, so an acknowledgement is never held behind a pending
				// command.
				super.writePacket(packet, serviceUuid, characteristicUuid, writeType, packetProfile, responseType);
			}

		}
	}

	@Override
	public DeviceConnectState getConnectState()
	{
		return connectState;
	}

	// With Bluetooth unavailable the timeout is only logged; otherwise the session ends with a
	// CANCEL disconnect.
	@Override
	protected void onReadCharacterTimeout(GattMessage message)
	{

		String logInfo = "failed to read character,times out....";
		printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Read_Character, null, false));
		boolean result = BluetoothConnectionManager.getInstance().isBluetoothAvailable();
		if (result == false)
		{
			logInfo = "unhandle read character request,bluetooth status error..";
			printLogMessage(getGeneralLogInfo(macAddress, logInfo, LogLevel.Warning_Message, null, false));
			return;
		}
		disconnect(DisconnectStatus.CANCEL);
	}

	// No action is taken for this timeout in this class.
	@Override
	protected void onEnableCharacteristicTimeout(GattMessage message)
	{

	}

	// No action is taken for this timeout in this class.
	@Override
	protected void onWriteTimeout(GattMessage message)
	{

	}

	@Override
	public int getReconnectCount()
	{
		return reconnectCount;
	}

	// Always returns null, so callers get no upgrade status from this session.
	@Override
	public DeviceUpgradeStatus getUpgradeStatus()
	{
		return null;
	}
}
