/*
 * Defines the codec contract: subclasses decode in onDataReceived, and the two encoders throw
 * unless a subclass overrides them, as A5ProtocolWorker does.
 */
package com.calrovia.ble.frame;

import com.calrovia.ble.core.log.BaseLogger;

import java.util.UUID;

/**
 * A frame codec of one protocol: the GATT notifications of a device go in through onDataReceived,
 * the decoded packets come out through the handler's DataListener.
 */
public abstract class BaseFrameHandler extends BaseLogger
{
	/**
	 * One notification of the characteristic. The frame type names the framing the caller expects
	 * ("AA01" for the A5 service) or is null.
	 */
	public abstract void onDataReceived(UUID characteristicUuid, byte[] data, String frameType);

	/** A notification with no framing expected, as the WeChat session hands it on. */
	public void parse(UUID characteristicUuid, byte[] data)
	{
		// A null frame type means no frame-type bytes are expected, so in the A5 codec the command
		// follows the sequence directly.
		onDataReceived(characteristicUuid, data, null);
	}

	/** Frames a reply with the given header (hex); only the A5 codec writes such frames. */
	public byte[] encodePacket(String header, byte[] data, String frameType)
	{
		// A caller must hold an A5ProtocolWorker before encoding; every other subclass fails here
		// at run time.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not encode A5 frames");
	}

	/** Frames a reply of the given packet type and sequence; only the A5 codec writes such frames. */
	public byte[] buildResponsePacket(int packetType, byte[] data, int sequence)
	{
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not encode A5 frames");
	}
}
