/*
 * Runs the pairing handshake with a BLE device as a step machine: each OperationState is acted on
 * by executeStep(), and nextStep() picks the following state. Control moves forward from three
 * places: advanceAfterWrite() after a packet is written, onCharacteristicStatus() after
 * notifications are enabled, and savePassword()/saveRandomNumber() when device data arrives. Some
 * steps only record the next state and wait for an outside call; bindUser(), for example, resumes
 * WRITE_BIND_USER_NUMBER. The flags and byte buffers that gate these joins are cleared by
 * resetState(), which connectByAddress() runs before every connection attempt. handleDisconnect()
 * ends each run, success or failure, and reports the outcome to the event listener.
 */
package com.calrovia.ble.connect.session;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Message;

import com.calrovia.ble.core.DeviceEventListener;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.core.user.DeviceUserInfoManager;
import com.calrovia.ble.device.config.BasePushMessage;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.worker.operation.OperationState;
import com.calrovia.ble.worker.operation.StepQueueFactory;
import com.calrovia.ble.bean.DeviceUserInfo;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerAlarmClock;
import com.calrovia.ble.bean.PedometerUserInfo;
import com.calrovia.ble.bean.WeightUserInfo;
import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.bean.constant.DeviceConfigInfoType;
import com.calrovia.ble.bean.constant.DeviceConnectState;
import com.calrovia.ble.bean.constant.DeviceUnit;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.DisconnectStatus;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProductUserInfoType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bluetooth.BluetoothConnectionManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.connection2.BaseDeviceConnection;
import com.calrovia.ble.connection2.ConnectCallback;
import com.calrovia.ble.sleep.ByteParser;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;
import com.calrovia.ble.worker.DeviceCommandEncoder;
import com.calrovia.ble.worker.BleUuids;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint({ "DefaultLocale", "InlinedApi"})
public class PairingDeviceConnection extends BaseDeviceConnection {
	
	 // Compared in onCharacteristicStatus() to decide whether the step machine waits, only records
	 // the next state, or runs the next step.
	 ProtocolType protocolType;
	 // Service that sendPacket() writes to; its UUID text is also shown in the pairing logs.
	 UUID serviceUuid;
	
	// Retry counter. reconnect() raises it, retryReconnect() caps it at 5, and handleDisconnect()
	// sets it back to 0.
	int reconnectCount;
	// Built with this connection and passed to connectDevice() on every attempt.
	private ConnectCallback connectCallback =new PairingListener(this);
	

	// Built with this connection. removePendingTasks() takes it off the handler along with any
	// queued reconnect.
	Runnable timeoutTask =new PairingTimeoutTask(this);
	
	// Four password bytes taken from the device. They stay null until resetState() first runs, and
	// savePassword() ignores input while they are null.
	private  byte[] passwordBytes;
	private  byte[] randomNumber;
	private boolean passwordReceived;
	private  boolean randomNumberReceived;
	// Set when the broadcast-id write completes. Together with randomNumberReceived it decides
	// which of the two events moves the handshake on.
	private boolean broadcastIdWritten;
	private  List<DeviceUserInfo> userInfoList;
	private  String userName;
	private  int userNumber;
	// Defaults to -1, and only WRITE_UNBIND_USER_NUMBER reads it.
	private  int userNumberToDelete;
	

	@Override
	protected void onWriteTimeout(GattMessage message) {
	}
	
	

    // Sets the address twice: super(macAddress), then init() with the device info and context.
    // Until a request is queued, no request or command is pending.
    public PairingDeviceConnection(final String macAddress,final LsDeviceInfo deviceInfo, Context context){
    	super(macAddress);
    	super.init(macAddress, deviceInfo, context);
    	
    	this.reconnectCount=0;
    	this.pendingRequest=null;
    	this.pendingCommand=null;
    }
    
