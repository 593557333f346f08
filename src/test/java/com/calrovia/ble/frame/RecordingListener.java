/*
 * Test double for DataListener that logs every callback in arrival order. It writes a label to
 * calls and the handed-over object to values at the same index, so a test can check which
 * callbacks fired and what each received. The MAC address argument is never kept.
 */
package com.calrovia.ble.frame;

import com.calrovia.ble.worker.packet.DataPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Records each callback as its name and the object handed over. */
class RecordingListener extends DataListener
{
	/**
	 * Parallel to values: entry i names the callback whose argument is values.get(i).
	 */
	final List<String> calls = new ArrayList<String>();
	final List<Object> values = new ArrayList<Object>();

	private void record(String call, Object value)
	{
		calls.add(call);
		values.add(value);
	}

	/**
	 * Casts entry i to DataPacket, so it throws ClassCastException when that entry came from
	 * onResult or onUntreatedPacket with another type.
	 */
	DataPacket packet(int i)
	{
		return (DataPacket) values.get(i);
	}

	@Override
	public void onResult(String macAddress, Object result)
	{
		record("result", result);
	}

	@Override
	public void onPacketReceived(String macAddress, DataPacket packet)
	{
		record("packet", packet);
	}

	@Override
	public void onLoginRequest(String macAddress, DataPacket packet)
	{
		record("login", packet);
	}

	@Override
	public void onInitRequest(String macAddress, DataPacket packet)
	{
		record("init", packet);
	}

	@Override
	public void onAckReceived(String macAddress, DataPacket packet)
	{
		record("ack", packet);
	}

	@Override
	public void onSettingRequest(String macAddress, DataPacket packet)
	{
		record("setting", packet);
	}

	@Override
	public void onUserInfoRequest(String macAddress, DataPacket packet)
	{
		record("userInfo", packet);
	}

	@Override
	public void onLoginReply(String macAddress, DataPacket packet)
	{
		// Labelled wechat rather than after the method, so assertions on this callback must look
		// for that string.
		record("wechat", packet);
	}

	@Override
	public void onUntreatedPacket(String macAddress, Collection packets)
	{
		record("untreated", packets);
	}
}
