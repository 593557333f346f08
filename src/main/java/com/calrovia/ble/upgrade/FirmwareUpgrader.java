/*
 * Runs a firmware upgrade over BLE as a state machine keyed on operationState. connect or
 * connectByAddress checks that the task is FREE and the file exists, starts the file parser,
 * reports the first connect status and opens the link. handleNotify reacts to the device's login
 * packet by switching into upgrade mode. From then on, handleState sends the write for each step
 * and handleWriteResponse advances with nextStep() on each write acknowledgement. Frames come off
 * frameQueue with progress posted through handler to handleMessage. Disconnects and timeouts go
 * through onDisconnected, which either schedules a reconnect or reports the final status, and
 * setUpgradeStatus stops changing once it records a failure.
 */
package com.calrovia.ble.upgrade;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.LsBleManager;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.common.file.FileParseListener;
import com.calrovia.ble.common.file.UpgradeFileParser;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.packet.PushPacketBuilder;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.frame.A5ProtocolWorker;
import com.calrovia.ble.frame.DataListener;
import com.calrovia.ble.sleep.FeatureParser;
import com.calrovia.ble.sleep.HexUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * 【功能】:外设固件升级操作类
 */
@SuppressLint("InlinedApi")
public class FirmwareUpgrader extends BaseDeviceConnection {
	private File file;
	/**
	 * Set true by handleNotify when a login packet is handled; cleared on indicate setup and on
	 * entering upgrade mode.
	 */
	boolean loginReceived;
	UpgradeFileParser fileParser;
	/**
	 * handleNotify only moves on to upgrade mode while this is true and the state is still
	 * indicate setup; cleared on indicate setup.
	 */
	boolean confirmPending;
	/**
	 * Private copy of the caller's command queue, taken on each connect and handed to
	 * connectDevice by reconnect.
	 */
	private Queue pendingQueue;
	/**
	 * Read by shouldReconnect, onDisconnected, reconnect and cancelUpgrade to choose their path;
	 * changes only through setUpgradeStatus, connect or the activate acknowledgement.
	 */
	DeviceUpgradeStatus upgradeStatus;
	boolean upgradeReady;
	private Object pendingOperation;
	/**
	 * Receives status changes and the upgrade-mode abort; setStatusListener sets this and
	 * progressListener to the same object.
	 */
	private UpgradeStatusListener statusListener;
	private UpgradeStatusListener progressListener;
	
	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * UpgradeFileParser is built.
	 */
	FileParseListener controllerListener=new ApolloUpgradeFileParseCallback(this);
	
	/**
	 * Handed to each new A5ProtocolWorker built in connect or connectByAddress.
	 */
	DataListener gattCallback=new ApolloWechatDataCallback(this);
	
	/**
	 * Passed to connectDevice on both first connects and reconnects.
	 */
	ConnectCallback connectionCallback=new UpgradeEventHandler(this);
	