    // Sets every per-attempt flag, buffer and user list back to its starting value, so nothing
    // from an earlier attempt can meet the join conditions in saveRandomNumber(), savePassword()
    // or onCharacteristicStatus().
    private void resetState(){
    	 this.characteristicsEnabled = false;
    	 this.characteristicsEnabled=false;
    	 this.passwordReceived=false;
    	 this.passwordBytes=new byte[4];
    	 this.randomNumber=new byte[4];
		 this.userInfoList=new ArrayList<DeviceUserInfo>();
		 this.userNumber=0;
		 this.userNumberToDelete=-1;
		 this.randomNumberReceived=false;
		 this.broadcastIdWritten=false;
    }
    
    
    @Override
	public void disconnect() {
    	// Cancels the timeout and reconnect tasks first, so neither can fire once the GATT link is
    	// being closed.
    	removePendingTasks();
    	cancelTimeout();
    	super.disconnectGatt();
    	// REQUEST status makes handleDisconnect() skip notifyDisconnect(). A pairing still in
    	// progress is reported as a failure all the same.
    	handleDisconnect(DisconnectStatus.REQUEST);
	}
    
    
    
    
    
    final void removePendingTasks()
    {
    	if(this.handler!=null)
    	{
    		this.handler.removeCallbacks(this.timeoutTask);
            this.handler.removeCallbacks(this.reconnectRunnable);
    	}
    	
    }
    
   
    final  void retryReconnect() {
    	// Up to 5 retries, each posted 1000 ms later. The count only grows in reconnect() and is
    	// reset to 0 by handleDisconnect().
    	if(this.reconnectCount<5){
    		printLogMessage(getPrintLogInfo("reconnect device with count="+this.reconnectCount, 1));
    		this.handler.postDelayed(this.reconnectRunnable, 1000);
    	}else{
    		printLogMessage(getPrintLogInfo("failed to reconnect device with count="+this.reconnectCount, 1));
    		// CANCEL sends the disconnect notice and sets reconnectCount back to 0. The
    		// DISCONNECTED state is then reported directly to the listener.
    		this.handleDisconnect(DisconnectStatus.CANCEL);
    		this.operatingStatus = OperatingStatus.FREE;
    		if(this.getEventListener()!=null)
    		{
    			this.getEventListener().onConnectStateChanged(this.getDeviceKey(),DeviceConnectState.DISCONNECTED,this);
    		}
    	}
  
	}
    
    
    // Tells the listener which stored user settings apply to this device. Type "04" reports
    // pedometer user info. Types "01" and "02" report weight user info, plus vibration/voice
    // settings when any are stored. Any other type reports nothing.
    private void sendUserInfo(){
		DeviceEventListener listener =this.getEventListener();
		if(listener!=null)
		{
			String deviceType=deviceInfo.getDeviceType();
			if(deviceType.equals("04"))
			{
				PedometerUserInfo setting=DeviceUserInfoManager.getInstance().getPedometerUserInfo(deviceInfo.getMacAddress());
				if(setting!=null)
					listener.onDeviceUserInfoUpdated(deviceInfo,setting.getDeviceId(), ProductUserInfoType.PEDOMETER_USER_INFO);
			}else if(deviceType.equals("02")||deviceType.equals("01"))
			{
				WeightUserInfo userInfo=DeviceUserInfoManager.getInstance().getWeightUserInfo(deviceInfo.getMacAddress());
				if(userInfo!=null)
					listener.onDeviceUserInfoUpdated(deviceInfo,userInfo.getDeviceId(), ProductUserInfoType.WEIGHT_USER_INFO);
				
				if(DeviceUserInfoManager.getInstance().getVibrationVoiceSetting(deviceInfo.getMacAddress())!=null)
					this.getEventListener().onDeviceUserInfoUpdated(deviceInfo,userInfo!=null?userInfo.getDeviceId():deviceInfo.getDeviceId(), ProductUserInfoType.VIBRATION_VOICE);
			}
		}
    }
    
