/*
 * Builds the ordered OperationState steps a worker runs for one connection, chosen by the device's
 * protocol and the job: receiving data, pairing, Wi-Fi setup or a firmware upgrade. Each public
 * method returns a new LinkedList, so a caller can poll steps off its queue without touching
 * another. The protocol comes from protocolOf, and any text that matches no ProtocolType ends up
 * in the generic branches. Every queue except createProtocolQueue's starts with CONNECT_DEVICE,
 * because all later steps need a live link.
 */
package com.calrovia.ble.worker.operation;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.constant.ProtocolType;

import java.util.LinkedList;
import java.util.Queue;

import static com.calrovia.ble.worker.operation.OperationState.*;

/**
 * The step queues a connection is started with, per protocol and purpose (sync, pairing, Wi-Fi
 * configuration, upgrade). Each worker runs its queue's steps in order.
 */
public final class StepQueueFactory {

	private StepQueueFactory() {
	}

	/**
	 * Copies the arguments into a fresh LinkedList in argument order. Each call gives its own
	 * queue, so appending to one result never changes another.
	 */
	private static Queue<OperationState> queue(OperationState... steps) {
		Queue<OperationState> queue = new LinkedList<OperationState>();
		for (OperationState step : steps) {
			queue.add(step);
		}
		return queue;
	}

	/**
	 * Compares the device's protocol string, ignoring case, with each constant's toString text,
	 * and the first match in declaration order wins. A null device, a null protocol or text that
	 * matches no constant gives UNKNOWN, which createQueue sends to its default branch.
	 */
	static ProtocolType protocolOf(LsDeviceInfo deviceInfo) {
		if (deviceInfo == null || deviceInfo.getProtocolType() == null) {
			return ProtocolType.UNKNOWN;
		}
		for (ProtocolType type : ProtocolType.values()) {
			if (type.toString().equalsIgnoreCase(deviceInfo.getProtocolType())) {
				return type;
			}
		}
		return ProtocolType.UNKNOWN;
	}

	/** The sync (data receive) queue for the device's protocol. */
	public static Queue<OperationState> createQueue(LsDeviceInfo deviceInfo) {
		ProtocolType type = protocolOf(deviceInfo);
		// Starting with the connection step lets every branch below append only the steps that
		// follow it.
		Queue<OperationState> queue = queue(CONNECT_DEVICE);
		switch (type) {
		// A5 and the WeChat family share createProtocolQueue, where A5 gets its own list and every
		// other type gets the WeChat list.
		case A5:
		case WECHAT_PEDOMETER:
		case WECHAT_CALL_PEDOMETER:
		case WECHAT:
		case WECHAT_WEIGHT_SCALE:
		case WECHAT_GLUCOSE_METER:
			queue.addAll(createProtocolQueue(type));
			break;
		// A6 turns on indications before reading anything, and it answers the device's auth and
		// init requests before starting the measurement.
		case A6:
			queue.addAll(queue(SET_INDICATE_FOR_CHARACTERISTICS, READ_DEVICE_INFO, READ_FEATURE_INFO, RECEIVE_AUTH,
					WRITE_AUTH_RESPONSE, RECEIVE_INIT, WRITE_INIT_RESPONSE, START_MEASURE_DATA, WAITING_TO_RECEIVE_DATA));
			break;
		// Kitchen and generic fat scales use their own notify step and have no random-number
		// handshake.
		case KITCHEN_PROTOCOL:
		case GENERIC_FAT:
			queue.addAll(queue(READ_DEVICE_INFO, OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE, WAITING_TO_RECEIVE_DATA,
					PROCESSING_UPLOADED_RESULTS));
			break;
		case BLOOD_PRESSURE_COMMAND_START_PROTOCOL:
			queue.addAll(queue(READ_DEVICE_INFO, SET_NOTIFY_FOR_CHARACTERISTICS, RECEIVE_RANDOM_NUMBER, WRITE_XOR_RESULTS,
					WRITE_UTC_TIME, WRITE_START_MEASURE_COMMAND_TO_DEVICE, WAITING_TO_RECEIVE_DATA, PROCESSING_UPLOADED_RESULTS));
			break;
		// Unlike the default branch, A3 variants write the broadcast id and user info between the
		// XOR answer and the clock.
		case A3:
		case A3_1:
		case A3_3:
			queue.addAll(queue(READ_DEVICE_INFO, SET_NOTIFY_FOR_CHARACTERISTICS, RECEIVE_RANDOM_NUMBER, WRITE_XOR_RESULTS,
					WRITE_BROADCAST_ID_ON_SYNC, WRITE_USER_INFO, WRITE_UTC_TIME, WRITE_START_MEASURE_COMMAND_TO_DEVICE,
					WAITING_TO_RECEIVE_DATA, PROCESSING_UPLOADED_RESULTS));
			break;
		default:
			// A2 and other generic devices: the handshake, then the clock, then the data.
			queue.addAll(queue(READ_DEVICE_INFO, SET_NOTIFY_FOR_CHARACTERISTICS, RECEIVE_RANDOM_NUMBER, WRITE_XOR_RESULTS,
					WRITE_UTC_TIME, WAITING_TO_RECEIVE_DATA, PROCESSING_UPLOADED_RESULTS));
			break;
		}
		return queue;
	}

