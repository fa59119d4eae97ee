/*
 * Checks how HWMgr handles SDK_TYPE_HW events, seen through three things: the lines logged under
 * HwAdsSDK, the replies the game receives, and one marker in the com_wrkj_cssc_hwsdk preferences.
 * Order matters. An AB-test request sent before HW_SDK_INITSDK is held until init, and the
 * rewarded-video listener exists only once init has run. HwAdsInterface and Adjust setters set the
 * SDK answers before a request is sent.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsRewardVideoListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HWMgrTest extends GameTestBase
{
	/**
	 * These are the init ids; they reappear in the first logged line as distinctID and accountID.
	 */
	private static final String INIT_MSG = "{\"taDistinctID\":\"d1\",\"taAccountID\":\"a1\"}";

	private void hw(String eventType, String msg)
	{
		send("SDK_TYPE_HW", eventType, msg);
	}

	private boolean abTestMarkerStored()
	{
		// The stored hasGetABTest key decides whether a later AB-test request answers at once.
		return activity.getSharedPreferences("com_wrkj_cssc_hwsdk", Context.MODE_PRIVATE).contains("hasGetABTest");
	}

	@Test
	public void initSdkHandsTheIdsOverThenStartsTheSdkOnce()
	{
		hw("HW_SDK_INITSDK", INIT_MSG);
		// A second init with other ids logs nothing more, so only d1/a1 and a single initSDK line
		// appear.
		hw("HW_SDK_INITSDK", "{\"taDistinctID\":\"d2\",\"taAccountID\":\"a2\"}");

		assertEquals(Arrays.asList(
				"hwAdjustAddTa_distinct_id distinctID=d1, accountID=a1",
				"initSDK gbID=YOUR_GB_ID, appToken=YOUR_ADJUST_APP_TOKEN, packageName=com.torvelor, isFireBaseOK=yes, isABTestOpen=yes",
				"setHwAdsRewardedVideoListener"), logs("HwAdsSDK"));
	}

	@Test
	public void abTestIsQueuedUntilInitThenWaitsOnceAndStoresTheMarker() throws InterruptedException
	{
		// The privacy button is turned on so that the AB-test answer is followed by a GDPR notice.
		HwAdsInterface.setPrivacySettingsButtonEnabled(true);
		hw("HW_SDK_AB_TEST_REQ", "{\"delayTime\":1}");
		// Before init the request is held, so no script reaches the game.
		assertTrue(scripts().isEmpty());

		hw("HW_SDK_INITSDK", INIT_MSG);
		// Right after init the reply has not arrived yet; awaitReceived then waits for the delayed
		// "noABTest" answer.
		assertTrue(received("HW_SDK_AB_TEST_RESP").isEmpty());
		assertEquals(Collections.singletonList("noABTest"), awaitReceived("HW_SDK_AB_TEST_RESP"));
		assertEquals(Collections.singletonList("showGDPR"), awaitReceived("HW_SDK_CHECK_GDPR_NOTIFY"));
		// The marker is stored asynchronously, so the test polls up to 100 times at 50 ms, five
		// seconds at most.
		for (int i = 0; i < 100 && !abTestMarkerStored(); i++) {
			Thread.sleep(50);
		}
		assertTrue(abTestMarkerStored());

		// With the marker stored, the next request answers at once.
		HwAdsInterface.setHwABTestValue("groupB");
		hw("HW_SDK_AB_TEST_REQ", "{\"delayTime\":5}");
		// delayTime 5 is not waited for, and "groupB" joins the earlier "noABTest" reply.
		assertEquals(Arrays.asList("noABTest", "groupB"), received("HW_SDK_AB_TEST_RESP"));
	}

	@Test
	public void gdprIsNotifiedOnlyWhenThePrivacyButtonIsOn()
	{
		hw("HW_SDK_CHECK_GDPR_REQ", "");
		// With the privacy button off, the request sends the game nothing at all.
		assertTrue(scripts().isEmpty());
		HwAdsInterface.setPrivacySettingsButtonEnabled(true);
		hw("HW_SDK_CHECK_GDPR_REQ", "");
		assertEquals(Collections.singletonList("showGDPR"), received("HW_SDK_CHECK_GDPR_NOTIFY"));

		hw("HW_SDK_SHOW_GDPR", "");
		// HW_SDK_SHOW_GDPR shows the consent form and sends no reply.
		assertTrue(logs("HwAdsSDK").contains("presentCMPForm consent form shown"));
	}

	@Test
	public void adjustIdAnswersTheIdOrNull()
	{
		// Before an adid is set, the reply is the text "null".
		hw("HW_SDK_USER_ADJUSTID_REQ", "");
		Adjust.setAdid("adid-1");
		hw("HW_SDK_USER_ADJUSTID_REQ", "");
		assertEquals(Arrays.asList("null", "adid-1"), received("HW_SDK_USER_ADJUSTID_RESP"));
	}

	@Test
	public void reportsReachTheSdkWithTheFieldsRead()
	{
		// A plain message goes in as the first field, and the three fields after it stay empty.
		hw("HW_SDK_REPORT_ADJUST", "newUser");
		// The JSON fields are read by name. orderID is passed as the signature, with name
		// HwPurchase, type 0 and an empty extra.
		hw("HW_SDK_REPORT_PURCHASE", "{\"token\":\"t1\",\"orderID\":\"GPA.1\",\"productID\":\"gem\",\"currency\":\"USD\",\"price\":\"1.99\"}");
		hw("HW_SDK_REPORT_USER_AB_TEST_STATE", "{\"state\":\"B\"}");
		hw("HW_SDK_REPORT_FB_EMAIL_ID", "{\"fbEmail\":\"e@x\",\"fbLoginID\":\"fb1\"}");
		hw("HW_SDK_REPORT_EVENT_FB_EMAIL_ID", "{\"eventToken\":\"ev1\",\"fbEmail\":\"e@x\",\"fbLoginID\":\"fb1\"}");

		assertEquals(Arrays.asList(
				"HwAnalyticsUserNew newUser, , , ",
				"HwAnalyticsPurchaseSecondVerify name=HwPurchase, price=1.99, currency=USD, token=t1, productID=gem, type=0, signature=GPA.1, extra=",
				"HwAnalyticsUserABTestState state=B",
				"HwAnalyticsUserFBValue fbEmail=e@x, fbLoginID=fb1",
				"HwAdjustTrackWithFBValue token=ev1, fbEmail=e@x, fbLoginID=fb1"), logs("HwAdsSDK"));
	}

	@Test
	public void showRewardAnswersVideoClosedWithReward()
	{
		hw("HW_SDK_SHOWREWARD", "");
		// Showing a reward answers VIDEO_CLOSE "true" at once, without any listener callbacks.
		assertEquals(Collections.singletonList("true"), received("VIDEO_CLOSE"));
	}

	@Test
	public void rewardListenerRewardsOnlyACompletedVideo()
	{
		hw("HW_SDK_INITSDK", INIT_MSG);
		// The listener is read back from the SDK, so init must run first.
		HwAdsRewardVideoListener video = HwAdsInterface.getHwAdsRewardedVideoListener();
		video.onRewardedVideoLoadSuccess();
		video.onRewardedVideoStarted();
		// A close after a completion answers "true". The second close, with no completion before
		// it, answers "false", so each close consumes the completion.
		video.onRewardedVideoCompleted();
		video.onRewardedVideoClosed();
		video.onRewardedVideoClosed();
		video.onRewardedVideoPlaybackError();
		video.onRewardedVideoClicked();

		assertEquals(Arrays.asList("true", "false"), received("VIDEO_CLOSE"));
		// A playback error answers VIDEO_ERROR "103", and a click sends its event name as the
		// message.
		assertEquals(Collections.singletonList("103"), received("VIDEO_ERROR"));
		assertEquals(Collections.singletonList("HW_SDK_REWARDAD_CLICK"), received("HW_SDK_REWARDAD_CLICK"));
	}
}