    // Runs after each packet write to decide what happens next for the step just written. Most
    // states go straight on to the next step. Some only store the next state and wait for a later
    // event or call.
    final void advanceAfterWrite()
	{
    	
    	
		if(this.operationState==OperationState.WRITE_BROADCAST_ID)
		{
			 // the next step needs both the written broadcast id and the received random number
			 this.broadcastIdWritten=true;
	    	 if(this.randomNumberReceived&&this.broadcastIdWritten)
	    	 {
	    		 // This branch runs only if the random number arrived before the write finished.
	    		 // Otherwise saveRandomNumber() moves the handshake on when the number arrives.
	    		 this.executeStep( this.nextStep());
	    	 }
		}else if(this.operationState==OperationState.WRITE_XOR_RESULTS)
		{
			 OperationState nextState =this.nextStep();
			 if(nextState==(OperationState.WRITE_BIND_USER_NUMBER))
			 {
					// waits for bindUser() to supply the user number
					Logger.log(this,"Pro(A3)-Pair,service uuid-"+this.serviceUuid.toString().substring(4, 8),3);	
					// The step is only recorded here. bindUser() runs it after it checks and
					// stores the user number and name.
					this.operationState=nextState;
			 }else{
					Logger.log(this,"Pro(A2)-Pair,service uuid-"+this.serviceUuid.toString().substring(4, 8),3);	
					this.executeStep(nextState );
			 }
			 
		}else if(this.operationState==OperationState.WRITE_USER_INFO)
		{
			sendUserInfo();
			this.executeStep(this.nextStep() );
		}
		else if(this.operationState==OperationState.WRITE_VIBRATION_VOICE)
		{
			sendUserInfo();
			this.executeStep(this.nextStep() );
		}

		else if(this.operationState==OperationState.WRITE_ALARM_CLOCK)
		{
			PedometerAlarmClock clock =DeviceUserInfoManager.getInstance().getPedometerAlarmClock(this.deviceInfo, OperatingStatus.PAIRING);
			DeviceEventListener listener =this.getEventListener();
			if(listener!=null&&clock!=null)
				listener.onDeviceUserInfoUpdated(this.deviceInfo,clock.getDeviceId(), ProductUserInfoType.PEDOMETER_ALARM_CLOCK);
			this.executeStep(this.nextStep() );
		}else if(this.operationState==OperationState.WRITE_UTC_TIME)
		{
			// Compares the device's protocol string with the name of the blood-pressure
			// command-start protocol. On a match the next step is only recorded and not run.
			if(this.deviceInfo.getProtocolType().equals(ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL.toString()))
			{
				this.operationState=this.nextStep();
			}else{
				this.executeStep(this.nextStep() );
			}
			
		}
		else if(this.operationState==OperationState.WRITE_DISCONNECT)
		{
			// The timeout and reconnect tasks are removed, and the next state is stored without
			// being run, so the flow stops here until a disconnect or another call moves it on.
			this.removePendingTasks();
			this.operationState=this.nextStep();
		}
		else if(this.operationState==OperationState.WRITE_DELETE_USER_RECORD||this.operationState==OperationState.WRITE_DEVICE_UNIT)
		{
			this.operationState=this.nextStep();
		}else{
			this.executeStep(this.nextStep());
		} 
		
	}
    
    
    