	/**
	 * Status starts as UNKNOWN; it only becomes a connect status once connect or connectByAddress
	 * runs.
	 */
	public FirmwareUpgrader(Context context,String tag,Queue queue,File file) {
		super(tag);
		super.initConnection(context, tag, queue);
		upgradeStatus=DeviceUpgradeStatus.UNKNOWN;
		reconnectCount=0;
		targetDevice=null;
		pendingOperation=null;
		this.file=file;
		fileParser=new UpgradeFileParser(controllerListener);
	}
	/**
	 * Returns true only when the adapter is enabled, the status is one of the two connect states,
	 * and reconnectCount is at most 4. Any other status, such as UPGRADING, never retries.
	 */
	private boolean shouldReconnect()
	{
		//如果蓝牙断开了,则不再重连
		BluetoothConnectionManager btMgr=BluetoothConnectionManager.getInstance();
		if(!btMgr.isBluetoothEnabled()){
			return false;
		}
    	if(DeviceUpgradeStatus.CONNECT_DEVICE==upgradeStatus
    			||DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE==upgradeStatus)
    	{
    		// Counts 0 through 4 allow a retry. reconnect increments the count, which
    		// gives at most five reconnect attempts, and only while connecting.
    		if(reconnectCount<=4){
    			return true;
    		}
    	}
		return false;
	}
	/**
	 * Removing the queued runnable first keeps at most one delayed reconnect pending, and a retry
	 * fires 5000 ms later. Without a retry, the status picks the outcome: a drop while still
	 * connecting or upgrading fails with 24, or with 23 after release when Bluetooth is off.
	 * UPGRADE_SUCCESS is reported again here. ENTER_UPGRADE_MODE ends with onUpgradeAborted.
	 */
	final void onDisconnected() 
	{
		handler.removeCallbacks(reconnectRunnable);
		if (shouldReconnect()) 
		{
			handler.postDelayed(reconnectRunnable, 5000);
		}else
		{
			String path=super.getCommandName();
			printLogMessage(getGeneralLogInfo(macAddress, path, LogLevel.Abnormal_Disconnect, null, true));
			if(DeviceUpgradeStatus.ENTER_UPGRADE_MODE!=upgradeStatus&&DeviceUpgradeStatus.UPGRADE_SUCCESS!=upgradeStatus)
			{
				//异常断开,则标记升级失败
				int errorCode=24;
				if(!BluetoothConnectionManager.getInstance().isBluetoothEnabled())
				{
					errorCode=23;
					release();
				}
				// Return skips the reset to FREE below.
				setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,errorCode);
				return;
			}
			if(DeviceUpgradeStatus.UPGRADE_SUCCESS==upgradeStatus)
			{
				// The activate acknowledgement sets UPGRADE_SUCCESS without notifying, so
				// listeners first hear of success here.
				setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_SUCCESS,0);
			}
			// connect and connectByAddress refuse to start unless operatingStatus is FREE, so this
			// reset allows another attempt.
			operatingStatus=OperatingStatus.FREE;
			if(getStatusListener()!=null&&DeviceUpgradeStatus.ENTER_UPGRADE_MODE==upgradeStatus)
			{
				getStatusListener().onUpgradeAborted(macAddress);
			}
		}
		
    }
	
	/**
	 * Posts only when the percentage rises, so repeats and backward steps are dropped. The message
	 * carries arg1 3 and the percent in arg2, and handleMessage delivers it on the handler's
	 * thread.
	 */
	void updateProgress(int size,int total,int current) 
	{
		int percent=FeatureParser.calculatePercent(total, current);
		if(super.progress!=percent&&super.progress<percent)
		{
			super.progress=percent;
			Message message = handler.obtainMessage();
			message.arg1 = 3;// 进度更新
			message.arg2 = super.progress;
			handler.sendMessage(message);
		}
		
	}
	/**
	 * Sends the write for one step of the flow. A null state fails with code -1 and cancels, and
	 * any state without a case below also cancels.
	 */
	void handleState(OperationState state) {
		if (null == state) {
			String message = "failed to handle working flow,program exception....";
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, false));
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,-1);
			disconnectWith(DisconnectStatus.CANCEL);
			return;
		}
		switch (state) {
		case SET_INDICATE_FOR_CHARACTERISTICS:
		{
			// Per-connection flags are cleared here, so each new link starts the login and
			// acknowledgement checks afresh.
			loginReceived=false;
			confirmPending=false;
			imageSizeAcked=false;
			// On a device already in upgrade mode over the UPGRADE protocol, a null filter is
			// passed; otherwise a list holding only "1531".
			if(DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE==upgradeStatus&&(ProtocolType.UPGRADE==protocolType))
			{
				enableCharacteristics(null, gattProfile.getCharacteristics());
			}else
			{
				List commList=new ArrayList();
				commList.add("1531");
				enableCharacteristics(commList, gattProfile.getCharacteristics());
			}
		} 
			break;
		case WAITING_TO_RECEIVE_DATA:
			Logger.log(this,"waiting to receive the measure data ...", 2);
			break;
		case WRITE_UPGRADE_MODE_TO_DEVICE:
		{
			// Reporting ENTER_UPGRADE_MODE here means a later disconnect ends with
			// onUpgradeAborted rather than a failure.
			setUpgradeStatus(DeviceUpgradeStatus.ENTER_UPGRADE_MODE,0);
			loginReceived=false;
			executeNextCommand();
		} 
			break;
		case WRITE_START_DFU_COMMAND:
		{
			// Only the low byte of firmwareIndex is sent; index 4 gives the command {0x01, 0x04}.
			byte upgradePath=(byte)firmwareIndex;
			byte[] value = { 0x01, upgradePath };//enter dfu mode
			writeCharacteristic(value,  BleUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} 
			break;
			
		case WRITE_IMAGE_SIZE_COMMAND:
		{
			Logger.log(this,"upgrade Process >> write image size and check model to device.....", 3);
		
			// Right-pads the model with spaces to 8 characters; longer models are sent whole.
			// imageModel must be set by setImageInfo first, or length() throws.
			String model_ex=imageModel;
			int sub=8-model_ex.length();
			for(int i=0;i<sub;i++)
			{
				model_ex=model_ex+" ";
			}
			byte[] model_value=model_ex.getBytes();
			// The buffer is little-endian before asIntBuffer is made, so the view writes in that
			// order. Size 0x00012345 with model "AB12" yields 45 23 01 00 followed by "AB12" and
			// four spaces, 12 bytes in all.
			ByteBuffer buffer = ByteBuffer.allocate(4);
		    buffer.order(ByteOrder.LITTLE_ENDIAN); 
		    buffer.asIntBuffer().put(imageSize);
			byte[] sizeBuffer = buffer.array(); 
			int length=sizeBuffer.length+model_value.length;
			byte[] value = new byte[length];
			System.arraycopy(sizeBuffer, 0, value, 0, sizeBuffer.length);
			System.arraycopy(model_value, 0, value, sizeBuffer.length, model_value.length);
			writeCharacteristic(value,  BleUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} 
			break;
		case WRITE_INIT_DFU_COMMAND:
		{
			Logger.log(this,"write init data to device.....", 3);
			// Copies the low two bytes of little-endian 6 after the opcode, so the command is
			// {0x08, 0x06, 0x00}.
			byte[] value = new byte[3];
		    value[0] = 0x08;
		    ByteBuffer p_data = ByteBuffer.allocate(4);
		    p_data.order(ByteOrder.LITTLE_ENDIAN); 
		    p_data.asIntBuffer().put(6);
		    byte[] m_data = p_data.array(); 
		    System.arraycopy(m_data, 0, value, 1, 2);
			writeCharacteristic(value,  BleUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} 
			break;
			
		case WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND: 
		{
			byte[] value = new byte[1];// 0x03 : Receive firmware image
		    value[0] =3;
			writeCharacteristic(value,  BleUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} 
			break;
		case WRITE_FILE_DATA_TO_DEVICE:
		{
			Logger.reset();
			frameSendPaused=false;
			// Computed before the removal below, so the first frame reports frame 0 and 0 percent
			// progress. With 200 frames and 150 still queued, the current frame is 50.
			int currentFrame=frameCount-frameQueue.size();
			String message="hex file frame count:"+frameCount+"; current frame number:"+currentFrame;
			Logger.log(this,message, 3);
			updateProgress(imageSize,frameCount,currentFrame);
			// frameQueue must be non-empty here; handleWriteResponse only re-enters this state
			// while frames remain.
			byte[] data = (byte[]) frameQueue.remove(0);
			writeCharacteristic(data,  BleUuids.DEVICE_DFU_PACKET_UUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		} 
			break;
		case WRITE_VALIDATE_FIRMWARE_COMMAND: {
			byte[] value = new byte[1];// 0x04 :validate firmware 
	        value[0] =4;
			writeCharacteristic(value,  BleUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} 
			break;
		case WRITE_ACTIVATE_AND_RESET_COMMAND: {
			byte[] value = new byte[1];// 0x05 :Activate and Reset 
	        value[0] =5;
			writeCharacteristic(value,  BleUuids.DEVICE_DFU_CONTROL_POINT_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		} 
			break;
		default:
		{
			disconnectWith(DisconnectStatus.CANCEL);
			return;
		}
		}
	}
    /**
     * Once the status is UPGRADE_FAILURE, later calls change nothing and notify no one, so the
     * first error code reported stays final.
     */
    void setUpgradeStatus(DeviceUpgradeStatus status,int errorCode)
    {
    	//防止执行过错误升级后,再完成升级完成操作
    	if(DeviceUpgradeStatus.UPGRADE_FAILURE!=upgradeStatus)
    	{
    		upgradeStatus=status;
    		if(getStatusListener()!=null)
    		{
    			getStatusListener().onStatusChanged(this, macAddress, status, errorCode);
    		}
    	}
    }
	/**
	 * Each item's text has its square brackets removed, then is written as a response command to
	 * the WeChat write characteristic. A null or empty list writes nothing.
	 */
	private void sendCommandList(List list,GattStatus gattStatus)
	{
		if(list==null||list.size()<=0)
		{
			return;
		}
		UUID serviceUuid=BleUuids.PEDOMETER_SERVICE_UUID_WECHAT;
		UUID characteristicUuid=BleUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID; 
		int writeType=BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		for(int i=0;i<list.size();i++)
		{
			String item=list.get(i).toString();
			item=item.replace("[", "");
			item=item.replace("]", "");
			writeCharacteristic(item, serviceUuid, characteristicUuid, writeType, PacketProfile.PACKET_RESPONSE_COMMAND, gattStatus);
		}
	}
	/**
	 * Write acknowledgements only move past the image size step when this is already true; cleared
	 * on indicate setup.
	 */
	boolean imageSizeAcked=false;
	/**
	 * Replaced on every connect with one bound to the new address.
	 */
	A5ProtocolWorker gattHelper;
	/**
	 * Gates the step after the last frame; cleared when the init command is acknowledged.
	 */
	boolean initConfirmed;
	/**
	 * Cleared each time a frame is sent; on every sixth acknowledgement the next frame goes out
	 * only if this is true.
	 */
	boolean frameSendPaused;
	int imageSize;
	int frameCount;
	/**
	 * Set to null on each connect; the image size step waits until it holds frames and imageSize
	 * is positive.
	 */
	List frameQueue;
	ProtocolType protocolType;
	/**
	 * Counts acknowledged frame writes across the whole transfer; never reset in this class.
	 */
	int sentFrameCounter;
	private int firmwareIndex;
	private String imageModel;
	/**
	 * Advances the flow on each write acknowledgement. After the start command, the next step must
	 * be image size, or the link is cancelled. An acknowledgement in any state without a branch,
	 * validate included, changes nothing.
	 */
	void handleWriteResponse(byte[] value, UUID targetUuid) 
	{
		if (operationState==OperationState.WRITE_START_DFU_COMMAND)
		{
			operationState = nextStep();
			if(operationState!=OperationState.WRITE_IMAGE_SIZE_COMMAND)
			{
				disconnectWith(DisconnectStatus.CANCEL);
			}else if(frameQueue!=null&&frameQueue.size()>0&&imageSize>0)
			{
				// Sends the size only once the parsed file is ready; otherwise it logs and the
				// state stays at image size.
				handleState(operationState);
			}else
			{
				String message = "Waiting for hex file processor.....,";
				Logger.log(this,message, 3);
			}
		}else if(operationState==OperationState.WRITE_IMAGE_SIZE_COMMAND)
		{
			operationState = nextStep();
		    if(imageSizeAcked)
		    {
		    	handleState(operationState);
		    }
		}
		else if(operationState==OperationState.WRITE_INIT_DFU_COMMAND)
		{
			initConfirmed=false;
			handleState(nextStep());
		}
		else if(operationState==OperationState.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND)
		{
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADING,0);
			handleState(nextStep());
		}
		else if(operationState==OperationState.WRITE_FILE_DATA_TO_DEVICE)
		{
			if(frameQueue.size()>0)
			{
				sentFrameCounter++;
				// Acknowledgements 1 to 5 send the next frame at once, while ack 6, 12 and so on
				// send only when frameSendPaused is true.
				if(sentFrameCounter>0&&sentFrameCounter%6==0)
				{
					//如果暂停了,则继续发数据
					if(frameSendPaused)
					{
						handleState(operationState);
					}
				}else
				{
					handleState(operationState);
				}
			}else
			{
				Logger.finish();
				operationState=nextStep();
				// With the queue drained, the state moves on, and the next command is sent only if
				// initConfirmed is set.
				if(initConfirmed)
				{
					handleState(operationState);
				}
			}
		}else if(operationState==OperationState.WRITE_ACTIVATE_AND_RESET_COMMAND)
		{
			//判断是否写入响应成功
			if(value!=null&&5!=value[0])
			{
				String message = "resend activate and reset command...";
				printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Program_Exception, null, true));
				handleState(operationState);
			}else
			{
				operationState=nextStep();
				//刷新升级状态
				upgradeStatus=DeviceUpgradeStatus.UPGRADE_SUCCESS;
			}
		}
	}
	@SuppressLint("InlinedApi")
	void writeCharacteristic(byte[] value, UUID characteristicUuid, int writeType) 
	{
		synchronized (this) 
		{
			writeType = 1 == writeType ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
			UUID serviceUuid = null;
			UUID writeUuid=null;
			if(protocolType==ProtocolType.A5||protocolType==ProtocolType.WECHAT_PEDOMETER||protocolType==ProtocolType.WECHAT_CALL_PEDOMETER)
			{
				serviceUuid = BleUuids.PEDOMETER_SERVICE_UUID_WECHAT;
				writeUuid =BleUuids.PEDOMETER_WECHAT_WRITE_CHARACTERISTIC_UUID;
				
			}else if(protocolType == ProtocolType.UPGRADE)
			{
				serviceUuid = BleUuids.DEVICE_DFU_SERVICE_UUID;
				writeUuid=characteristicUuid;
			}
			writeCharacteristic(value, serviceUuid, writeUuid, writeType, PacketProfile.UNKNOWN, GattStatus.UNKNOWN);
			executeNextCommand();
		}
	}
	@SuppressLint("NewApi")
	void disconnectWith(DisconnectStatus status)
	{
		super.closeGatt();
		super.closeGatt();
		reconnectCount = 0;
		if(DisconnectStatus.REQUEST!=status)
		{
			super.notifyDisconnect(status);
		}
		
	}
	/**
	 * 描述:消息上传后帧回校验
	 * 参数:@param message
	 */
	void handleNotify(String message) {
		// Needs at least 16 hex digits once spaces are removed, or substring throws. For "01 02 03
		// 04 27 11 00 05", digits 8 to 12 give command 0x2711 and digits 12 to 16 give version
		// "0005". Only command 0x2711 starts the mode switch; any other disables the "FEC8"
		// characteristic.
		message=message.replace(" ", "");
		int command = Integer.valueOf(message.substring(8, 12), 16);
		String version = message.substring(12, 16);
		List dataList = new ArrayList();
		if (command == 0x2711) {
			List list=PushPacketBuilder.buildUpdateModePackets(version);
			if (list==null||list.size()==0)
			{
				
				disconnectWith(DisconnectStatus.CANCEL);
			} else {
				sendCommandList(list,GattStatus.UNKNOWN);
				loginReceived=true;
				// A repeat login packet, or one arriving outside indicate setup, resends the
				// packets but only logs instead of advancing.
				if(confirmPending&&operationState==OperationState.SET_INDICATE_FOR_CHARACTERISTICS)
				{
					operationState = nextStep();
					if(operationState==OperationState.WRITE_UPGRADE_MODE_TO_DEVICE)
					{
						handleState(operationState);
					}else {
						String message2 = "failed to write upgrade command,program exception...."+super.getCommandName();
						printLogMessage(getGeneralLogInfo(macAddress, message2, LogLevel.Upgrade_Message, null, false));
						disconnectWith(DisconnectStatus.CANCEL);
						return;
					}
				}else
				{
					String message2 = "repeat receive the login packet.....";
					printLogMessage(getGeneralLogInfo(macAddress, message2, LogLevel.Upgrade_Message, null, false));
				}
			}
		} else// 关闭所有订阅通道
		{
			String message2 = "not login packet,close characteristic.....";
			printLogMessage(getGeneralLogInfo(macAddress, message2, LogLevel.Upgrade_Message, null, true));
			List comList=new ArrayList();
			comList.add("FEC8");
			switchCharacteristics(comList, gattProfile.getCharacteristics());
			return;

		}
	}

	@Override
	public String getCommandName() {
		String commandName = null;
		if (OperationState.WRITE_START_DFU_COMMAND == operationState
				|| OperationState.WRITE_IMAGE_SIZE_COMMAND == operationState
				|| OperationState.WRITE_INIT_DFU_COMMAND == operationState
				|| OperationState.WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND == operationState
				|| OperationState.WRITE_VALIDATE_FIRMWARE_COMMAND == operationState
				|| OperationState.WRITE_ACTIVATE_AND_RESET_COMMAND == operationState)// 直接使用uuid写入
		{
			String path = super.getCommandName();
			commandName= path.replace("operating/", "").replace("/command", "");
		}
		return commandName;
	}

	@Override
	public void cancelUpgrade() {
		if(DeviceUpgradeStatus.UPGRADE_SUCCESS!=upgradeStatus)
		{
			LsBleManager.getInstance();
			int bluetoothState=LsBleManager.currentBluetoothState;
			String message = "cancel device upgrade process by user...";
			if(bluetoothState==BluetoothAdapter.STATE_TURNING_OFF||bluetoothState==BluetoothAdapter.STATE_OFF)
			{
				setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
				message = "cancel device upgrade process by bluetooth off...";
			}else {
				setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,26);
			}
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
		}
		release();
		//从连接中移除
		super.closeConnection();
		disconnectWith(DisconnectStatus.REQUEST);
		
	}

	/** The centre that runs this task hears its status, the end of upgrade mode and the progress. */
	public void setStatusListener(UpgradeStatusListener listener)
	{
		this.statusListener=listener;
		this.progressListener=listener;
	}
	UpgradeStatusListener getStatusListener()
	{
		return statusListener;
	}
	/**
	 * Must run before the image size step, which reads both values.
	 */
	public void setImageInfo(int firmwareIndex,String imageModel)
	{
		this.firmwareIndex=firmwareIndex;
		this.imageModel=imageModel;
	}
	@Override
	public String getDeviceAddress() {
		return macAddress;
	}

	@Override
	protected void reconnect() {
		if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled())//无权限连接蓝牙 
		{
			String message = "no permission to reconnect upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
    		disconnectWith(DisconnectStatus.CANCEL);
		}else if(DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE==upgradeStatus)
		{
			prepareReconnect();
			reconnectCount++;
        	String message = "reconnect upgrade device[" + macAddress + "] ;count=" + reconnectCount;
        	printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Reconnect_Message, null, true));
        	operatingStatus=OperatingStatus.FREE;
        	super.connectDevice(macAddress,pendingQueue, connectionCallback, OperatingStatus.UPGRADING);
		}else if(DeviceUpgradeStatus.CONNECT_DEVICE==upgradeStatus)
		{
			prepareReconnect();
			reconnectCount++;
        	String message = "reconnect upgrade device[" + macAddress + "] ;count=" + reconnectCount;
        	printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Reconnect_Message, null, true));
        	operatingStatus=OperatingStatus.FREE;
        	super.connectDevice(macAddress,pendingQueue, connectionCallback, OperatingStatus.ENTER_UPGRADE_MODE);
		}
		else
		{
			String message = "failed to reconnect upgrade device,status error="+upgradeStatus;
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,24);
    		disconnectWith(DisconnectStatus.CANCEL);
		}
	    
		
	}

	@Override
	protected void onConnectTimeout() {
		closeGatt();
        if (!BluetoothConnectionManager.getInstance().isBluetoothEnabled())//无权限连接蓝牙 
        {
        	String message = "connect timeout,failed to upgrade device,ble status error...";
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,23);
    		disconnectWith(DisconnectStatus.CANCEL);
		}else
		{
			cancelTimeout();
			onDisconnected();
        	
		}
	}


	@Override
	public void connect(BluetoothDevice device, Queue pendingQueue, boolean autoConnect, OperatingStatus operateStatus) {
		if(OperatingStatus.FREE!=operatingStatus)
		{
			String message = "no permission to connect device again,status error >>" + operateStatus + "; currentStatus:"
					+ operatingStatus;
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			return;
		}else if(file==null||!file.exists()||!file.isFile())
		{
			String message = "failed to upgrade device,file error...";
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
    		disconnectWith(DisconnectStatus.CANCEL);
    		return;
		}
		this.pendingQueue=new LinkedList(pendingQueue);
		// Cleared so handleWriteResponse waits for the new parse before sending the image size.
		frameQueue=null;
		fileParser.init(file,macAddress);
    	//重置状态
		operatingStatus=operateStatus;
    	// Assigned directly first so a new attempt is not blocked by a failure latched from an
    	// earlier one; the setUpgradeStatus call then reports it.
    	upgradeStatus=DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
    	if(OperatingStatus.ENTER_UPGRADE_MODE==operateStatus)
    	{
    		upgradeStatus=DeviceUpgradeStatus.CONNECT_DEVICE;
    	}
    	setUpgradeStatus(upgradeStatus,0);
    	macAddress=device.getAddress();
		gattHelper=new A5ProtocolWorker(macAddress, gattCallback);
    	super.connectDevice(macAddress, pendingQueue, connectionCallback, operateStatus);
	}

	@Override
	public void connectByAddress(String deviceAddress, Queue pendingQueue, OperatingStatus operateStatus) {
		if(OperatingStatus.FREE!=operatingStatus)
		{
			String message = "no permission to connect again,status error >>" + operateStatus + "; currentStatus:"
					+ operatingStatus;
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			return;
		}else if(file==null||!file.exists()||!file.isFile())
		{
			String message = "failed to upgrade device,file error...";
			printLogMessage(getGeneralLogInfo(macAddress, message, LogLevel.Upgrade_Message, null, true));
			setUpgradeStatus(DeviceUpgradeStatus.UPGRADE_FAILURE,2);
    		disconnectWith(DisconnectStatus.CANCEL);
    		return;
		}
		// A copy is kept so that reconnect can reuse the original queue.
		this.pendingQueue=new LinkedList(pendingQueue);
		frameQueue=null;
		fileParser.init(file,macAddress);
    	//重置状态
		operatingStatus=operateStatus;
    	upgradeStatus=DeviceUpgradeStatus.CONNECT_UPGRADE_MODE_DEVICE;
    	if(OperatingStatus.ENTER_UPGRADE_MODE==operateStatus)
    	{
    		upgradeStatus=DeviceUpgradeStatus.CONNECT_DEVICE;
    	}
    	setUpgradeStatus(upgradeStatus,0);
    	this.macAddress=deviceAddress;
		gattHelper=new A5ProtocolWorker(macAddress, gattCallback);
    	super.connectDevice(deviceAddress, pendingQueue, connectionCallback, operateStatus);
	}

	@Override
	protected boolean filterNotification(UUID characteristicUuid, int writeType, byte[] value) {
		if(characteristicUuid!=null)
		{
			int response = (value != null && value.length >= 1) ? HexUtils.byteToInt(value[0]) : 0;
			if(BleUuids.DEVICE_DFU_PACKET_UUID.equals(characteristicUuid)&&1==writeType)//无需响应写的通道
			{
				return false;
			}else if(BleUuids.DEVICE_DFU_CONTROL_POINT_UUID.equals(characteristicUuid)&&17==response)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	@Override
	protected void handleMessage(Message message) {
		//进度更新
		if(message!=null&&progressListener!=null)
		{
			if (3 == message.arg1)
			{
				progressListener.onProgress(macAddress, message.arg2);
			}
		}
		
	}

	@Override
	public int getReconnectCount() {
		return reconnectCount;
	}

	@Override
	public void handlePushMessage(BasePushMessage message) {
		
	}

	@Override
	protected void onReadCharacterTimeout(GattMessage gattMessage) {
		
	}
	@SuppressLint("NewApi")
	@Override
	public void release()
	{
		// The parent's release runs first, then the parser is released.
		super.release();
		// After the first call the parser is null, so a second call skips it.
		if(fileParser!=null)
		{
			fileParser.release();
			fileParser=null;
		}
		
	}
	@Override
	protected void onWriteTimeout(GattMessage gattMessage) {
		
	}

	@Override
	protected void onEnableCharacteristicTimeout(GattMessage gattMessage) {
		
	}

}
