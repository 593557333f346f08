/*
 * Formats UUIDs, GATT objects and connection states for logs, turns addresses into keys, and picks
 * the characteristics of a protocol or service type. The only state is the command counter, and
 * only the synchronized getCommandId touches it. The characteristic filters expect every element
 * to be a BluetoothGattCharacteristic. findCharacteristic builds on getCharacteristicQueue, and
 * toCharacteristicQueue falls back to it for a protocol without its own service.
 */
package com.calrovia.ble.sleep;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.ProtocolType;
import com.calrovia.ble.bean.constant.TimePeriod;
import com.calrovia.ble.worker.BleUuids;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;

/**
 * UUID, address and GATT helpers of the core: short forms for logs, the characteristics a
 * protocol or service type uses, and the ids and time zone the commands carry.
 */
public class UuidUtils
{
	/**
	 * The fixed tail of the Bluetooth base UUID; a 16-bit UUID is "0000xxxx" followed by this
	 * tail.
	 */
	private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";
	/** Disconnects spread over less than this many ms are frequent. */
	public static final long PERIOD_600_MILLIS = 600 * 1000L;

	/**
	 * The last id given out, 0 before the first call; it is read and written only inside
	 * getCommandId.
	 */
	private static int commandId;

	/** "FEE7" for a UUID of the Bluetooth base, else the whole UUID. */
	public static String formatUuid(UUID uuid)
	{
		if (uuid == null)
			return "null";
		String text = uuid.toString();
		// For "0000fee7-0000-1000-8000-00805f9b34fb" the text from index 4 to 8 is "fee7", shown
		// as "FEE7"; any other UUID is printed whole.
		if (text.startsWith("0000") && text.endsWith(BASE_UUID_TAIL))
			return text.substring(4, 8).toUpperCase(Locale.ENGLISH);
		return text;
	}

	/** UUIDs, characteristics or texts in their short forms: "[FEE7, A500]". */
	public static String formatServices(Collection items)
	{
		if (items == null)
			return "null";
		StringBuilder sb = new StringBuilder("[");
		for (Object item : items)
		{
			// The separator goes before every item but the first, because only "[" is in the
			// builder at that point.
			if (sb.length() > 1)
				sb.append(", ");
			// A characteristic is shown by its UUID, so it shortens the same way; any other object
			// prints through String.valueOf.
			if (item instanceof BluetoothGattCharacteristic)
				item = ((BluetoothGattCharacteristic) item).getUuid();
			sb.append(item instanceof UUID ? formatUuid((UUID) item) : String.valueOf(item));
		}
		return sb.append("]").toString();
	}

	public static String formatStatus(Object status)
	{
		return String.valueOf(status);
	}

	public static String formatGatt(BluetoothGatt gatt)
	{
		if (gatt == null)
			return "null";
		// The identity hash tells apart two GATT objects of the same device address.
		return "BluetoothGatt@" + Integer.toHexString(System.identityHashCode(gatt)) + "[" + gatt.getDevice().getAddress() + "]";
	}

	public static String formatConnectionState(BluetoothGatt gatt, int status, int newState, String macAddress)
	{
		// States other than connected and disconnected, such as connecting, print as their number.
		String state = newState == BluetoothProfile.STATE_CONNECTED ? "connected"
				: newState == BluetoothProfile.STATE_DISCONNECTED ? "disconnected" : String.valueOf(newState);
		return "connection state=" + state + "; status=" + status + "; device=" + macAddress + "; obj=" + formatGatt(gatt);
	}

	/** A MAC address or broadcast id as a key: hex digits in upper case without ':'; null if it is none. */
	public static String normalizeKey(String key)
	{
		if (key == null)
			return null;
		// "aa:bb:cc" becomes "AABBCC"; text with any other character, such as '-', gives null.
		String normalized = key.replace(":", "").toUpperCase(Locale.ENGLISH);
		return normalized.matches("[0-9A-F]+") ? normalized : null;
	}