    // Acts on one step. Write steps send a packet and then wait for advanceAfterWrite(). Steps
    // with nothing to send move straight on by calling themselves with nextStep(), so several of
    // them can run in a row within one call.
    void executeStep(OperationState step) {
    	switch(step){
			case READ_DEVICE_INFO:
				// If no device information needs to be read, this step is skipped and the next one
				// runs at once.
				if( this.isReadInfoRequired()){
					super.readCharacteristics(null);
				}else{
					this.executeStep(this.nextStep());
				} 
				break;
				
			case RECEIVE_PASSWORD:
				// Saves the four bytes taken in by savePassword() as hex text on the device info,
				// where WRITE_XOR_RESULTS reads them.
				this.deviceInfo.setPassword(HexUtils.toHexString(this.passwordBytes));
				this.executeStep( this.nextStep());
				break;
				
			case SET_NOTIFY_FOR_CHARACTERISTICS:
				// The flag is cleared before enabling, so onCharacteristicStatus() moves on only
				// after it is set again while this step is under way.
				this.characteristicsEnabled = false;
				super.enableCharacteristics( null, gattProfile.getCharacteristics());
				break;
								
			case OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE:
				this.characteristicsEnabled = false;
				super.enableCharacteristics( null, gattProfile.getCharacteristics());
				break;
				
			case WRITE_BROADCAST_ID:
				byte[] broadcastId=null;
				// A missing or empty broadcast id gets a new command from the encoder. Bytes 1 to
				// 4 of that command are kept as the device's broadcast id in hex, so later runs
				// send the same id.
				if(this.deviceInfo.getBroadcastID()==null||this.deviceInfo.getBroadcastID().length()<=0){
					// a new broadcast id is generated and kept on the device info
					broadcastId=DeviceCommandEncoder.createBroadcastIdCommand();
					this.deviceInfo.setBroadcastID(HexUtils.toHexString(new byte[]{broadcastId[1],broadcastId[2],broadcastId[3],broadcastId[4]}));
				}
				else{
					broadcastId=DeviceCommandEncoder.getBroadcastIdCommand(this.deviceInfo.getBroadcastID());
				}
			    this.sendPacket(broadcastId);
				break;
				
			case RECEIVE_RANDOM_NUMBER:
				this.executeStep( this.nextStep());
				break;
				
			case WRITE_XOR_RESULTS:
				String password=this.deviceInfo.getPassword();
				// The password and the random number are combined by the encoder. If either is
				// null, the pairing is cancelled and no packet is sent.
				if(password!=null&&this.randomNumber!=null)
				{
					byte[] packetData =DeviceCommandEncoder.getXorResultCommand(password, randomNumber);
					this.sendPacket(packetData);
				}else{
					this.handleDisconnect(DisconnectStatus.CANCEL);
				}
				break;
				
			case WRITE_BIND_USER_NUMBER:
				// Uses the number and name that bindUser() stored just before it ran this step.
				this.sendPacket(DeviceCommandEncoder.getBindUserCommand(this.userNumber, this.userName));
				break;
				
			case WRITE_UNBIND_USER_NUMBER:
				this.sendPacket(DeviceCommandEncoder.getUnbindUserCommand(this.userNumberToDelete));
				break;
			
			case WRITE_USER_INFO:
				 byte[] commandData =pendingCommand.toBytes(); 
				 // While pairing, a command longer than 3 bytes gets byte 2 replaced by the bound
				 // user number. For example, userNumber 2 sets commandData[2] to 2. A user number
				 // of 0 leaves the command unchanged.
				 if(OperatingStatus.PAIRING==this.operatingStatus&&commandData!=null&&commandData.length>3)
				 {
					 if(this.userNumber!=0)
					 {
						 commandData[2]=(byte)this.userNumber;
					 }
				 }
				 this.sendPacket(commandData);
				 break;
				 
			case WRITE_ALARM_CLOCK:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_UTC_TIME:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_DISCONNECT:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_DELETE_USER_RECORD:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_DEVICE_UNIT:
				// The unit is MMHG by default. It becomes KPA only when the stored unit text
				// matches KPA's name, ignoring case.
				DeviceUnit deviceUnit=DeviceUnit.MMHG;
				if(DeviceUnit.KPA.toString().equalsIgnoreCase(this.deviceInfo.getDeviceUnit()))
				{
					deviceUnit=DeviceUnit.KPA;
				}
				this.sendPacket(DeviceCommandEncoder.getDeviceUnitCommand(deviceUnit.getUnitValue()));
				break;
				

			case WAITING_FOR_DISCONNECT:
				// If a unit was configured, this run is taken to be a unit update and is reported
				// that way. Otherwise it is reported as a clear of user records. Either way the
				// result passed is 0.
				if(this.deviceInfo.getDeviceUnit()!=null&&this.deviceInfo.getDeviceUnit().length()>0)
				{
					this.notifyDeviceUnitUpdated(0);
				}else{
					this.notifyClearUserRecords(0);
				}
				break;
				
				
			case WRITE_VIBRATION_VOICE:
				this.sendPacket(pendingCommand.toBytes());
				break;
			
			case WRITE_CURRENT_STATE_FOR_PEDOMETER_A2:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			// No packet is sent here. The step only moves on.
			case WRITE_START_MEASURE_COMMAND_TO_DEVICE:
				this.executeStep(this.nextStep());
				break;
				
			case WRITE_USER_MESSAGE_TO_PEDOMETER:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_CURRENT_STATE_TO_PEDOMETER:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_TARGET_STATE_TO_PEDOMETER:
				this.sendPacket(pendingCommand.toBytes());
				break;
				
			case WRITE_UNIT_CONVERSION_TO_PEDOMETER:
				this.sendPacket(pendingCommand.toBytes());
				break;
			// Sends the stored user-info callbacks once the pedometer writes are done, then goes
			// on to the next step.
			case WRITE_PEDOMETER_USER_INFO_DONE:
				sendUserInfo();
				this.executeStep(this.nextStep());
				break;	
				
			case WRITE_BROADCAST_ID_ON_SYNC:
				byte[] packetData=null;
				if(this.deviceInfo.getBroadcastID()!=null&&this.deviceInfo.getBroadcastID().length()>0){
					packetData=DeviceCommandEncoder.getBroadcastIdCommand(this.deviceInfo.getBroadcastID());
				}
				this.sendPacket(packetData);
				break;
				
			case PROCESSING_PAIRED_RESULTS:
				Logger.log(this,"Done!the pairing is successful.",1);
				// Puts this connection's address and the bound user number on the device info
				// before it is reported with result 0, which means success.
				deviceInfo.setMacAddress(macAddress);
				deviceInfo.setDeviceUserNumber(this.userNumber);
				notifyPairResult(deviceInfo,0);
				break;
				
			case WAITING_TO_RECEIVE_DATA:
				Logger.log(this,"waiting to receive the measure data ...",2);
				break;
				
			default:
			   // Any state this switch does not handle ends the session with CANCEL.
			   handleDisconnect(DisconnectStatus.CANCEL);
				break;
		} 
	}
    

