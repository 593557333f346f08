/*
 * Turns raw characteristic values from a connected device into measurement beans. The bean type is
 * chosen by the device type string in deviceInfo and, for scales, by the protocol type and by
 * which characteristic UUID delivered the bytes. parseDeviceData parses the bytes with ByteParser
 * and copies serial, broadcast id and device id from deviceInfo onto the bean. It then hands the
 * bean to notifyResult, which logs and drops a null result or a missing listener before calling
 * listener.onResult with the MAC. weightA2Data and weightA3Data keep a main weight measurement
 * between calls so that a later append-measurement value can be merged into it, so a main frame
 * has to arrive before its append frame.
 */
package com.calrovia.ble.frame;

import android.text.TextUtils;

import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.bean.BloodPressureData;
import com.calrovia.ble.bean.HeightData;
import com.calrovia.ble.bean.KitchenScaleData;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.WeightData_A2;
import com.calrovia.ble.bean.WeightData_A3;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.sleep.ByteParser;

import java.util.UUID;

public class DeviceDataParser extends BaseFrameHandler
{
	private DataListener listener;
	/**
	 * Source of the device type, protocol type and the ids stamped on every result. While it is
	 * null or its device type is empty, parseDeviceData only logs a warning.
	 */
	private LsDeviceInfo deviceInfo;
	/**
	 * Last A2-format main measurement. It is replaced on every frame from the A2 measurement
	 * characteristic and read when an append frame arrives.
	 */
	private WeightData_A2 weightA2Data;
	/**
	 * Last A3 main measurement. A3 append frames are merged only while it is non-null, and it is
	 * not cleared after a result is sent.
	 */
	private WeightData_A3 weightA3Data;
	
	
	public DeviceDataParser(LsDeviceInfo deviceInfo,DataListener listener)
	{
		this.deviceInfo=deviceInfo;
		this.listener=listener;
		weightA2Data=null;
		weightA3Data=null;
	}
	
	public DeviceDataParser(String deviceAddress,DataListener listener)
	{
	}
	
	/**
	 * Returns null without deviceInfo. The value is used both as the log key and as the first
	 * argument of the listener callback.
	 */
	private String getDeviceMac()
	{
		if(deviceInfo==null)
			return null;
		return deviceInfo.getMacAddress();
	}
	
