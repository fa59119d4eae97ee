/*
 * Tests the Facebook login flow end to end. A user-ID request opens the login screen as an
 * activity for result, the test answers it through the shadow activity, and the reply JSON is
 * compared as a map.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FacebookMgrTest extends GameTestBase
{
	private void getUserID()
	{
		send("SDK_TYPE_FACEBOOK", "FACEBOOK_SDK_GET_USERID", "");
	}

	/** Opens the login screen and answers it. */
	private void logIn(int resultCode, Intent data)
	{
		getUserID();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		// The login intent carries the requested permissions; only public_profile is asked for.
		assertEquals(Collections.singletonList("public_profile"), login.intent.getStringArrayListExtra("permissions"));
		// receiveResult returns the result to the activity, which passes it on through
		// onActivityResult.
		shadowOf(activity).receiveResult(login.intent, resultCode, data);
	}

	@Test
	public void loginAnswersTheUserIdThenTheTokenAnswersAtOnce()
	{
		logIn(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, "fb1"));
		getUserID();

		// No second login screen opens: the token set by the login is current, so the request
		// answers at once.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(json("{\"userID\":\"fb1\",\"errCode\":\"0\"}"), json(received("FACEBOOK_SDK_GET_USERID_RESP").get(0)));
		// The immediate answer matches the one from the login.
		assertEquals(received("FACEBOOK_SDK_GET_USERID_RESP").get(0), received("FACEBOOK_SDK_GET_USERID_RESP").get(1));
	}

	@Test
	public void expiredTokenOpensTheLoginScreen()
	{
		// A token that expired one second ago.
		AccessToken.setCurrentAccessToken(new AccessToken("fb1", new Date(System.currentTimeMillis() - 1000)));
		getUserID();
		assertEquals(LoginManager.REQUEST_CODE_LOGIN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		// There is no reply until the login screen returns.
		assertEquals(Collections.emptyList(), scripts());
	}

	@Test
	public void cancelAndErrorAnswerNullWithTheirCodes()
	{
		logIn(Activity.RESULT_CANCELED, null);
		// RESULT_FIRST_USER, whose value is 1, ends in onError; the error's message becomes
		// errDesp.
		logIn(Activity.RESULT_FIRST_USER, null);

		assertEquals(json("{\"userID\":\"null\",\"errCode\":\"-1\",\"errDesp\":\"cancel\"}"),
				json(received("FACEBOOK_SDK_GET_USERID_RESP").get(0)));
		assertEquals(json("{\"userID\":\"null\",\"errCode\":\"-2\",\"errDesp\":\"login failed, result code 1\"}"),
				json(received("FACEBOOK_SDK_GET_USERID_RESP").get(1)));
	}

	@Test
	public void groupAndContactOpenTheirLinks()
	{
		send("SDK_TYPE_FACEBOOK", "FACEBOOK_SDK_JUMP_GROUP", "https://example.com/group");
		send("SDK_TYPE_FACEBOOK", "FACEBOOK_SDK_CONTACT_IM", "https://example.com/im");

		// Latest start comes first, so the contact link comes out before the group link.
		Intent contact = shadowOf(activity).getNextStartedActivity();
		Intent group = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, group.getAction());
		assertEquals("https://example.com/group", group.getDataString());
		assertEquals("https://example.com/im", contact.getDataString());
	}
}
