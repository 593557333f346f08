package com.calrovia.ble.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.constant.GattServiceType;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.bean.constant.ProtocolType;

import org.junit.Test;

import java.util.Arrays;

public class ProtocolResolverTest
{
	private final ProtocolResolver resolver = ProtocolResolver.getInstance();

	@Test
	public void tellsTheProtocolFromTheServices()
	{
		// the A5 service wins over the upgrade service the pedometer also offers
		assertEquals(ProtocolType.A5, resolver.getProtocolType(Arrays.asList(BleUuids.APOLLO_DEVICE_DFU_SERVICE_UUID,
				BleUuids.PEDOMETER_SERVICE_UUID_A5)));
		assertEquals(ProtocolType.WECHAT_CALL_PEDOMETER, resolver.getProtocolType(Arrays.asList(
				BleUuids.PEDOMETER_SERVICE_UUID_WECHAT, BleUuids.PEDOMETER_ANCS_SERVICE_UUID)));
		assertEquals(ProtocolType.WECHAT_PEDOMETER, resolver.getProtocolType(Arrays.asList(BleUuids.PEDOMETER_SERVICE_UUID_WECHAT)));
		assertEquals(ProtocolType.UPGRADE, resolver.getProtocolType(Arrays.asList(BleUuids.DEVICE_DFU_SERVICE_UUID)));
	}

	@Test
	public void limitsThePushesOfCallServiceAndWechat()
	{
		assertTrue(ProtocolResolver.isPushSupported(ProtocolType.A5, GattServiceType.ALL, PacketProfile.PUSH_USER_INFO_TO_PEDOMETER));
		assertFalse(ProtocolResolver.isPushSupported(ProtocolType.A5, GattServiceType.CALL_SERVICE, PacketProfile.PUSH_USER_INFO_TO_PEDOMETER));
		assertTrue(ProtocolResolver.isPushSupported(ProtocolType.A5, GattServiceType.CALL_SERVICE, PacketProfile.PUSH_ANCS_MESSAGE));
		assertTrue(ProtocolResolver.isPushSupported(ProtocolType.WECHAT_PEDOMETER, GattServiceType.ALL, PacketProfile.PUSH_ALARM_CLOCK_TO_PEDOMETER));
		assertFalse(ProtocolResolver.isPushSupported(ProtocolType.WECHAT_PEDOMETER, GattServiceType.ALL, PacketProfile.PUSH_USER_INFO_TO_PEDOMETER));
		assertFalse(ProtocolResolver.isPushSupported(ProtocolType.UNKNOWN, GattServiceType.ALL, PacketProfile.PUSH_ANCS_MESSAGE));
	}
}
