package com.calrovia.ble.core.connection.model;

import static org.junit.Assert.assertEquals;

import com.calrovia.ble.bean.constant.TimePeriod;

import org.junit.Test;

public class ConnectionPeriodsTest {

	@Test
	public void dropsWithinTenMinutesAreShortAndLaterOnesMax() {
		long now = System.currentTimeMillis();
		assertEquals(TimePeriod.PERIOD_600, ConnectionPeriods.getPeriod(now - 590 * 1000L));
		assertEquals(TimePeriod.PERIOD_MAX, ConnectionPeriods.getPeriod(now - 601 * 1000L));
		assertEquals(TimePeriod.UNKNOWN, ConnectionPeriods.getPeriod(0));
	}
}
