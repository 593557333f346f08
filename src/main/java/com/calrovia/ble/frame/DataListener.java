package com.calrovia.ble.frame;

import com.calrovia.ble.worker.packet.DataPacket;

import java.util.Collection;

/**
 * Receives what the frame handlers decode. Every callback does nothing unless overridden; each
 * worker overrides the ones its protocol sends.
 */
public abstract class DataListener
{
	/** A measurement decoded into a bean (DeviceDataParser). */
	public void onResult(String macAddress, Object result)
	{
	}

	/** A data packet: A6 measure data, A5 data. */
	public void onPacketReceived(String macAddress, DataPacket packet)
	{
	}

	/** An A6 or A5 login request. */
	public void onLoginRequest(String macAddress, DataPacket packet)
	{
	}

	/** An A6 init request. */
	public void onInitRequest(String macAddress, DataPacket packet)
	{
	}

	/** An A6 ack. */
	public void onAckReceived(String macAddress, DataPacket packet)
	{
	}

	/** An A6 setting callback. */
	public void onSettingRequest(String macAddress, DataPacket packet)
	{
	}

	/** An A6 user-info packet. */
	public void onUserInfoRequest(String macAddress, DataPacket packet)
	{
	}

	/** A WeChat (FE01) packet: auth (10001), data (10002) or init (10003). */
	public void onLoginReply(String macAddress, DataPacket packet)
	{
	}

	/** Frames of an A6 group that never completed. */
	public void onUntreatedPacket(String macAddress, Collection packets)
	{
	}

	/** A whole WeChat (FE01) frame in hex, left undecoded. */
	public void onWechatDataReceived(String macAddress, String frameHex)
	{
	}
}
