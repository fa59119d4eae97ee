/*
 * Checks the replies GoogleMgr sends for SDK_TYPE_GOOGLE events and the activities it starts on
 * the Robolectric shadow activity. Sign-in is a round trip. The first user-id request starts the
 * sign-in screen for a result, the test feeds a result back through the shadow, and only then does
 * GOOGLE_SDK_GET_USERID_RESP arrive. Later requests reuse the kept account. Replies are parsed
 * with json() into maps, so comparisons ignore key order.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GoogleMgrTest extends GameTestBase
{
	private void getUserID()
	{
		send("SDK_TYPE_GOOGLE", "GOOGLE_SDK_GET_USERID", "");
	}

	@Test
	public void withoutPlayServicesTheReplyCarriesTheirCode()
	{
		// With the availability status set to 1, the reply's errCode carries that status as text
		// and no sign-in screen starts.
		GoogleApiAvailability.getInstance().setStatus(1);
		getUserID();
		// userID holds the text "null", not a JSON null, and userEmail is empty.
		assertEquals(json("{\"userEmail\":\"\",\"errCode\":\"1\",\"errDesp\":\"设备的googlePlay服务不可用\",\"userID\":\"null\"}"),
				json(onlyReceived("GOOGLE_SDK_GET_USERID_RESP")));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void signInScreenResultAnswersTheAccountThenItIsKept()
	{
		getUserID();
		// The request starts the sign-in screen for a result with request code 6666.
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(6666, signIn.requestCode);
		assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
		// The test supplies the result the sign-in screen would return: RESULT_OK with an id and
		// an email.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1").putExtra(GoogleSignIn.EXTRA_EMAIL, "g1@x"));

		// The second request starts no screen because the kept account answers it, so both replies
		// carry the same id and email.
		getUserID();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		Map<String, Object> account = json("{\"userEmail\":\"g1@x\",\"errCode\":\"0\",\"userID\":\"g1\"}");
		assertEquals(2, received("GOOGLE_SDK_GET_USERID_RESP").size());
		assertEquals(account, json(received("GOOGLE_SDK_GET_USERID_RESP").get(0)));
		assertEquals(account, json(received("GOOGLE_SDK_GET_USERID_RESP").get(1)));
	}

	@Test
	public void cancelledSignInAnswersTheCancelCode()
	{
		getUserID();
		// A cancelled result with no extras makes errCode 12501 and errDesp "12501: ", which is
		// the code, a colon and an empty message.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
		assertEquals(json("{\"userEmail\":\"\",\"errCode\":\"12501\",\"errDesp\":\"12501: \",\"userID\":\"null\"}"),
				json(onlyReceived("GOOGLE_SDK_GET_USERID_RESP")));
	}

	@Test
	public void delAccountRevokesAndAnswersLogout()
	{
		getUserID();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1"));

		// The test signs in as g1 first, so delAccount has an account to revoke; results are
		// checked only after idle().
		GoogleMgr.getInstance().delAccount();
		idle();

		// Revoking clears the last signed-in account, and the game then gets a single empty
		// USER_LOGOUT_RESP.
		assertNull(GoogleSignIn.getLastSignedInAccount(activity));
		assertEquals(Collections.singletonList(""), received("USER_LOGOUT_RESP"));
	}
}
