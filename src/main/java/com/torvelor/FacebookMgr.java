/*
 * Gets the player's Facebook user ID for the game and opens Facebook links. A user-ID request
 * answers at once from a valid current token, or else starts the login screen. The login's outcome
 * comes back through onActivityResult to the callback manager, and the callback registered in init
 * sends the same reply shape. Link requests open the msg as a URL in a viewing activity. preInit's
 * context must be the AppActivity, since every action casts it.
 */
package com.torvelor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

/**
 * Facebook login bridge for the game. Call preInit first, then init, then game events. The reply
 * has GoogleMgr's shape without the email: userID and errCode "0", or userID "null" with a
 * non-zero errCode and errDesp.
 */
public class FacebookMgr
{
	private Context mContext = null;
	private String TAG = "FacebookMgr";
	/**
	 * Created in init and fed by onActivityResult; it routes login results to the callback
	 * registered there.
	 */
	private CallbackManager mCallbackManager = null;

	public static FacebookMgr getInstance()
	{
		if(null == instance)
		{
			instance = new FacebookMgr();
		}
		return instance;
	}

	private void sendUserID(String userID, String errCode, String errDesp)
	{
		// A HashMap, so the reply's key order is not fixed; errDesp is left out when null, as on
		// success.
		Map<String, String> data = new HashMap<>();
		data.put("userID", userID);
		data.put("errCode", errCode);
		if(errDesp != null)
		{
			data.put("errDesp", errDesp);
		}
		PlatFormMgr.getInstance().sendMsgToGame(GameEventType.FACEBOOK_SDK_GET_USERID_RESP.getValue(), JSON.toJSONString(data));
	}

	/**
	 * A current, unexpired token answers at once. Otherwise the login screen opens and the reply
	 * arrives later through onActivityResult.
	 */
	private void getUserID()
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		if(token != null && !token.isExpired())
		{
			sendUserID(token.getUserId(), "0", null);
		}
		else
		{
			// Only the public_profile permission is asked for.
			LoginManager.getInstance().logInWithReadPermissions((AppActivity)mContext, Arrays.asList("public_profile"));
		}
	}

	private void openLink(String url)
	{
		((AppActivity)mContext).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * The dispatch runs on the UI thread. Event types not listed are dropped without any reply.
	 */
	public void handleGameEvent(String msg)
	{
		Log.i(TAG, "FacebookMgr handleGameEvent msg = " + msg);
		JSONObject data = JSON.parseObject(msg);
		final String eventType = data.getString("eventType");
		final String msgr = data.getString("msg");
		((AppActivity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(eventType.equals(GameEventType.FACEBOOK_SDK_GET_USERID.getValue()))
				{
					getUserID();
				}
				else if(eventType.equals(GameEventType.FACEBOOK_SDK_JUMP_GROUP.getValue())
						|| eventType.equals(GameEventType.FACEBOOK_SDK_CONTACT_IM.getValue()))
				{
					openLink(msgr);
				}
			}
		});
	}

	private static FacebookMgr instance = null;

	public void preInit(Context context)
	{
		mContext = context;
	}

	/**
	 * Registers the login callback. Cancel answers errCode "-1" and an error "-2".
	 */
	public void init(String msg)
	{
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				sendUserID(loginResult.getAccessToken().getUserId(), "0", null);
			}

			@Override
			public void onCancel() {
				sendUserID("null", "-1", "cancel");
			}

			@Override
			public void onError(FacebookException error) {
				// Concatenating with "" turns a null error message into the text "null" instead of
				// dropping the key.
				sendUserID("null", "-2", "" + error.getMessage());
			}
		});
	}

	/**
	 * Logs out of Facebook only. GoogleMgr's logout sends USER_LOGOUT_RESP.
	 */
	public void logOut(String msg)
	{
		// msg is not read, and no reply is sent to the game.
		LoginManager.getInstance().logOut();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Passes the login screen's result to the callback manager, which then calls one of the
		// callbacks set up in init.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