	// Result 0 means success, and any other value means failure. Either way the operating status
	// goes back to FREE, so a new connectByAddress() is accepted.
	void notifyPairResult(LsDeviceInfo deviceInfo, int result){
		String descrip="call back paired results >> failure";
		 boolean succ=false;
		 if(result==0) {
			  descrip="call back paired results >> success";
			  succ=true;
		 }
		    printLogMessage(this.getGeneralLogInfo(macAddress, descrip, LogLevel.Pair_Results, null, succ));
			if(getEventListener()!=null){
				getEventListener().onPairResults(deviceInfo, result);
			}
			operatingStatus = OperatingStatus.FREE;
	}
    
    
    
    // Called once notifications are set up, with behaviour that depends on the protocol. A
    // blood-pressure command-start device records that it is waiting for the start-measure step.
    // Kitchen and generic-fat devices only record the next state. Other devices move on only while
    // pairing, and only once the password has also arrived.
    void onCharacteristicStatus(CharacteristicStatus status) {
    			if(this.protocolType==ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL){
					OperationState nextState =this.nextStep();
		    		if(nextState==OperationState.WRITE_START_MEASURE_COMMAND_TO_DEVICE)
		    		{
						Logger.log(this,"waiting for start to measuring,service uuid-"+UuidUtils.formatUuid(this.serviceUuid),3);	
		    			this.operationState=nextState;
		    		}
				}
				if(this.protocolType==ProtocolType.KITCHEN_PROTOCOL||this.protocolType==ProtocolType.GENERIC_FAT)
				{
					this.operationState=this.nextStep();
				}
				else if( OperatingStatus.PAIRING==this.operatingStatus&&this.passwordReceived&&this.characteristicsEnabled){
					// The flag is cleared before the step runs, so a repeated status callback
					// cannot run the next step twice.
					this.characteristicsEnabled=false;
					this.executeStep(this.nextStep());
				} 
	}
    
