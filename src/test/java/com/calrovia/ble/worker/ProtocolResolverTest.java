/*
 * Checks ProtocolResolver.isPushSupported, which answers whether a packet may be pushed for a
 * protocol type over a GATT service type. Each refused case differs from an accepted one in a
 * single argument.
 */
package com.calrovia.ble.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;

import org.junit.Test;

/** Settings push: which pushes a call-service link and a WeChat pedometer take (no push test reaches these refusals). */
public class ProtocolResolverTest
{
	@Test
	public void limitsThePushesOfCallServiceAndWechat()
	{
		assertTrue(ProtocolResolver.isPushSupported(ProtocolType.A5, GattServiceType.ALL, PacketProfile.PUSH_USER_INFO_TO_PEDOMETER));
		// Same protocol and packet as the line above, with only the service type changed, so
		// CALL_SERVICE alone causes the refusal; the ANCS message below still passes.
		assertFalse(ProtocolResolver.isPushSupported(ProtocolType.A5, GattServiceType.CALL_SERVICE, PacketProfile.PUSH_USER_INFO_TO_PEDOMETER));
		assertTrue(ProtocolResolver.isPushSupported(ProtocolType.A5, GattServiceType.CALL_SERVICE, PacketProfile.PUSH_ANCS_MESSAGE));
		assertTrue(ProtocolResolver.isPushSupported(ProtocolType.WECHAT_PEDOMETER, GattServiceType.ALL, PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER));
		assertFalse(ProtocolResolver.isPushSupported(ProtocolType.WECHAT_PEDOMETER, GattServiceType.ALL, PacketProfile.PUSH_USER_INFO_TO_PEDOMETER));
		// An UNKNOWN protocol refuses even a packet that A5 takes over a call-service link.
		assertFalse(ProtocolResolver.isPushSupported(ProtocolType.UNKNOWN, GattServiceType.ALL, PacketProfile.PUSH_ANCS_MESSAGE));
	}
}
