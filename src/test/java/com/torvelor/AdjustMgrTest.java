/*
 * Checks that only ADJUST_SDK_REPORT_EVENT tracks an Adjust event, with the msg as its token.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

public class AdjustMgrTest extends GameTestBase
{
	@Test
	public void reportEventTracksTheEventToken()
	{
		send("SDK_TYPE_ADJUST", "ADJUST_SDK_REPORT_EVENT", "abc123");
		send("SDK_TYPE_ADJUST", "ADJUST_SDK_OTHER", "def456");
		// The first Adjust log entry is skipped; the other event adds none.
		assertEquals(Collections.singletonList("trackEvent eventToken=abc123"), logs("Adjust").subList(1, logs("Adjust").size()));
	}
}
