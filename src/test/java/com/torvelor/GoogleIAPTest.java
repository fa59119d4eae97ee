/*
 * Tests GoogleIAP's answers to the game through BillingClient's static settings. These set the
 * next purchase result (0 paid, 1 unpaid, -1 alongside a disconnect), a disconnected service, and
 * whether product details are supported. Replies are read with received, and connect attempts are
 * counted from the GoogleIAP log.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class GoogleIAPTest extends GameTestBase
{
	private void iap(String eventType, String msg)
	{
		send("SDK_TYPE_GOOGLEIAP", eventType, msg);
	}

	private void startPay(String productID)
	{
		// The msg is itself a JSON string with productID, orderSN and userID.
		iap("GOOGLEIAP_SDK_START_PAY", "{\"productID\":\"" + productID + "\",\"orderSN\":\"o1\",\"userID\":\"u1\"}");
	}

	/**
	 * A paid purchase whose consume met the service down, so it stays owned. An unpaid try first
	 * caches the product, so the paid one reaches the store at once.
	 */
	private void leaveOwnedPurchase(String productID)
	{
		startPay(productID);
		BillingClient.setNextPurchaseResult(0);
		// Sent without idling, so the service is marked down before the queued purchase work runs.
		PlatFormMgr.handleGameEvent("SDK_TYPE_GOOGLEIAP", "{\"eventType\":\"GOOGLEIAP_SDK_START_PAY\",\"msg\":{\"productID\":\"" + productID + "\"}}");
		BillingClient.setServiceDisconnected(true);
		idle();
		BillingClient.setServiceDisconnected(false);
		// The only buy reply is "null"; the owned purchase is left for the unfinished check.
		assertEquals(Collections.singletonList("null"), received("GOOGLEIAP_SDK_BUY_PRODUCT_RESP"));
	}

	private void assertPaid(Map<String, Object> purchase, String productID, String price)
	{
		assertEquals(productID, purchase.get("productID"));
		assertTrue(purchase.get("orderSN").toString().startsWith("GPA."));
		Map<String, Object> report = json(onlyReceived("GOOGLEIAP_SDK_REPORT_PURCHASE_POINT"));
		assertEquals(purchase.get("token"), report.get("token"));
		// The purchase point report repeats the purchase's token and order ID and gives the price
		// as a bare number, e.g. "1.99" for a "$1.99" product.
		assertEquals(purchase.get("orderSN"), report.get("orderID"));
		assertEquals("USD", report.get("currency"));
		assertEquals(price, report.get("price"));
	}

	@Test
	public void queryProductAnswersTheStoreProductsOrNull()
	{
		iap("GOOGLEIAP_SDK_QUERY_PRODUCT", "{\"list\":[\"gem_pack_small\",\"unknown\",\"remove_ads\"]}");
		iap("GOOGLEIAP_SDK_QUERY_PRODUCT", "{\"list\":[\"unknown\"]}");
		// Three queries, two replies: unknown IDs are dropped, an all-unknown list answers "null",
		// and the empty list answers nothing.
		iap("GOOGLEIAP_SDK_QUERY_PRODUCT", "{\"list\":[]}");

		assertEquals(Arrays.asList(
				"[{\"price\":\"$1.99\",\"proID\":\"gem_pack_small\"},{\"price\":\"$2.99\",\"proID\":\"remove_ads\"}]",
				"null"), received("GOOGLEIAP_SDK_QUERY_PRODUCT_RESP"));
	}

	@Test
	public void unpaidPurchaseAnswersUserCancelled()
	{
		startPay("gem_pack_small");
		// With the default purchase result, the store answers unpaid, and the game gets error 1
		// with no buy reply.
		assertEquals(Collections.singletonList("1"), received("GOOGLEIAP_SDK_ERR_RESP"));
		assertTrue(received("GOOGLEIAP_SDK_BUY_PRODUCT_RESP").isEmpty());
	}

	@Test
	public void paidPurchaseIsConsumedThenReported()
	{
		BillingClient.setNextPurchaseResult(0);
		startPay("gem_pack_small");

		Map<String, Object> purchase = json(onlyReceived("GOOGLEIAP_SDK_BUY_PRODUCT_RESP"));
		assertTrue(purchase.get("token").toString().length() > 0);
		assertPaid(purchase, "gem_pack_small", "1.99");
		// The buy reply is the first script, ahead of the purchase point report.
		assertTrue(scripts().get(0).contains("GOOGLEIAP_SDK_BUY_PRODUCT_RESP"));
		iap("GOOGLEIAP_SDK_CHECK_PAY_UNFINISH", "");
		assertEquals(Collections.singletonList("null"), received("GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP"));
	}

	@Test
	public void unknownProductAnswersQueryFail()
	{
		startPay("unknown");
		assertEquals(Collections.singletonList("1101"), received("GOOGLEIAP_SDK_ERR_RESP"));
	}

	@Test
	public void checkPayUnfinishAnswersNullOrConsumesTheOwnedPurchase()
	{
		iap("GOOGLEIAP_SDK_CHECK_PAY_UNFINISH", "");
		assertEquals(Collections.singletonList("null"), received("GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP"));

		leaveOwnedPurchase("gem_pack_medium");
		iap("GOOGLEIAP_SDK_CHECK_PAY_UNFINISH", "");

		// Index 1, because index 0 is the "null" from leaveOwnedPurchase.
		Map<String, Object> purchase = json(received("GOOGLEIAP_SDK_BUY_PRODUCT_RESP").get(1));
		// budan is "YES" on a purchase delivered by the unfinished check.
		assertEquals("YES", purchase.get("budan"));
		assertPaid(purchase, "gem_pack_medium", "4.99");
	}

	@Test
	public void alreadyOwnedProductStartsTheUnfinishedCheck()
	{
		leaveOwnedPurchase("gem_pack_small");
		startPay("gem_pack_small");

		// "1" is the unpaid try inside leaveOwnedPurchase; "7" is the new pay for the owned
		// product, which then runs the unfinished check.
		assertEquals(Arrays.asList("1", "7"), received("GOOGLEIAP_SDK_ERR_RESP"));
		assertEquals("YES", json(received("GOOGLEIAP_SDK_BUY_PRODUCT_RESP").get(1)).get("budan"));
	}

	@Test
	public void iapConfirmDoesNothing()
	{
		iap("GOOGLEIAP_SDK_IAP_CONFIRM", "{}");
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void connectTriesFourTimesThenAnswersDisconnectAndPayReconnects()
	{
		BillingClient.setServiceDisconnected(true);
		startApp();
		// One first attempt plus four retries, after which the game gets error -1.
		assertEquals(1 + 4, connectAttempts());
		assertEquals(Collections.singletonList("-1"), received("GOOGLEIAP_SDK_ERR_RESP"));

		BillingClient.setServiceDisconnected(false);
		startPay("gem_pack_small");
		assertEquals(1 + 5, connectAttempts());
		startPay("gem_pack_small");
		// The first pay after reconnecting answers -1; the second reaches the store and answers
		// unpaid.
		assertEquals(Arrays.asList("-1", "-1", "1"), received("GOOGLEIAP_SDK_ERR_RESP"));
	}

	@Test
	public void disconnectDuringPurchaseReconnectsTwiceUntilResume()
	{
		startPay("gem_pack_small");
		int attempts = connectAttempts();
		BillingClient.setNextPurchaseResult(-1, -1, -1, -1);
		PlatFormMgr.handleGameEvent("SDK_TYPE_GOOGLEIAP", "{\"eventType\":\"GOOGLEIAP_SDK_START_PAY\",\"msg\":{\"productID\":\"gem_pack_small\"}}");
		for (int i = 0; i < 3; i++) {
			// Runs three main looper tasks one at a time, which gives two reconnect attempts.
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(attempts + 2, connectAttempts());

		// Pausing and resuming the activity brings one more attempt on the next task.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(attempts + 3, connectAttempts());
		assertEquals(Arrays.asList("1", "-1", "-1", "-1", "-1"), received("GOOGLEIAP_SDK_ERR_RESP"));
	}

	@Test
	public void skuDetailsFlowAnswersTheSameWay()
	{
		// Takes the SKU-details path of the billing library instead of product details; the
		// answers must stay the same.
		BillingClient.setProductDetailsSupported(false);
		iap("GOOGLEIAP_SDK_QUERY_PRODUCT", "{\"list\":[\"gem_pack_small\",\"unknown\"]}");
		assertEquals(Collections.singletonList("[{\"price\":\"$1.99\",\"proID\":\"gem_pack_small\"}]"),
				received("GOOGLEIAP_SDK_QUERY_PRODUCT_RESP"));

		startPay("unknown");
		startPay("gem_pack_small");
		assertEquals(Arrays.asList("1101", "1"), received("GOOGLEIAP_SDK_ERR_RESP"));

		BillingClient.setNextPurchaseResult(0);
		startPay("gem_pack_large");
		assertPaid(json(onlyReceived("GOOGLEIAP_SDK_BUY_PRODUCT_RESP")), "gem_pack_large", "9.99");
	}
}
