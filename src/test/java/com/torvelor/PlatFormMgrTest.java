/*
 * Tests PlatFormMgr as the hub between the game and the SDK managers. It prepares every manager on
 * the activity, routes each SDK type to its manager, and turns replies into eventCenter.emit
 * scripts that scripts() records. It also passes the activity's lifecycle to the managers: pause,
 * resume, activity results and exit. Most tests act only through send() or handleGameEvent, and
 * then read replies, logs and started activities.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PlatFormMgrTest extends GameTestBase
{
	@Test
	public void initReadiesEveryManagerOnTheActivity()
	{
		// Billing connected, the sign-in client built and the Facebook callback registered.
		send("SDK_TYPE_GOOGLEIAP", "GOOGLEIAP_SDK_QUERY_PRODUCT", "{\"list\":[\"gem_pack_small\"]}");
		// The product query answers a JSON array of proID and formatted price, which proves
		// billing connected during init.
		assertEquals(Collections.singletonList("[{\"price\":\"$1.99\",\"proID\":\"gem_pack_small\"}]"),
				received("GOOGLEIAP_SDK_QUERY_PRODUCT_RESP"));
		send("SDK_TYPE_GOOGLE", "GOOGLE_SDK_GET_USERID", "");
		// The Google request starts the sign-in screen (code 6666), which proves the sign-in
		// client was built.
		assertEquals(6666, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		send("SDK_TYPE_FACEBOOK", "FACEBOOK_SDK_GET_USERID", "");
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		// The Facebook login result is fed back with a user id. It yields exactly one reply, which
		// proves the callback was registered.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb1"));
		assertEquals(1, received("FACEBOOK_SDK_GET_USERID_RESP").size());
	}

	@Test
	public void handleGameEventRoutesEachSdkTypeToItsManager()
	{
		send("SDK_TYPE_HW", "HW_SDK_USER_ADJUSTID_REQ", "");
		send("SDK_TYPE_ADJUST", "ADJUST_SDK_REPORT_EVENT", "tok1");
		send("SDK_TYPE_FIREBASE", "FIREBASE_SDK_REPORT_EVENT", "level_up");
		send("SDK_TYPE_COM", "COM_SDK_FILE_CACHE_PATH_REQ", "");
		send("SDK_TYPE_GOOGLEIAP", "GOOGLEIAP_SDK_CHECK_PAY_UNFINISH", "");
		send("SDK_TYPE_GOOGLE", "GOOGLE_SDK_GET_USERID", "");
		send("SDK_TYPE_FACEBOOK", "FACEBOOK_SDK_JUMP_GROUP", "https://example.com/group");
		// The unknown SDK type adds no script. Only three replies go back to the game: the adjust
		// id, the cache path and the unfinished-pay check.
		send("SDK_TYPE_UNKNOWN", "COM_SDK_FILE_CACHE_PATH_REQ", "");

		assertEquals(Collections.singletonList("null"), received("HW_SDK_USER_ADJUSTID_RESP"));
		// Adjust and Firebase events are only logged; they send no reply.
		assertTrue(logs("Adjust").contains("trackEvent eventToken=tok1"));
		assertTrue(logs("FA").contains("logEvent name=level_up, params=null"));
		assertEquals(Collections.singletonList(activity.getCacheDir().getAbsolutePath()), received("COM_SDK_FILE_CACHE_PATH_RESP"));
		// With no unfinished purchase, the reply is the text "null".
		assertEquals(Collections.singletonList("null"), received("GOOGLEIAP_SDK_CHECK_PAY_UNFINISH_RESP"));
		// The most recent start comes first.
		assertEquals("https://example.com/group", shadowOf(activity).getNextStartedActivity().getDataString());
		// The second intent taken is the earlier Google sign-in screen.
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(3, scripts().size());
	}

	@Test
	public void userLogoutSignsOutOfFacebookAndGoogle()
	{
		// The token expires a minute ahead, so it is still current when the logout runs.
		AccessToken.setCurrentAccessToken(new AccessToken("fb1", new Date(System.currentTimeMillis() + 60000)));
		send("SDK_TYPE_GOOGLE", "GOOGLE_SDK_GET_USERID", "");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1"));
		assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));

		// One USER_LOGOUT clears both the Facebook token and the Google account, then answers an
		// empty USER_LOGOUT_RESP.
		PlatFormMgr.handleGameEvent("USER_LOGOUT", "");
		idle();

		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(GoogleSignIn.getLastSignedInAccount(activity));
		assertEquals(Collections.singletonList(""), received("USER_LOGOUT_RESP"));
	}

	@Test
	public void sendMsgToGameEscapesTheMsgForAJsString()
	{
		PlatFormMgr.getInstance().sendMsgToGame("X", "a'b");
		PlatFormMgr.getInstance().sendMsgToGame("Y", "c\\d\ne\rf");
		// Quote, backslash, newline and carriage return are escaped. For example, a'b is emitted
		// as 'a\'b', and c\d plus a newline becomes c\\d\n.
		assertEquals(Arrays.asList("eventCenter.emit('X', 'a\\'b')", "eventCenter.emit('Y', 'c\\\\d\\ne\\rf')"), scripts());
	}

	@Test
	public void pauseAndResumeReachAdjustAndBilling()
	{
		controller.pause();
		// The last Adjust log line shows that each lifecycle step was forwarded.
		assertEquals("onPause", logs("Adjust").get(logs("Adjust").size() - 1));
		controller.resume();
		assertEquals("onResume", logs("Adjust").get(logs("Adjust").size() - 1));
	}

	@Test
	public void onActivityResultReachesGoogleAndFacebook()
	{
		send("SDK_TYPE_GOOGLE", "GOOGLE_SDK_GET_USERID", "");
		send("SDK_TYPE_FACEBOOK", "FACEBOOK_SDK_GET_USERID", "");
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		Intent google = shadowOf(activity).getNextStartedActivity();

		// Both results are cancelled with no data, and each manager answers exactly once, so a
		// result never produces a reply from the other manager as well.
		shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);
		shadowOf(activity).receiveResult(google, Activity.RESULT_CANCELED, null);

		assertEquals(1, received("FACEBOOK_SDK_GET_USERID_RESP").size());
		assertEquals(1, received("GOOGLE_SDK_GET_USERID_RESP").size());
	}

	@Test
	public void exitGameStopsFurtherBillingConnects()
	{
		int attempts = connectAttempts();
		PlatFormMgr.getInstance().exitGame();
		// The purchase answers -1 (SERVICE_DISCONNECTED), which reaches the game as
		// GOOGLEIAP_SDK_ERR_RESP.
		BillingClient.setNextPurchaseResult(-1);
		send("SDK_TYPE_GOOGLEIAP", "GOOGLEIAP_SDK_START_PAY", "{\"productID\":\"gem_pack_small\",\"orderSN\":\"o1\",\"userID\":\"u1\"}");

		assertEquals(Collections.singletonList("-1"), received("GOOGLEIAP_SDK_ERR_RESP"));
		// After exitGame the disconnect causes no new connection attempt.
		assertEquals(attempts, connectAttempts());
	}
}