	/** PERIOD_600 for a span (ms) under ten minutes, PERIOD_MAX above, UNKNOWN for no span. */
	public static TimePeriod getTimePeriod(long start, long end)
	{
		// A start of 0 or less counts as no start, and an end before the start counts as no span.
		if (start <= 0 || end < start)
			return TimePeriod.UNKNOWN;
		// PERIOD_600_MILLIS is 600 000 ms, which is ten minutes: a span of 599 999 ms is
		// PERIOD_600, and exactly 600 000 is PERIOD_MAX.
		return end - start < PERIOD_600_MILLIS ? TimePeriod.PERIOD_600 : TimePeriod.PERIOD_MAX;
	}

	/** The id of the next command, two hex digits counting up from 01. */
	public static synchronized String getCommandId()
	{
		// Counts from 1 to 255 and wraps: 255 ("FF") comes after 254, and 255 % 255 + 1 brings it
		// back to 1, so 0 is never handed out.
		commandId = commandId % 0xff + 1;
		// Padding keeps two digits, so 1 is "01".
		return HexUtils.padLeft(Integer.toHexString(commandId), 2).toUpperCase(Locale.ENGLISH);
	}

	/** The phone's present offset from UTC in quarter hours, as a signed hex byte ("20" for UTC+8). */
	public static String getTimeZone()
	{
		TimeZone zone = TimeZone.getDefault();
		// Uses the offset at this moment, daylight time included: UTC+8 is 28 800 000 ms, which is
		// 32 quarters; UTC+5:30 gives 22.
		int quarters = zone.getOffset(System.currentTimeMillis()) / (15 * 60 * 1000);
		// The cast keeps the low byte, so a negative offset comes out in two's complement: UTC-5
		// is -20, written "EC".
		return HexUtils.toHexString(new byte[] { (byte) quarters });
	}

	/** The characteristics of a service type: the call (ANCS) service, all others, or all. */
	public static Queue getCharacteristicQueue(Collection characteristics, GattServiceType type)
	{
		Queue queue = new LinkedList();
		if (characteristics == null)
			return queue;
		for (Object item : characteristics)
		{
			// Every element must be a characteristic whose service is set, or the cast and the
			// lookup fail.
			UUID service = ((BluetoothGattCharacteristic) item).getService().getUuid();
			boolean call = BleUuids.PEDOMETER_ANCS_SERVICE_UUID.equals(service);
			// ALL keeps everything; CALL_SERVICE keeps only the ANCS characteristics, and any
			// other type keeps only the rest.
			if (type == GattServiceType.ALL || call == (type == GattServiceType.CALL_SERVICE))
				queue.add(item);
		}
		return queue;
	}

	/** The first characteristic of the service type that notifies or indicates, or null. */
	public static BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattCharacteristic> characteristics, GattServiceType type)
	{
		// The queue keeps the list's order, so the first matching characteristic in discovery
		// order wins.
		for (Object item : getCharacteristicQueue(characteristics, type))
		{
			BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) item;
			if ((characteristic.getProperties()
					& (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
				return characteristic;
		}
		return null;
	}

	/**
	 * The characteristics of the protocol's services (a call pedometer's WeChat and call services);
	 * all of them for a protocol without its own service.
	 */
	public static Queue toCharacteristicQueue(Collection characteristics, ProtocolType protocol)
	{
		// The map is looked up by the protocol's name, and its value is compared as UUID text in
		// either case.
		Object service = protocol == null ? null : BleUuids.protocolServiceMap.get(protocol.toString());
		if (service == null)
			return getCharacteristicQueue(characteristics, GattServiceType.ALL);
		Queue queue = new LinkedList();
		for (Object item : characteristics)
		{
			String uuid = ((BluetoothGattCharacteristic) item).getService().getUuid().toString();
			// Only WECHAT_CALL_PEDOMETER also keeps the WeChat service's characteristics beside
			// its own.
			if (uuid.equalsIgnoreCase((String) service) || (protocol == ProtocolType.WECHAT_CALL_PEDOMETER
					&& uuid.equalsIgnoreCase(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT.toString())))
				queue.add(item);
		}
		return queue;
	}
}
