/*
 * Receives Android GATT callbacks for one connection and forwards them to the ConnectionController
 * passed in as owner, which holds the connection state and the outgoing gattQueue. The read,
 * write, descriptor-write and RSSI callbacks first complete the owner's current queued message so
 * the next operation can go out. Each callback then logs a formatted line and hands service UUID,
 * characteristic UUID and bytes to the matching owner handler. Every callback body is synchronized
 * on this instance, so they run one at a time. State shared with the owner includes createdGatt,
 * activeGatt, awaitingData, serviceInfo and connectedTime.
 */
package com.calrovia.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.calrovia.ble.bean.constant.CharacteristicStatus;
import com.calrovia.ble.core.device.DeviceManager;
import com.calrovia.ble.gatt.GattMessage;
import com.calrovia.ble.gatt.GattOperation;
import com.calrovia.ble.gatt.GattServiceInfo;
import com.calrovia.ble.worker.packet.GattStatus;
import com.calrovia.ble.core.log.LogDispatcher;
import com.calrovia.ble.core.log.Logger;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.sleep.HexUtils;
import com.calrovia.ble.sleep.UuidUtils;

import java.util.List;
import java.util.UUID;

/**
 * Extends GattOperation, so the attach, address and message hooks below are overrides that
 * delegate straight to the owner.
 */
class GattCallback extends GattOperation {

	/**
	 * Target of every callback; its fields are read and written directly from here.
	 */
	final ConnectionController owner;

	GattCallback(ConnectionController owner) {
		this.owner = owner;
	}

	@Override
	public void attachGatt(BluetoothGatt gatt, String mac) {
		// Stored so onConnectionStateChange can compare it with the gatt the stack reports and log
		// a mismatch.
		owner.createdGatt = gatt;
		this.owner.onGattCreated(gatt);
	}

	@Override
	public void handleAddress(String mac) {
		owner.handleDeviceAddress(mac);
	}

	@Override
	public void handleMessage(String message) {
		owner.handleCallbackMessage(message);
	}

