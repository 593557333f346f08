/*
 * Sorts a connection's discovered GATT services into work queues once, in the constructor. Only
 * services that ProtocolResolver supports, plus the device information service, are kept and their
 * UUIDs collected in a list. Each of their characteristics goes into the pending queue, and also
 * into the read, write or enable queue according to its properties and descriptors. Callers take
 * the queues through the getters and may replace the enable queue. discoveredSucceed records
 * whether any kept characteristic had a descriptor.
 */
package com.calrovia.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calrovia.ble.worker.BleUuids;
import com.calrovia.ble.worker.ProtocolResolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

@SuppressLint("NewApi")
public class GattServiceInfo
{

	private List gattServices = new ArrayList();

	/** The read characteristics. */
	private Queue readCharacteristics = new LinkedList();

	/** The write characteristics. */
	private Queue writeCharacteristics = new LinkedList();

	/** The enable characteristics. */
	private Queue enableCharacteristics = new LinkedList();

	/** All characteristics of the handled services. */
	private Queue pendingCharacteristics = new LinkedList();

	/** True when a handled characteristic with descriptors was found. */
	private boolean discoveredSucceed;

	public GattServiceInfo(List gattServices)
	{
		this.discoveredSucceed = parseGattServices(gattServices);
	}

	/**
	 * Returns false for null or empty input, or when no kept characteristic has any descriptor.
	 * One characteristic can land in several queues: a readable, notifiable one with a matching
	 * descriptor goes into the pending, read and enable queues.
	 */
	private boolean parseGattServices(List gattServices)
	{
		boolean discovered = false;
		if (gattServices != null && gattServices.size() != 0)
		{
			for (Iterator serviceIT = gattServices.iterator(); serviceIT.hasNext();)
			{
				BluetoothGattService gattSer = (BluetoothGattService) serviceIT.next();
				// A service is skipped only when it is neither supported nor the device
				// information service.
				if (!ProtocolResolver.getInstance().isSupportedService(gattSer.getUuid()) && (!BleUuids.DEVICEINFO_SERVICE_UUID.equals(gattSer.getUuid())))
					continue;// 仅处理协议服务及设备信息服务相关UUID
				// A null service UUID is left out of the list, but that service's characteristics
				// are still queued below.
				if (gattSer.getUuid() != null)
					this.gattServices.add(gattSer.getUuid());
				List<BluetoothGattCharacteristic> gcis = gattSer.getCharacteristics();
				for (Iterator characteristicIT = gcis.iterator(); characteristicIT.hasNext();)
				{
					BluetoothGattCharacteristic gci = (BluetoothGattCharacteristic) characteristicIT.next();
					// 加入所有待初始化列表：
					pendingCharacteristics.add(gci);
					// 配置读特征集合：
					if (GattUtils.isReadable(gci))
					{
						readCharacteristics.add(gci);
					}
					// 配置写特征集合：
					if (GattUtils.isWritable(gci))
					{
						writeCharacteristics.add(gci);
					}
					// 配置通知特征集合（为了有匹配的通知特征）：
					if (gci.getDescriptors() != null)
					{
						for (BluetoothGattDescriptor descriptor : gci.getDescriptors())
						{
							UUID descriptorUuid = descriptor.getUuid();
							// The enable queue gets one entry per matching descriptor, so a
							// characteristic with two matching descriptors is added twice.
							if (descriptorUuid.equals(BleUuids.DESCRIPTOR_UUID) && GattUtils.isNotifiable(gci))
							{
								enableCharacteristics.add(gci);
							}
							// Set for any descriptor, not only one matching
							// BleUuids.DESCRIPTOR_UUID.
							discovered = true;
						}
					}
				}
			}
		}
		return discovered;

	}

	public List getGattServices()
	{
		return gattServices;
	}

	/**
	 * Replaces the queue object itself; the has-check below then reflects the new queue, including
	 * null.
	 */
	public void setEnableCharacteristics(Queue enableCharacteristics)
	{
		this.enableCharacteristics = enableCharacteristics;
	}

	public Queue getReadCharacteristics()
	{
		return readCharacteristics;
	}

	public Queue getWriteCharacteristics()
	{
		return writeCharacteristics;
	}

	public Queue getEnableCharacteristics()
	{
		return enableCharacteristics;
	}

	public boolean isDiscoveredSucceed()
	{
		return discoveredSucceed;
	}

	public Queue getPendingCharacteristics()
	{
		return pendingCharacteristics;
	}

	/**
	 * The getters hand out the live queues, so if callers remove entries, this reports what
	 * remains rather than what was discovered.
	 */
	public boolean hasReadCharacteristics()
	{
		return readCharacteristics != null && readCharacteristics.size() != 0;
	}

	public boolean hasEnableCharacteristics()
	{
		return enableCharacteristics != null && enableCharacteristics.size() != 0;
	}

	@Override
	public String toString()
	{
		return "LSDeviceGattService [gattServices=" + gattServices + ", readCharacteristics=" + readCharacteristics + ", writeCharacteristics=" + writeCharacteristics + ", enableCharacteristics=" + enableCharacteristics + ", isDiscoveredSucceed=" + discoveredSucceed + "]";
	}

}
