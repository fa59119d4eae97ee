/*
 * Checks that only FIREBASE_SDK_REPORT_EVENT logs an analytics event, named by the msg and with no
 * parameters.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class FireBaseMgrTest extends GameTestBase
{
	@Test
	public void reportEventLogsTheEventName()
	{
		send("SDK_TYPE_FIREBASE", "FIREBASE_SDK_REPORT_EVENT", "level_up");
		send("SDK_TYPE_FIREBASE", "FIREBASE_SDK_OTHER", "ignored");
		assertEquals(Collections.singletonList("logEvent name=level_up, params=null"), logs("FA"));
	}
}
