/*
 * Logs game events in Firebase Analytics. handleGameEvent parses the JSON message, checks the
 * event type on the UI thread and logs the msg as an event name. preInit must run before any
 * report, as it sets both the context and the analytics instance.
 */
package com.torvelor;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.javascript.AppActivity;

/**
 * Bridge between the game and Firebase Analytics. Call preInit first, then init, then game events.
 */
public class FireBaseMgr
{
	private Context mContext = null;
	private String TAG = "FireBaseMgr";
	private FirebaseAnalytics mFirebaseAnalytics = null;

	public static FireBaseMgr getInstance()
	{
		if(null == instance)
		{
			instance = new FireBaseMgr();
		}
		return instance;
	}

	/**
	 * msg is the event name, logged without parameters.
	 */
	private void reportEvent(String msg)
	{
		mFirebaseAnalytics.logEvent(msg, null);
	}

	/**
	 * The dispatch runs on the UI thread. Event types not listed are dropped without any reply.
	 */
	public void handleGameEvent(String msg)
	{
		Log.i(TAG, "FireBaseMgr handleGameEvent msg = " + msg);
		JSONObject data = JSON.parseObject(msg);
		final String eventType = data.getString("eventType");
		final String msgr = data.getString("msg");
		((AppActivity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(eventType.equals(GameEventType.FIREBASE_SDK_REPORT_EVENT.getValue()))
				{
					reportEvent(msgr);
				}
			}
		});
	}

	private static FireBaseMgr instance = null;

	public void preInit(Context context)
	{
		mContext = context;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Nothing to do here; the analytics instance already exists after preInit.
	 */
	public void init(String msg)
	{

	}
}