	/** The steps after service discovery for a resolved protocol (pedometers: A5 or WeChat). */
	public static Queue<OperationState> createProtocolQueue(ProtocolType type) {
		// Only A5 gets the short list. Any other value, UNKNOWN or null included, gets the WeChat
		// steps with the init response.
		if (ProtocolType.A5 == type) {
			return queue(READ_DEVICE_INFO, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_AUTH_RESPONSE, WAITING_TO_RECEIVE_DATA);
		}
		return queue(READ_DEVICE_INFO, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_AUTH_RESPONSE_FOR_WECHAT,
				WRITE_INIT_RESPONSE_FOR_WECHAT, WAITING_TO_RECEIVE_DATA);
	}

	/** The pairing queue for the device's protocol. */
	public static Queue<OperationState> createPairingQueue(LsDeviceInfo deviceInfo) {
		ProtocolType type = protocolOf(deviceInfo);
		// A6 pairs through register and bind exchanges and ends by asking the device to
		// disconnect.
		if (ProtocolType.A6 == type) {
			return queue(CONNECT_DEVICE, SET_INDICATE_FOR_CHARACTERISTICS, READ_DEVICE_INFO, READ_FEATURE_INFO, RECEIVE_AUTH,
					WRITE_AUTH_RESPONSE, REQUEST_DEVICE_ID, WRITE_REGISTER, RECEIVE_REGISTER_RESULT, REQUEST_BIND_STATE,
					WRITE_BIND_NOTICE, RECEIVE_BIND_RESULT, WRITE_DISCONNECT);
		}
		// A5 pairing waits for the device's confirmation after the random number and, unlike the
		// other pairing lists, has no disconnect step.
		if (ProtocolType.A5 == type) {
			return queue(CONNECT_DEVICE, READ_DEVICE_INFO, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_AUTH_RESPONSE,
					RECEIVE_RANDOM_NUMBER, RECEIVE_CONFIRM_PAIR, PROCESSING_PAIRED_RESULTS);
		}
		// Every other protocol, UNKNOWN included, uses the common pairing list. Only kitchen and
		// generic fat scales swap in their own notify step.
		OperationState notify = ProtocolType.KITCHEN_PROTOCOL == type || ProtocolType.GENERIC_FAT == type
				? OPERATING_SET_NOTIFY_FOR_KITCHEN_SCALE : SET_NOTIFY_FOR_CHARACTERISTICS;
		Queue<OperationState> queue = queue(CONNECT_DEVICE, READ_DEVICE_INFO, notify, RECEIVE_PASSWORD, WRITE_BROADCAST_ID,
				RECEIVE_RANDOM_NUMBER, WRITE_XOR_RESULTS);
		if (ProtocolType.A3 == type || ProtocolType.A3_1 == type || ProtocolType.A3_3 == type) {
			// A3 scales park here until the app picks the user number.
			queue.add(WRITE_BIND_USER_NUMBER);
		}
		// The device drops the link after the disconnect command: that ends the pairing with its result.
		queue.addAll(queue(WRITE_USER_INFO, WRITE_UTC_TIME, WRITE_DISCONNECT, PROCESSING_PAIRED_RESULTS));
		return queue;
	}

