/*
 * Resolves a device's protocol by matching its GATT service UUIDs against an ordered table, and
 * decides which pushes and upgrade requests go ahead. The singleton builds that table once in its
 * private constructor, and getProtocolType walks it in insertion order, so the first listed
 * service a device offers wins. isPushSupported is static and takes the protocol getProtocolType
 * resolved. isOnlineUpgrade defers to UpgradeFileChecker, while checkUpgradeRequest only checks
 * that the file can be read and reports failure through the log and the listener.
 */
package com.calrovia.ble.worker;

import com.calrovia.ble.OnDeviceUpgradeListener;
import com.calrovia.ble.bean.constant.DeviceUpgradeStatus;
import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.core.log.BaseLogger;
import com.calrovia.ble.event.type.LogLevel;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tells a device's protocol from its GATT services, and which services, pushes and upgrade files
 * the core handles.
 */
public class ProtocolResolver extends BaseLogger
{
	/** Code of an upgrade refused for its file. */
	private static final int UPGRADE_FILE_ERROR = 2;
	/**
	 * Created eagerly at class load, so every getInstance caller shares one protocol table.
	 */
	private static final ProtocolResolver INSTANCE = new ProtocolResolver();

	/** Protocol services, the first found deciding: A6 and A5 before the WeChat and call services, the upgrade services last. */
	private final Map<UUID, ProtocolType> protocolServices = new LinkedHashMap<UUID, ProtocolType>();

	private ProtocolResolver()
	{
		// Insertion order is the priority: a device offering both DEVICE_SERVICE_UUID_A6 and
		// DEVICE_DFU_SERVICE_UUID resolves to A6, because the upgrade entries are put last, and
		// moving a line changes which protocol wins.
		protocolServices.put(BleUuids.DEVICE_SERVICE_UUID_A6, ProtocolType.A6);
		protocolServices.put(BleUuids.DMD_A6_SCALE_SERVICE_UUID, ProtocolType.A6);
		protocolServices.put(BleUuids.PEDOMETER_SERVICE_UUID_A5, ProtocolType.A5);
		protocolServices.put(BleUuids.PEDOMETER_ANCS_SERVICE_UUID, ProtocolType.WECHAT_CALL_PEDOMETER);
		protocolServices.put(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT, ProtocolType.WECHAT_PEDOMETER);
		protocolServices.put(BleUuids.FAT_SCALE_A3_SERVICE_UUID, ProtocolType.A3);
		protocolServices.put(BleUuids.FAT_SCALE_A3_SALTER_SERVICE_UUID, ProtocolType.A3);
		protocolServices.put(BleUuids.BLOOD_PRESSURE_A3_SERVICE_UUID, ProtocolType.A3);
		protocolServices.put(BleUuids.FAT_SCALE_A3_PHILIPS_SERVICE_UUID, ProtocolType.A3_1);
		protocolServices.put(BleUuids.BLOOD_PRESSURE_A3_PHILIPS_SERVICE_UUID, ProtocolType.A3_1);
		protocolServices.put(BleUuids.BLOOD_PRESSURE_A3_3_SERVICE_UUID, ProtocolType.A3_3);
		protocolServices.put(BleUuids.GENERIC_FAT_SCALE_SERVICE_UUID, ProtocolType.GENERIC_FAT);
		protocolServices.put(BleUuids.KITCHEN_SCALE_SERVICE_UUID, ProtocolType.KITCHEN_PROTOCOL);
		protocolServices.put(BleUuids.BLOOD_PRESSURE_SERVICE_UUID_COMMAND_START, ProtocolType.BLOOD_PRESSURE_COMMAND_START_PROTOCOL);
		protocolServices.put(BleUuids.DEVICE_DFU_SERVICE_UUID, ProtocolType.UPGRADE);
		protocolServices.put(BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID, ProtocolType.APOLLO_UPGRADE);
	}

