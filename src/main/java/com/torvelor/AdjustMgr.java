/*
 * Forwards game analytics events to Adjust. handleGameEvent parses the game's JSON message on the
 * calling thread, then checks the event type on the UI thread, and a matching event's msg becomes
 * the token of a tracked Adjust event. The activity's pause and resume are passed on to Adjust.
 */
package com.torvelor;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.cocos2dx.javascript.AppActivity;

/**
 * Bridge between the game and Adjust. Call preInit first, then init, then game events.
 */
public class AdjustMgr
{
	/**
	 * Set by preInit and cast to AppActivity in handleGameEvent, so it must be that activity.
	 */
	private Context mContext = null;
	private String TAG = "AdjustMgr";

	public static AdjustMgr getInstance()
	{
		if(null == instance)
		{
			instance = new AdjustMgr();
		}
		return instance;
	}

	/**
	 * msg is the Adjust event token.
	 */
	private void reportEvent(String msg)
	{
		Adjust.trackEvent(new AdjustEvent(msg));
	}

	/**
	 * The dispatch runs on the UI thread. Event types not listed are dropped without any reply.
	 */
	public void handleGameEvent(String msg)
	{
		Log.i(TAG, "AdjustMgr handleGameEvent msg = " + msg);
		// msg is a JSON object such as {"eventType":"ADJUST_SDK_REPORT_EVENT","msg":"abc123"},
		// which tracks the token abc123.
		JSONObject data = JSON.parseObject(msg);
		final String eventType = data.getString("eventType");
		final String msgr = data.getString("msg");
		((AppActivity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(eventType.equals(GameEventType.ADJUST_SDK_REPORT_EVENT.getValue()))
				{
					reportEvent(msgr);
				}
			}
		});
	}

	private static AdjustMgr instance = null;

	public void preInit(Context context)
	{
		mContext = context;
	}

	public void init(String msg)
	{

	}

	public void onPause()
	{
		Adjust.onPause();
	}

	public void onResume()
	{
		Adjust.onResume();
	}
}