	/** Wi-Fi configuration: the SSID step only when an SSID is given. */
	public static Queue<OperationState> createWifiConfigQueue(String password, String ssid) {
		// Example: ssid "home" and password "" give CONNECT_DEVICE, READ_DEVICE_INFO,
		// SET_INDICATE_FOR_CHARACTERISTICS, WRITE_WIFI_SSID, WRITE_WIFI_PASSWORD,
		// WAITING_FOR_DISCONNECT. An empty password still adds its step; only null skips it.
		Queue<OperationState> queue = queue(CONNECT_DEVICE, READ_DEVICE_INFO, SET_INDICATE_FOR_CHARACTERISTICS);
		if (ssid != null && ssid.length() > 0) {
			queue.add(WRITE_WIFI_SSID);
		}
		if (password != null) {
			queue.add(WRITE_WIFI_PASSWORD);
		}
		queue.add(WAITING_FOR_DISCONNECT);
		return queue;
	}

	/** Offline (Apollo) upgrade of a device that is not connected yet: login first. */
	public static Queue<OperationState> getOfflineUpgradeQueue() {
		return queue(CONNECT_DEVICE, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_AUTH_RESPONSE_FOR_WECHAT,
				WRITE_UPGRADE_MODE_TO_DEVICE, WRITE_FILE_DATA_TO_DEVICE, WAITING_FOR_DISCONNECT);
	}

	/**
	 * Offline upgrade handed over by a sync worker that is already upgrading: no login again, the
	 * discovery goes straight to the DFU service (ApolloConnectionCallback).
	 */
	public static Queue<OperationState> getPendingOfflineUpgradeQueue() {
		// Skips the indication and login steps of getOfflineUpgradeQueue and goes from the
		// connection straight to upgrade mode.
		return queue(CONNECT_DEVICE, WRITE_UPGRADE_MODE_TO_DEVICE,
				WRITE_FILE_DATA_TO_DEVICE, WAITING_FOR_DISCONNECT);
	}

	/** Upgrade by model: the device is switched to upgrade mode, then takes the DFU steps. */
	public static Queue<OperationState> getModelUpgradeQueue() {
		// After the switch to upgrade mode, the steps match getFirmwareUpgradeQueue's.
		Queue<OperationState> queue = queue(CONNECT_DEVICE, SET_INDICATE_FOR_CHARACTERISTICS, WRITE_UPGRADE_MODE_TO_DEVICE);
		queue.addAll(dfuSteps());
		return queue;
	}

	/** Nordic-style DFU of a device already in upgrade mode. */
	public static Queue<OperationState> getFirmwareUpgradeQueue() {
		Queue<OperationState> queue = queue(CONNECT_DEVICE, SET_INDICATE_FOR_CHARACTERISTICS);
		queue.addAll(dfuSteps());
		return queue;
	}

	/**
	 * The shared DFU tail: start, size, init, receive, file data, validate, then activate and
	 * reset. It is a new queue on each call, so its two callers never share one.
	 */
	private static Queue<OperationState> dfuSteps() {
		return queue(WRITE_START_DFU_COMMAND, WRITE_IMAGE_SIZE_COMMAND, WRITE_INIT_DFU_COMMAND,
				WRITE_RECEIVE_FIRMWARE_IMAGE_COMMAND, WRITE_FILE_DATA_TO_DEVICE, WRITE_VALIDATE_FIRMWARE_COMMAND,
				WRITE_ACTIVATE_AND_RESET_COMMAND, WAITING_TO_RECEIVE_DATA);
	}
}