    @Override
	protected void onEnableCharacteristicTimeout(GattMessage message) {
	}
    
    @Override
	protected void onReadCharacterTimeout(GattMessage message) {
	}
    
    
    // Copies bytes 1 to 4 of the packet, skipping byte 0. For example, a packet [h, a, b, c, d]
    // stores [a, b, c, d].
    void saveRandomNumber(byte[] data) {
        this.randomNumber[0]=data[1];
        this.randomNumber[1]=data[2];
        this.randomNumber[2]=data[3];
        this.randomNumber[3]=data[4];
        this.randomNumberReceived = true;
    	 // Moves on only if the broadcast-id write has already completed and the state is still
    	 // WRITE_BROADCAST_ID. Otherwise advanceAfterWrite() moves on when that write finishes.
    	 if(OperatingStatus.PAIRING==this.operatingStatus&&this.operationState == OperationState.WRITE_BROADCAST_ID&&this.broadcastIdWritten&&this.randomNumberReceived)
    	 {
    		 this.executeStep(this.nextStep());
    	 }
	}
	
	// Looks for a user with this number in the list reported by the device. Numbers larger than
	// the list size are rejected without searching: with 2 users listed, number 3 returns false.
	private boolean hasUserNumber(int userNumber) {
		if(this.userInfoList!=null&&this.userInfoList.size()>0)
		{
			if(userNumber>this.userInfoList.size())
			{
				return false;
			}
			Iterator<DeviceUserInfo> iterator=this.userInfoList.iterator();
			while (iterator.hasNext()) {
				DeviceUserInfo userInfo= iterator.next();
				if(userInfo.getUserNumber()==(userNumber))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isValidUser(int userNumber,String userName)
	{
		// Numbers 0 and -1 are rejected, as is any number the device did not report. Names must be
		// non-null and at most 16 characters long.
		if(userNumber==-1||userNumber==0||(!this.hasUserNumber(userNumber)))
		{
			Logger.log(this,"Error,userNumber is inValid:"+userNumber,1);
			return false;
		}else if(userName==null||userName.length()>16)
		{
			Logger.log(this,"Error,userName is inValid:"+userName,1);
			return false;
		}else{
			return true;
		}
	}

	
	// Only a result greater than 0 counts as success in the log. The listener gets the raw result,
	// and the status goes back to FREE.
	void notifyClearUserRecords(int result){
		String descrip="call back clear user records results >> failure";
		 boolean succ=false;
		 if(result>0) {
			  descrip="call back clear user records results  >> success";
			  succ=true;
		 }
		    printLogMessage(this.getGeneralLogInfo(macAddress, descrip, LogLevel.Pair_Results, null, succ));
			if(getEventListener()!=null){
				getEventListener().onDeviceConfigStateChange(macAddress, DeviceConfigInfoType.CLEAR_USER_RECORDS, result);
			}
			operatingStatus = OperatingStatus.FREE;
	}
	
	// Same rule as notifyClearUserRecords(): success only when the result is greater than 0. The
	// result is reported as an UPDATE_DEVICE_UNIT change.
	void notifyDeviceUnitUpdated(int result){
		String descrip="call back device unit update results >> failure";
		 boolean succ=false;
		 if(result>0) {
			  descrip="call back device unit update results  >> success";
			  succ=true;
		 }
		    printLogMessage(this.getGeneralLogInfo(macAddress, descrip, LogLevel.Pair_Results, null, succ));
			if(getEventListener()!=null){
				getEventListener().onDeviceConfigStateChange(macAddress, DeviceConfigInfoType.UPDATE_DEVICE_UNIT, result);
			}
			operatingStatus = OperatingStatus.FREE;
	}
	
	// Every state is recorded. Only CONNECTED_SUCCESS, DISCONNECTED and CONNECTED_FAILED are
	// passed on to the listener.
	void onConnectStateChanged(DeviceConnectState stateconnect) {
		this.updateConnectState(stateconnect);
		if( DeviceConnectState.CONNECTED_SUCCESS==stateconnect||
			DeviceConnectState.DISCONNECTED==stateconnect ||
			DeviceConnectState.CONNECTED_FAILED==stateconnect){
			System.err.println("callback device connect state >>"+stateconnect);
			if(getEventListener()!=null){
				getEventListener().onConnectStateChanged(getDeviceKey(), stateconnect, this);
			}
		} 
	}
    
    
    
    void savePassword(byte[] values) {
		if(this.passwordBytes==null||values==null)
		{
			return;
		}	
		// A password is accepted only during pairing while notifications are being enabled. At any
		// other time the session ends with CANCEL.
		if(OperatingStatus.PAIRING!=this.operatingStatus || this.operationState != OperationState.SET_NOTIFY_FOR_CHARACTERISTICS)
		{
			printLogMessage(this.getPrintLogInfo( "failed to save with password,status >>"+this.operatingStatus+"; step >>"+this.getCommandName(),1));
			handleDisconnect(DisconnectStatus.CANCEL);
			return ;
		}         
                    	
        this.passwordBytes[0]=values[1];
        this.passwordBytes[1]=values[2];
        this.passwordBytes[2]=values[3];
        this.passwordBytes[3]=values[4];
        this.passwordReceived = true;
         // Whichever comes last, the password or the completed notification setup, runs the next
         // step. The other path is in onCharacteristicStatus().
         if( this.passwordReceived&&this.characteristicsEnabled)
        {
        	 this.executeStep(this.nextStep());
        } 
	

	
	}
	
	@SuppressLint("NewApi")
	void handleDisconnect(DisconnectStatus disconnectStatus) {
		// During pairing, reaching WAITING_FOR_DISCONNECT counts as normal completion and runs
		// that step to report the config result. A disconnect at any other pairing step is
		// reported as a failed pairing.
		if(OperatingStatus.PAIRING==this.operatingStatus)
		{
			if(this.operationState==OperationState.WAITING_FOR_DISCONNECT){
				this.executeStep(this.operationState);
			
			}else{
				printLogMessage(this.getPrintLogInfo("failed to pair device,status error >>"+this.getCommandName(), 1));
				notifyPairResult(this.deviceInfo, -1);
			}
		}
		
		super.closeGatt();
		this.removePendingTasks();
		// Sets the retry count back to 0, so the next connection attempt gets all 5 retries again.
		this.reconnectCount=0;
		if(DisconnectStatus.REQUEST!=disconnectStatus)
			notifyDisconnect(disconnectStatus);
	}
	
	// Adds one user record parsed from a device packet. The full list is sent to the listener once
	// its size equals the device's maximum user count, and only when that count is below 9. For a
	// maximum of 4, the callback fires on the fourth record.
	void addUserInfo(byte[] values)
	{
		int userNumber=ByteParser.parseUserNumber(values);
		DeviceUserInfo userInfo =new DeviceUserInfo(userNumber,ByteParser.parseUserName(values));
		userInfo.setDeviceId(this.deviceInfo.getDeviceId());
		this.userInfoList.add(userInfo);
		
		if(this.userInfoList.size()==this.deviceInfo.getMaxUserQuantity()&&this.userInfoList.size()<9)
		{
			if(getEventListener()!=null){
				getEventListener().onDeviceUserInfo(macAddress,this.userInfoList);
			}
		}
	}

    @SuppressLint("InlinedApi")
	private void sendPacket(byte[] data){
    	  writeCharacteristic(data, this.serviceUuid, BleUuids.DOWNLOAD_INFORMATION_OR_COMMAND_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,PacketProfile.UNKNOWN, GattStatus.UNKNOWN);
    	  this.executeNextCommand();
    }
		
	

	@Override
	protected void reconnect() {
		// With Bluetooth off, no retry is made. The attempt is reported as a failed pairing.
		if(! BluetoothConnectionManager.getInstance().isBluetoothEnabled()){
			printLogMessage(this.getGeneralLogInfo( macAddress,"failed to reconnect device,bluetooth status error..", LogLevel.Reconnect_Message,null, false));
			notifyPairResult( deviceInfo, -1);
			return;
		}
		// The status is set to FREE first, because connectByAddress() turns down any request made
		// while the status is not FREE.
		this.operatingStatus = OperatingStatus.FREE;
		this.reconnectCount+=1;
		String message="reconnect device with count="+this.reconnectCount;
		printLogMessage(this.getGeneralLogInfo( macAddress, message, LogLevel.Reconnect_Message,null, true));
	 	// Each retry builds a new pairing step queue from the device info, so the handshake starts
	 	// again from its first step.
	 	Queue requests =StepQueueFactory.createPairingQueue(this.deviceInfo);
		this.connectByAddress(macAddress, requests, OperatingStatus.PAIRING);
		
	}
    
    @Override
    protected void onConnectionClosed() {
      
    }

	@Override
	public void connectByAddress(String address,Queue requests, OperatingStatus pairingStatus) {
			// Only one session at a time: requests are refused unless the status is FREE. Requests
			// with an invalid address or a null queue are also refused. Both cases are only
			// logged.
			if(OperatingStatus.FREE!=this.operatingStatus){
				String message="failed to send connect device request,status error="+this.operatingStatus;
				printLogMessage(this.getGeneralLogInfo(deviceInfo.getMacAddress(), message, LogLevel.Warning_Message, null, false));
				return ;
			}
			if(!BluetoothAdapter.checkBluetoothAddress(address)||requests==null)
			{
				String message="failed to send connect device request with address="+address;
				printLogMessage(this.getGeneralLogInfo(deviceInfo.getMacAddress(), message, LogLevel.Warning_Message, null, false));
				return ;
			}
			// Clears the per-attempt state before connecting, so values from a failed attempt
			// cannot meet this attempt's join conditions.
			this.resetState();
			BluetoothDevice device=	BluetoothConnectionManager.getInstance().getRemoteDevice(address);
			// The device is registered with the connection manager only when it supports binding.
			if(device!=null&&deviceInfo!=null&&deviceInfo.isSupportedBinding()){
				BluetoothConnectionManager.getInstance().registerDevice(device);
			}
			super.connectDevice(address, requests, this.connectCallback, pairingStatus);
	}

	@Override
	public String getDeviceAddress() {
		return this.macAddress;
	}

	@Override
	public void connect(BluetoothDevice device,  Queue gattRequests, boolean isAutoConnected, OperatingStatus pairingStatus) {
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	public void setEventListener(DeviceEventListener listener) {
		this.eventListener = listener;
	}

	@Override
	public void handlePushMessage(BasePushMessage pushMessage) {
	}

	// Called by the client once the device has listed its users. The user is checked first, then
	// the parked WRITE_BIND_USER_NUMBER step is run. A user that fails the check, or a call made
	// at any other step, ends the session with CANCEL and returns false.
	public boolean bindUser(int userNumber,String userName) {
		if(this.isValidUser(userNumber, userName))
		{
			this.userNumber=userNumber;
			this.userName=userName;
		   if( this.operationState ==OperationState.WRITE_BIND_USER_NUMBER)
			{
			this.executeStep(this.operationState);
			return true;
			} 
			else{
				Logger.log(this,"Error,failed to bind device user -"+getCommandName(),1);
				this.handleDisconnect(DisconnectStatus.CANCEL);
			}
		}else{
			this.handleDisconnect(DisconnectStatus.CANCEL);
		}
		return false;
	}
	
	@Override
	public DeviceConnectState getConnectState() {
		return this.  connectState;
	}

	@Override
	public int getReconnectCount() {
		return this.reconnectCount;
	}

	
	@Override
	public DeviceUpgradeStatus getUpgradeStatus() {
		return null;
	}
    
}
