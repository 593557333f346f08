package com.calrovia.ble.sleep;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ending or answering a call on a platform whose phone service lacks those methods. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyCallHelperTest {

	@Test
	public void callControlFailsWhereThePlatformLacksIt() {
		assertFalse(TelephonyCallHelper.hangUp(RuntimeEnvironment.getApplication()));
		assertFalse(TelephonyCallHelper.answerCall(RuntimeEnvironment.getApplication()));
	}
}