	/**
	 * The handler call in finally always runs, even when the value is empty, the early return is
	 * taken or getService throws; in that last case serviceUUID stays null.
	 */
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		synchronized (this) {
			byte[] data = null;
			UUID characterUUID = null;
			UUID serviceUUID = null;

			try {
				data = characteristic.getValue();
				characterUUID = characteristic.getUuid();

				BluetoothGattService service = characteristic.getService();
				serviceUUID = service.getUuid();
				if (data != null && data.length != 0) {
					// Cleared only when a non-empty value arrives, so an empty notification leaves
					// the owner still waiting.
					owner.awaitingData = false;
					String dataStr = HexUtils.toHexString(data);
					String info = "onChanged=" + dataStr + "; length=" + data.length + "; from=" + UuidUtils.formatUuid(characterUUID);
					Logger.log(this, info, 3);
					String logInfo = dataStr;
					// When the notification comes from a gatt other than the active one, the
					// logged text is wrapped with that gatt's description, e.g. gatt{0A0B}.
					if (owner.activeGatt != null && gatt != null) {
						if (!owner.activeGatt.equals(gatt)) {
							logInfo = UuidUtils.formatGatt(gatt) + "{" + dataStr + "}";
						}
					}
					// The 0 argument is passed as is to the owner's filter; only values it accepts
					// reach the dispatched receive log.
					if (owner.isDataLoggable(characterUUID, 0, data)) {
						LogDispatcher.getInstance().dispatch(
								owner.macAddress,
								LogLevel.Receive_Data,
								true,
								logInfo,
								UuidUtils.formatUuid(characterUUID));
					}
					// Returning from try still runs the finally block, so the owner handler is
					// called for good data too.
					return;
				}
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, "failed to get characteristic data....",
						LogLevel.Gatt_Message, null, true));
			} catch (Exception e) {
				e.printStackTrace();
				String info = "failed to get characteristic data,has exception >> " + e.toString();
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Gatt_Message, null, true));
			} finally {
				owner.handleCharacteristicChanged(serviceUUID, characterUUID, data);
			}
		}
	}

	public void onCharacteristicRead(BluetoothGatt gatt,
									 BluetoothGattCharacteristic characteristic, int status) {
		UUID characterUUID = null;
		UUID serviceUUID = null;
		byte[] data = null;

		synchronized (this) {
			try {
				// Completed before anything that can throw, so the queue is released even if the
				// value is unreadable.
				owner.gattQueue.complete(ConnectionController.getCurrentMessage(owner));
				data = characteristic.getValue();
				characterUUID = characteristic.getUuid();
				BluetoothGattService service = characteristic.getService();
				serviceUUID = service.getUuid();
				// If the value is null, data.length throws; the catch logs it and the handler
				// still gets both UUIDs with null data.
				String info = "onRead=" + HexUtils.toHexString(data)
						+ "; " + "length=" + data.length
						+ "; " + "from=" + UuidUtils.formatUuid(serviceUUID)
						+ "[" + UuidUtils.formatUuid(characterUUID) + "]; "
						+ "status=" + status;
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Read_Character, null,
						true));
			} catch (Exception e) {
				e.printStackTrace();
				String info = "failed to read characteristic,excepetion >> " + e.toString()
						+ " ; data=" + HexUtils.toHexString(data);
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Read_Character, null,
						true));
			} finally {
				owner.handleCharacteristicRead(serviceUUID, characterUUID, data);
			}
		}
	}

	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] data = null;
		UUID characterUUID = null;
		UUID serviceUUID = null;
		// Stays UNKNOWN unless the current message carries a data packet with a response command.
		GattStatus writeCode = GattStatus.UNKNOWN;
		synchronized (this) {
			try {
				// The response command is taken from the current message before that message is
				// completed on the queue.
				if (ConnectionController.getCurrentMessage(owner) != null
						&& ConnectionController.getCurrentMessage(owner).getDataPacket() != null) {
					writeCode = ConnectionController.getCurrentMessage(owner).getDataPacket().getResponseCommand();
				}
				owner.gattQueue.complete(ConnectionController.getCurrentMessage(owner));
				data = characteristic.getValue();
				String info = "write success with status >> "
						+ owner.getWriteStatus() + "; data="
						+ HexUtils.toHexString(data);
				owner.printLogMessage(owner.getPrintLogInfo(info, 3));
				characterUUID = characteristic.getUuid();
				BluetoothGattService service = characteristic.getService();
				serviceUUID = service.getUuid();
			} catch (Exception e) {
				e.printStackTrace();
				String info = "faield to parse write characteristic callback," + "has exception >> "
						+ e.toString();
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Write_Response, null,
						true));
			} finally {
				owner.handleCharacteristicWrite(serviceUUID, characterUUID, data, writeCode);
			}
		}
	}

	/**
	 * Callbacks with no gatt, device or address are dropped entirely, with no log and no handler
	 * call.
	 */
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		synchronized (this) {
			if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
				owner.activeGatt = gatt;
				String info = UuidUtils.formatConnectionState(gatt, status, newState, gatt.getDevice().getAddress());

				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Connect_State_Change, null, true));

				// A mismatch between the created and the reporting gatt is only logged; handling
				// continues with the reported gatt.
				if (owner.createdGatt != null) {
					if (!owner.createdGatt.equals(gatt)) {
						info = "gatt exception,createObj="
								+ UuidUtils.formatGatt(owner.createdGatt)
								+ "; thisObj="
								+ UuidUtils.formatGatt(gatt);
						owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Program_Exception,
								null, true));
					}
				}

				// Only success plus STATE_CONNECTED counts as connected; any other pair, such as
				// status 133 with STATE_CONNECTED, goes to handleDisconnected.
				if (status == BluetoothGatt.GATT_SUCCESS &&
						newState == BluetoothProfile.STATE_CONNECTED) {
					owner.connectedTime = System.currentTimeMillis();
					ConnectionController.handleConnected(owner, gatt, status, newState);
				} else {
					ConnectionController.handleDisconnected(owner, gatt, status, newState);
				}
			}
		}
	}

	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		synchronized (this) {
			// The action is read from the current message before it is completed, since it says
			// whether the write enabled or disabled something.
			CharacteristicStatus action = CharacteristicStatus.UNKNOWN;
			if (ConnectionController.getCurrentMessage(owner) != null) {
				action = ConnectionController.getCurrentMessage(owner).getStatus();
			}
			owner.gattQueue.complete(ConnectionController.getCurrentMessage(owner));
			try {
				// Any exception from this chain skips handleDescriptorWrite but is logged, and the
				// finally block still runs.
				UUID serviceUUID = descriptor.getCharacteristic().getService().getUuid();
				UUID characterUUID = descriptor.getCharacteristic().getUuid();
				String info = "characteristic=" + UuidUtils.formatUuid(serviceUUID) + "[" + UuidUtils.formatUuid(characterUUID) + "]; "
						+ "action=" + UuidUtils.formatStatus(action) + "; "
						+ "status=" + status;
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Gatt_Message, null, true));
				ConnectionController.handleDescriptorWrite(owner, action, serviceUUID, characterUUID);
			} catch (Exception e) {
				String info = "on descriptor write has exception >>" + e.toString();
				owner.printLogMessage(owner.getGeneralLogInfo(owner.macAddress, info, LogLevel.Program_Exception, null, true));
			} finally {
				// Whenever getPendingMessage returns a message, processNextMessage runs, including
				// after an exception above.
				GattMessage message = owner.getPendingMessage(false);
				if (message != null && (CharacteristicStatus.READ_CHARACTERISTIC != message.getStatus() ||
						CharacteristicStatus.WRITE_CHARACTERISTIC != message.getStatus())) {
					owner.processNextMessage();
				}
			}
		}
	}

	/**
	 * Unlike the other callbacks, this one advances the queue itself with next() after completing
	 * the current message.
	 */
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
		synchronized (this) {
			owner.gattQueue.complete(ConnectionController.getCurrentMessage(owner));
			owner.gattQueue.next();
			// Falls back to the owner's address when the reporting gatt has no device.
			String mac = owner.macAddress;
			if (gatt != null && gatt.getDevice() != null) {
				mac = gatt.getDevice().getAddress();
			}
			String info = "rssi=" + rssi + "; obj=" + UuidUtils.formatGatt(gatt) + "; from[" + mac + "]";
			owner.printLogMessage(owner.getGeneralLogInfo(mac, info, LogLevel.Operating_Msg, null, true));
		}
	}

	/**
	 * A null gatt or failed status passes null service info to the owner instead of building one.
	 */
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		synchronized (this) {
			if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
				owner.activeGatt = gatt;
				List<BluetoothGattService> services = gatt.getServices();
				owner.serviceInfo = new GattServiceInfo(services);
				// Runs before the success check, so prepareServices sees the new serviceInfo
				// whether or not discovery counts as succeeded.
				ConnectionController.prepareServices(owner);
				if (owner.serviceInfo.isDiscoveredSucceed()) {
					String info = "service{" + UuidUtils.formatServices(owner.serviceInfo.getGattServices()) + "}; status=" + status;
					LogDispatcher.getInstance().dispatch(owner.macAddress, LogLevel.Discover_Service, true, info, null);
					// The target device is registered with DeviceManager only when the service
					// info reports a successful discovery.
					DeviceManager.getInstance().register(owner.targetDevice);
					owner.handleServicesDiscovered(gatt, status, owner.serviceInfo);
				} else {
					owner.handleServicesDiscovered(gatt, status, owner.serviceInfo);
				}
			} else {
				owner.handleServicesDiscovered(gatt, status, null);
			}
		}
	}
}