	public static ProtocolResolver getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The protocol of the services (UUIDs) a device offers; UNKNOWN when none is a protocol service,
	 * as for the classic A2 devices.
	 */
	public ProtocolType getProtocolType(List services)
	{
		if (services != null)
		{
			for (Map.Entry<UUID, ProtocolType> entry : protocolServices.entrySet())
			{
				// Each table UUID is the argument to contains, and UUID.equals matches only UUID
				// objects, so a list of strings never matches and resolves to UNKNOWN.
				if (services.contains(entry.getKey()))
				{
					return entry.getValue();
				}
			}
		}
		return ProtocolType.UNKNOWN;
	}

	/** Whether the services carry the upgrade protocol: a device in upgrade mode (UpgradeEventHandler). */
	public boolean isSupported(List services)
	{
		// Only DEVICE_DFU_SERVICE_UUID counts here; APOLLO_DEVICE_DFU_SERVICE_UUID, though mapped
		// to APOLLO_UPGRADE above, leaves this false.
		return services != null && services.contains(BleUuids.DEVICE_DFU_SERVICE_UUID);
	}

	/** Whether the core uses the service: one of the device services BleUuids lists. */
	public boolean isSupportedService(UUID service)
	{
		// UUID.toString gives lowercase hyphenated hex, so deviceServiceMap keys must be in that
		// form to match.
		return service != null && BleUuids.deviceServiceMap.containsKey(service.toString());
	}

	/**
	 * Whether a push may go out: on a connection to the call service only the call and message
	 * pushes can, and a WeChat pedometer takes these and its alarm clocks and call reminder (the
	 * pushes it gets in WeChat frames); an unknown protocol takes none.
	 */
	public static boolean isPushSupported(ProtocolType protocol, GattServiceType serviceType, PacketProfile profile)
	{
		// These checks come first, so even a call-service connection refuses every push while the
		// protocol is unresolved.
		if (protocol == null || protocol == ProtocolType.UNKNOWN || profile == null)
		{
			return false;
		}
		boolean callPush = profile == PacketProfile.PUSH_CALL_MESSAGE || profile == PacketProfile.PUSH_ANCS_MESSAGE;
		// For example, A6 on CALL_SERVICE with PUSH_ALARM_CLOCK_TO_PEDOMETER gives false, while
		// the same push to A6 on any other service, or with a null serviceType, reaches the final
		// true.
		if (serviceType == GattServiceType.CALL_SERVICE)
		{
			return callPush;
		}
		// Off the call service, a WECHAT_PEDOMETER device refuses any profile outside these four.
		if (protocol == ProtocolType.WECHAT_PEDOMETER || protocol == ProtocolType.WECHAT_CALL_PEDOMETER)
		{
			return callPush || profile == PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER
					|| profile == PacketProfile.PUSH_CALLS_TO_REMIND_TO_PEDOMETER;
		}
		return true;
	}

	/** An upgrade file that the connected device takes over its own connection. */
	public boolean isOnlineUpgrade(File file)
	{
		// True for any readable regular file whose first byte is not ':', so an Intel HEX image
		// gives false.
		return file != null && UpgradeFileChecker.getInstance().checkFile(file);
	}

	/** A readable upgrade file; otherwise the listener is told the upgrade failed. */
	public boolean checkUpgradeRequest(String macAddress, File file, OnDeviceUpgradeListener listener)
	{
		// A directory, missing path or unreadable file fails here; the contents are never
		// inspected.
		if (file != null && file.isFile() && file.canRead())
		{
			return true;
		}
		printLogMessage(getGeneralLogInfo(macAddress, "failed to upgrade device,file error >> " + file, LogLevel.Upgrade_Message, null, true));
		if (listener != null)
		{
			// The listener is optional; without one the caller learns of the failure only from the
			// false return.
			listener.onDeviceUpdradeStateChange(macAddress, DeviceUpgradeStatus.UPGRADE_FAILURE, UPGRADE_FILE_ERROR);
		}
		return false;
	}
}
