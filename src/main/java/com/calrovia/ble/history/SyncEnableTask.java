/*
 * A Runnable that acts on one GATT service notice for the owner. For CALL_SERVICE it adds each
 * normalized key to owner.callServiceKeys, skipping nulls and duplicates. For ALL, and only when
 * keys are pending, it clears them and enables the measure-data characteristic on each key of this
 * task's own list.
 */
package com.calrovia.ble.history;

import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.device.PedometerSyncWorker;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.List;

class SyncEnableTask implements Runnable{
	
	final DataReceiveManager owner;
	private final GattServiceType serviceType;
	private final List serviceKeys;
	
	SyncEnableTask(DataReceiveManager owner,GattServiceType serviceType,List serviceKeys){
		this.owner=owner;
		this.serviceType=serviceType;
		this.serviceKeys=serviceKeys;
	}
	
	@Override
	public void run() {
		if(GattServiceType.CALL_SERVICE==serviceType){
			for(String key:(List<String>)serviceKeys){
				String deviceKey=UuidUtils.normalizeKey(key);
				if(deviceKey!=null && !owner.callServiceKeys.contains(deviceKey)){
					owner.callServiceKeys.add(deviceKey);
				}
			}
			return ;
		}
		// Example: if no CALL_SERVICE keys are pending, an ALL notice returns here and enables
		// nothing; any other type always returns here.
		if(owner.callServiceKeys.size()<=0 || GattServiceType.ALL!=serviceType) 
			return ;
		owner.callServiceKeys.clear();
		for(String key:(List<String>)serviceKeys){
			ProtocolHandler worker=owner.getProtocolHandler(key);
			if(worker!=null && worker instanceof PedometerSyncWorker){
				((PedometerSyncWorker)worker).enableMeasureDataCharacteristic();
			}else{		
				// Keys with no handler, or a handler that is not a PedometerSyncWorker, are logged
				// and skipped, and the loop goes on.
				String message="failed to enable data syncing  >> "+worker+"; key="+key;
				owner.printLogMessage(owner.getGeneralLogInfo(null, message, LogLevel.Warning_Message, null, true));
			}
		}
	}

}