	/**
	 * The null checks run in this order, so a null result is reported even when there is no
	 * listener.
	 */
	private void notifyResult(Object result)
	{
		if(result==null)
		{
			String logInfoLocal="failed to call back parse result,is null...";
			LogLevel level=LogLevel.Warning_Message;
			this.printLogMessage(this.getGeneralLogInfo(this.getDeviceMac(), logInfoLocal, level, null, true));
			return;
		}
		if(listener==null )
		{
			String logInfoLocal="failed to call back parse result,no listener...";
			LogLevel level=LogLevel.Warning_Message;
			this.printLogMessage(this.getGeneralLogInfo(this.getDeviceMac(), logInfoLocal, level, null, true));
			return;
		}
		listener.onResult(getDeviceMac(), result);
	}
	
	
	/**
	 * Device types other than 04, 03, 01, 02, 08 and 09 fall through every branch with neither a
	 * log line nor a callback.
	 */
	public void parseDeviceData(byte[] data,UUID characteristicUUID)
	{
		if(data==null)
		{
			String logInfoLocal="failed to parse device data,is null";
			LogLevel level=LogLevel.Warning_Message;
			this.printLogMessage(this.getGeneralLogInfo(this.getDeviceMac(), logInfoLocal, level, null, true));
			return;
		}
		if(deviceInfo==null||TextUtils.isEmpty(deviceInfo.getDeviceType()))
		{
			String logInfoLocal="failed to parse device data,no device...."+deviceInfo;
			LogLevel level=LogLevel.Warning_Message;
			this.printLogMessage(this.getGeneralLogInfo(this.getDeviceMac(), logInfoLocal, level, null, true));
			return;
		}
		String devType=deviceInfo.getDeviceType();
		if(devType.equals("04"))
		{
			PedometerData result=ByteParser.parsePedometer(data);
			result.setDeviceSn(deviceInfo.getDeviceSn());
			result.setBroadcastId(deviceInfo.getBroadcastID());
			result.setDeviceId(deviceInfo.getDeviceId());
			notifyResult(result);
		}else if(devType.equals("03"))
		{
			HeightData result=ByteParser.parseHeight(data);
			result.setDeviceSn(deviceInfo.getDeviceSn());
			result.setBroadcastId(deviceInfo.getBroadcastID());
			result.setDeviceId(deviceInfo.getDeviceId());
			notifyResult(result);
		}
		else if(devType.equals("01"))
		{
			// A main frame is held in weightA2Data and sent at once only when it carries no append
			// flag. Otherwise the result waits for the append characteristic.
			if(BleUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristicUUID))
			{
				weightA2Data=ByteParser.parseWeightA2(data);
				if(weightA2Data!=null&&!weightA2Data.isHasAppendMeasurement())
				{
					String logInfo="Weight(A2) measure data-no fat data";
					int level=3;
					Logger.log(this, logInfo,level);
					weightA2Data.setDeviceSn(deviceInfo.getDeviceSn());
					weightA2Data.setBroadcastId(deviceInfo.getBroadcastID());
					weightA2Data.setDeviceId(deviceInfo.getDeviceId());
					notifyResult(weightA2Data);
				}
			}else if(BleUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristicUUID))
			{
				// Merges the fat values from this frame into the held main measurement, so it
				// relies on the main frame having been received first.
				String logInfo="Weight(A2) measure data-has fat data";
				int level=3;
				Logger.log(this, logInfo,level);
				WeightData_A2 result=ByteParser.parseAppendA2(weightA2Data, data);
				result.setDeviceSn(deviceInfo.getDeviceSn());
				result.setBroadcastId(deviceInfo.getBroadcastID());
				result.setDeviceId(deviceInfo.getDeviceId());
				notifyResult(result);
			}
		}else if(devType.equals("02"))
		{
			//protocol type is generic fat
			if(ProtocolType.GENERIC_FAT.toString().equalsIgnoreCase(deviceInfo.getProtocolType()))
			{
				// Generic-fat devices handle only the main measurement characteristic, and it is
				// sent at once whatever its append flag says. Frames from other characteristics
				// are ignored.
				if(BleUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristicUUID))
				{
					String logInfo="Fat(Generic_fat) measure data...";
					int level=3;
					Logger.log(this, logInfo,level);
					weightA2Data=ByteParser.parseWeightA2(data);
					weightA2Data.setDeviceSn(deviceInfo.getDeviceSn());
					weightA2Data.setBroadcastId(deviceInfo.getBroadcastID());
					weightA2Data.setDeviceId(deviceInfo.getDeviceId());
					notifyResult(weightA2Data);
				}
			}
			//protocol type is A3
			else if(ProtocolType.A3.toString().equalsIgnoreCase(deviceInfo.getProtocolType())||
					ProtocolType.A3_1.toString().equalsIgnoreCase(deviceInfo.getProtocolType()))
			{
				if(BleUuids.WEIGHT_SCALE_MEASUREMENT_UUID.equals(characteristicUUID))
				{
					weightA3Data=ByteParser.parseWeightA3(data);
					if(weightA3Data==null)
					{
						// Leaves weightA3Data null, so no callback is made for this frame and an
						// A3 append frame cannot take the merge branch below.
						return;
					}
					weightA3Data.setDeviceSn(deviceInfo.getDeviceSn());
					weightA3Data.setBroadcastId(deviceInfo.getBroadcastID());
					weightA3Data.setDeviceId(deviceInfo.getDeviceId());
					String logInfo="Weight(A3) measure data-has append measurement ?"+weightA3Data.isAppendMeasurement()+";impedance="+weightA3Data.getImpedance();
					int level=1;
					Logger.log(this, logInfo,level);
					double impedance=weightA3Data.getImpedance();
					boolean hasFat=weightA3Data.isAppendMeasurement();
					// Both conditions are needed to hold the result back. With impedance 500 and
					// the append flag set, the code waits. With impedance 0 and the append flag
					// set, the measurement is sent now and only the later append frame can carry
					// fat data.
					if(impedance>0&&hasFat)
					{
						String logInfo1="has append measure data,wait for 0x8a22";
						int level1=1;
						Logger.log(this, logInfo1,level1);
						//wait for 0x8a22 callback
					}else
					{
						String logInfo1="no append measure data,return measure data from 0x8a24";
						int level1=1;
						Logger.log(this, logInfo1,level1);
						notifyResult(weightA3Data);
					}
				}
				//计算体脂数据
				// Without a held A3 measurement the append data follows an A2-format one (below).
				else if(BleUuids.WEIGHT_SCALE_APPEND_MEASUREMENT_UUID.equals(characteristicUUID)&&weightA3Data!=null)
				{
					String logInfo="Weight(A3) measure data-has fat data ?"+weightA3Data.isAppendMeasurement()+";";
					int level=3;
					Logger.log(this, logInfo,level);
					WeightData_A3 result=ByteParser.parseAppendA3(weightA3Data, data);
					result.setDeviceSn(deviceInfo.getDeviceSn());
					result.setBroadcastId(deviceInfo.getBroadcastID());
					result.setDeviceId(deviceInfo.getDeviceId());
					String logInfo1="return measure data from 0x8a22";
					int level1=1;
					Logger.log(this, logInfo1,level1);
					// The test reads the held weightA3Data, not the merged result. When it fails,
					// the merged data is only logged as a repeated weight.
					if(weightA3Data.isAppendMeasurement()&&weightA3Data.getBodyFatRatio()>0)
					{
						notifyResult(result);
					}else
					{
						String logInfoLocal="no permission to callback the same weight data >>"+result.getWeight()+"; utc="+result.getUtc();
						LogLevel levelLocal=LogLevel.Warning_Message;
						printLogMessage(getGeneralLogInfo(deviceInfo.getMacAddress(), logInfoLocal, levelLocal, null, true));
					}
				}//weight data for normal
				else if(BleUuids.WEIGHT_SCLAE_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristicUUID))
				{
					// An A3-protocol device sending an A2-format frame is converted to
					// WeightData_A3. resistance_2 becomes the impedance, and both statuses are
					// mapped through the new bean's own getImpedanceStatus and getWeightStatus.
					// The result is sent here only without an append flag, and the A2 append
					// branch below covers the other case.
					weightA2Data=ByteParser.parseWeightA2(data);
					if(weightA2Data!=null&&!weightA2Data.isHasAppendMeasurement())
					{
						String logInfo="Weight(A3) measure data-no fat data";
						int level=3;
						Logger.log(this, logInfo,level);
						WeightData_A3 result=new WeightData_A3();
						result.setDate(weightA2Data.getDate());
						result.setWeight(weightA2Data.getWeight());
						result.setImpedance(weightA2Data.getResistance_2());
						result.setUserId(weightA2Data.getUserNo());
						result.setImpedanceStatus(result.getImpedanceStatus(weightA2Data.getImpedanceStatus()));
						result.setWeightStatus(result.getWeightStatus(weightA2Data.getWeightStatus()));
						result.setDeviceSn(deviceInfo.getDeviceSn());
						result.setBroadcastId(deviceInfo.getBroadcastID());
						result.setDeviceId(deviceInfo.getDeviceId());
						notifyResult(result);
					}
				}else if(BleUuids.WEIGHT_SCLAE_APPEND_MEASUREMENT_CHARACTERISTIC_UUID.equals(characteristicUUID))
				{
					String logInfo="Weight(A2) measure data-has fat data";
					int level=3;
					Logger.log(this, logInfo,level);
					// Copies the main fields only when an A2 main frame is held. Without one, the
					// result carries just the fat fields and the ids.
					WeightData_A2 dataA2=ByteParser.parseAppendA2(weightA2Data, data);
					WeightData_A3 result=new WeightData_A3();
					if(weightA2Data!=null)
					{
						result.setDate(weightA2Data.getDate());
						result.setWeight(weightA2Data.getWeight());
						result.setImpedance(weightA2Data.getResistance_2());
						result.setUserId(weightA2Data.getUserNo());
						result.setImpedanceStatus(result.getImpedanceStatus(weightA2Data.getImpedanceStatus()));
						result.setWeightStatus(result.getWeightStatus(weightA2Data.getWeightStatus()));
					}
					result.setBasalMetabolism(dataA2.getBasalMetabolism());
					result.setBodyFatRatio(dataA2.getBodyFatRatio());
					result.setBodyWaterRatio(dataA2.getBodyWaterRatio());
					result.setBoneDensity(dataA2.getBoneDensity());
					result.setMuscleMassRatio(dataA2.getMuscleMassRatio());
					result.setDeviceSn(deviceInfo.getDeviceSn());
					result.setBroadcastId(deviceInfo.getBroadcastID());
					result.setDeviceId(deviceInfo.getDeviceId());
					notifyResult(result);
				}
			}
		}else if(devType.equals("08"))
		{
			BloodPressureData result=ByteParser.parseBloodPressure(data);
			result.setDeviceSn(deviceInfo.getDeviceSn());
			result.setBroadcastId(deviceInfo.getBroadcastID());
			result.setDeviceId(deviceInfo.getDeviceId());
			notifyResult(result);
		}
		else if(devType.equals("09"))
		{
			// Kitchen-scale results get device id and serial but no broadcast id.
			KitchenScaleData result=ByteParser.parseKitchenScale(data);
			result.setDeviceId(deviceInfo.getDeviceId());
			result.setDeviceSn(deviceInfo.getDeviceSn());
			notifyResult(result);
		}
	}


	/**
	 * Left empty. Device data enters this class only through parseDeviceData.
	 */
	@Override
	public void onDataReceived(UUID characteristicUUID, byte[] data,String frameType) 
	{
		
	}
}
