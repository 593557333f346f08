/*
 * Runs device pairing and Wi-Fi configuration sessions, at most one per MAC address at a time, and
 * routes each session's events back to the caller that started it. A start call first reserves the
 * address in pairingDevices, then stores the callback and the worker by address, wires the shared
 * listener and connects. The worker's events come back as main-thread messages whose arg1 picks
 * the handling case. Final events (codes 8 and 22) drop the address from all three collections,
 * and the status returns to FREE only when no address is left. Answers to device requests go
 * through inputOperationCommand to the stored worker.
 */
package com.calrovia.ble.pairing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calrovia.ble.PairCallback;
import com.calrovia.ble.bean.HandlerMessage;
import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PairedConfirmInfo;
import com.calrovia.ble.bean.constant.DeviceRegisterState;
import com.calrovia.ble.bean.constant.ManagerStatus;
import com.calrovia.ble.bean.constant.OperationCommand;
import com.calrovia.ble.connect.session.A5DevicePairer;
import com.calrovia.ble.connect.session.DevicePairer;
import com.calrovia.ble.connect.session.PairingDeviceConnection;
import com.calrovia.ble.connect.session.WifiConfigConnection;
import com.calrovia.ble.connection2.ProtocolHandler;
import com.calrovia.ble.core.ManagerCentre;
import com.calrovia.ble.core.OperatingStatus;
import com.calrovia.ble.event.type.LogLevel;
import com.calrovia.ble.worker.DeviceWorkerFactory;
import com.calrovia.ble.worker.operation.StepQueueFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pairs devices and configures their Wi-Fi: one pairing worker per MAC address, whose events reach
 * {@link #messageHandler} through PairingEventListener and from there the caller's PairCallback.
 * The manager is PAIRING while any device is pairing, and FREE again when the last one ends.
 */
public class PairCentre extends ManagerCentre {

	/**
	 * Created lazily, under the class lock, by getInstance.
	 */
	private static PairCentre instance;

	/**
	 * Reserves an address for a session: add returns false when the address is already present,
	 * and that refuses a second session for the same device.
	 */
	final Set<String> pairingDevices = ConcurrentHashMap.newKeySet();
	/**
	 * Both maps are keyed by MAC address. ConcurrentHashMap rejects null keys, hence the null
	 * checks in the accessors below.
	 */
	private final Map<String, PairCallback> pairCallbacks = new ConcurrentHashMap<String, PairCallback>();
	private final Map<String, ProtocolHandler> protocolHandlers = new ConcurrentHashMap<String, ProtocolHandler>();
	/**
	 * One listener, created with this centre, is shared by every worker.
	 */
	private final PairingEventListener pairingEventListener = new PairingEventListener(this);
	/**
	 * Bound to the main looper, so every PairCallback method runs on the main thread.
	 */
	final Handler messageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the event code; for codes 8 and 22, arg2 carries the status handed to
			// the callback.
			handlePairMessage(msg.arg1, msg);
		}
	};

	private PairCentre() {
	}

	public static synchronized PairCentre getInstance() {
		if (instance == null) {
			instance = new PairCentre();
		}
		return instance;
	}

	/**
	 * Starts pairing with the device through the worker its protocol needs. False when the device
	 * or the callback is missing, or the device is already pairing.
	 */
	public boolean pairingWithDevice(Context context, LsDeviceInfo device, PairCallback callback) {
		if (device == null || device.getMacAddress() == null || callback == null) {
			return false;
		}
		String macAddress = device.getMacAddress();
		// The address is reserved before any worker exists, so two calls for one address cannot
		// both get past this point.
		if (!pairingDevices.add(macAddress)) {
			printLogMessage(getGeneralLogInfo(macAddress, "failed to pair device,is pairing...", LogLevel.Warning_Message, null, false));
			return false;
		}
		ProtocolHandler worker = DeviceWorkerFactory.getInstance().createPairingWorker(context, device);
		// The callback and listener are registered before connecting, so events raised while
		// connecting already find them.
		startWorker(macAddress, worker, callback);
		worker.connectByAddress(macAddress, StepQueueFactory.createPairingQueue(device), OperatingStatus.PAIRING);
		return true;
	}

	/**
	 * Writes the Wi-Fi SSID and password to the device; the result reaches
	 * PairCallback.onWifiPasswordConfigResults. False as for {@link #pairingWithDevice}.
	 */
	public boolean configWifiPassword(Context context, LsDeviceInfo device, String ssid, String password, PairCallback callback) {
		if (device == null || device.getMacAddress() == null || callback == null) {
			return false;
		}
		String macAddress = device.getMacAddress();
		// Uses the same reservation set as pairing, so Wi-Fi configuration is refused while the
		// device pairs, and the reverse also holds. Unlike pairing, no warning is logged.
		if (!pairingDevices.add(macAddress)) {
			return false;
		}
		WifiConfigConnection connection = new WifiConfigConnection(macAddress, device, context);
		connection.setSsid(ssid);
		connection.setPassword(password);
		startWorker(macAddress, connection, callback);
		connection.connectByAddress(macAddress, StepQueueFactory.createWifiConfigQueue(password, ssid), OperatingStatus.CONFIG_WIFI_PASSWORD);
		return true;
	}

	private void startWorker(String macAddress, ProtocolHandler worker, PairCallback callback) {
		pairCallbacks.put(macAddress, callback);
		protocolHandlers.put(macAddress, worker);
		worker.setEventListener(pairingEventListener);
		// Sets PAIRING on every start, even when other devices are already pairing.
		updateManagerStatus(ManagerStatus.PAIRING, "start pairing with " + macAddress);
	}

	/** Hands the device id the device asked for (OperationCommand.CMD_DEVICE_ID) to its A6 pairing. */
	public boolean registeringDeviceID(String macAddress, String deviceId, DeviceRegisterState state) {
		ProtocolHandler worker = getProtocolHandler(macAddress);
		// Also false when no worker is stored for the address, since null is not an instance of
		// any type.
		if (!(worker instanceof DevicePairer)) {
			return false;
		}
		((DevicePairer) worker).inputDeviceId(deviceId, state);
		return true;
	}

	/**
	 * Answers a request of the device: its device id (a String), the pair confirm (a
	 * PairedConfirmInfo) or the unbind confirm (a Boolean). False when no pairing of that device
	 * takes the answer.
	 */
	public boolean inputOperationCommand(String macAddress, OperationCommand command, Object value) {
		ProtocolHandler worker = getProtocolHandler(macAddress);
		if (command == OperationCommand.CMD_DEVICE_ID && value instanceof String) {
			// A device-id answer always uses the NORMAL_UNREGISTER state.
			return registeringDeviceID(macAddress, (String) value, DeviceRegisterState.NORMAL_UNREGISTER);
		}
		// Only DevicePairer workers take the unbind confirm; for any other worker the call falls
		// through to false.
		if (command == OperationCommand.CMD_UNBIND_CONFIRM && value instanceof Boolean && worker instanceof DevicePairer) {
			((DevicePairer) worker).inputUnbindState((Boolean) value);
			return true;
		}
		if (command == OperationCommand.CMD_PAIRED_CONFIRM && value instanceof PairedConfirmInfo) {
			PairedConfirmInfo info = (PairedConfirmInfo) value;
			// A DevicePairer confirms with the user number and confirm state. A
			// PairingDeviceConnection instead binds the user number and name, and its own result
			// is returned.
			if (worker instanceof DevicePairer) {
				((DevicePairer) worker).confirmPairing(info.getUserNumber(), info.getConfirmState());
				return true;
			}
			if (worker instanceof PairingDeviceConnection) {
				return ((PairingDeviceConnection) worker).bindUser(info.getUserNumber(), info.getUserName());
			}
		}
		// Reached for other commands, values of the wrong type, or workers of another kind.
		return false;
	}

	PairCallback getPairCallback(String macAddress) {
		// The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
		// null key.
		return macAddress == null ? null : pairCallbacks.get(macAddress);
	}

	void removePairCallback(String macAddress) {
		if (macAddress != null) {
			pairCallbacks.remove(macAddress);
		}
	}

	ProtocolHandler getProtocolHandler(String macAddress) {
		return macAddress == null ? null : protocolHandlers.get(macAddress);
	}

	private void endPairing(String macAddress) {
		pairingDevices.remove(macAddress);
		// The status goes to FREE only once the last reserved address is gone; while others still
		// pair, it stays PAIRING.
		if (pairingDevices.isEmpty()) {
			updateManagerStatus(ManagerStatus.FREE, "on paired results");
		}
	}

	private void handlePairMessage(int what, Message msg) {
		switch (what) {
			case 8:
			case 22: {
				// Codes 8 (pair result) and 22 (device status change) end the session.
				LsDeviceInfo device = (LsDeviceInfo) msg.obj;
				String macAddress = device == null ? null : device.getMacAddress();
				PairCallback callback = getPairCallback(macAddress);
				// Everything is released before the callback runs, so the callback may start a new
				// session for the same address.
				removePairCallback(macAddress);
				if (macAddress != null) {
					protocolHandlers.remove(macAddress);
					endPairing(macAddress);
				}
				if (callback != null) {
					if (what == 8) {
						callback.onPairResults(device, msg.arg2);
					} else {
						callback.onDeviceStatusChange(device, msg.arg2);
					}
				}
				break;
			}
			case 9:
			case 10: {
				HandlerMessage message = (HandlerMessage) msg.obj;
				PairCallback callback = getPairCallback(message.getMacAddress());
				// Code 9 delivers Wi-Fi scan results and code 10 the device's user list; both
				// leave the session open.
				if (callback != null && what == 9) {
					callback.onWifiScanResults(message.getMacAddress(), (List) message.getData());
				} else if (callback != null) {
					callback.onDeviceUserInfo(message.getMacAddress(), (List) message.getData());
				}
				break;
			}
			case 12: {
				HandlerMessage message = (HandlerMessage) msg.obj;
				// Here msg.obj must be a HandlerMessage with a device set.
				PairCallback callback = getPairCallback(message.getLsDevice().getMacAddress());
				if (callback != null) {
					callback.onDeviceUserInfoUpdate(message.getLsDevice(), message.getUserInfoType());
				}
				break;
			}
			case 20: {
				Bundle bundle = msg.getData();
				String macAddress = bundle.getString("deviceMac");
				// The Bundle's pairingMode is matched to an OperationCommand by value. An
				// unmatched value gives null, and the event is dropped.
				OperationCommand command = toOperationCommand(bundle.getInt("pairingMode"));
				PairCallback callback = getPairCallback(macAddress);
				if (callback != null && command != null) {
					ProtocolHandler worker = getProtocolHandler(macAddress);
					// Only an A5DevicePairer supplies a value, its random number; any other worker
					// reports the command with null.
					Object value = worker instanceof A5DevicePairer ? ((A5DevicePairer) worker).getRandomNumber() : null;
					callback.onDeviceOperationCommandUpdate(macAddress, command, value);
				}
				break;
			}
			case 21:
			case 23: {
				// Codes 21 (failure) and 23 (cancel) carry the address itself and leave the
				// session's entries in place.
				String macAddress = (String) msg.obj;
				PairCallback callback = getPairCallback(macAddress);
				if (callback != null) {
					if (what == 21) {
						callback.onPairingFailed(macAddress);
					} else {
						callback.onPairingCancelled(macAddress);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private static OperationCommand toOperationCommand(int value) {
		// A linear search over the constants; the first one with that value wins.
		for (OperationCommand command : OperationCommand.values()) {
			if (command.getValue() == value) {
				return command;
			}
		}
		return null;
	}
}
