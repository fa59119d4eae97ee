/*
 * Bridges game requests to the HwAdsInterface ad and analytics SDK and reports results back
 * through PlatFormMgr.sendMsgToGame. preInit must run first: it stores the Context that every
 * UI-thread hop casts to AppActivity, and it creates the cache list and preference store that
 * initSDK and startABTest rely on. handleGameEvent parses a JSON envelope and runs the matching
 * private handler on the UI thread. An AB test request that arrives before initSDK is recorded in
 * _cacheList and replayed once initSDK completes. The reward listener callbacks share isReward, so
 * the close callback can tell the game whether the video reached completion.
 */
package com.torvelor;

import android.content.Context;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsRewardVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;

public class HWMgr 
{
	private Context mContext = null;
	private String appID = "";
	private String channelID = "";
	private String gbID = "YOUR_GB_ID";
	private String appToken = "YOUR_ADJUST_APP_TOKEN";
	private String packageName = "";
	/**
	 * Both flags go to HwAdsInterface.initSDK as strings, not booleans.
	 */
	private String isFireBaseOK = "yes";
	private String isABTestOpen = "yes";
	/**
	 * Set by the completed callback, then read and cleared by the closed callback, so a close with
	 * no completion since the last close reports "false".
	 */
	private Boolean isReward = false;
	private String TAG = "HWMgr";
	private Boolean isADLoadSuccess = false;
	/**
	 * Guards initSDK so it runs once per preInit; preInit resets it to false.
	 */
	private Boolean _isInitSDKFinish = false;
	/**
	 * Null until preInit; holds event names deferred until initSDK, and only AB test requests are
	 * acted on when they are replayed.
	 */
	private List<String> _cacheList = null;
	private SharedPreferencesHelper _storageHelper = null;
	/**
	 * Delay in seconds before the first AB test query; each AB request that carries a msg
	 * overwrites it, e.g. delayTime 5 makes the timer fire after 5000 ms.
	 */
	private int _abDelayTime = 3;

	public HWMgr(){
		
    }

	/**
	 * Answers with the Adjust id, or the literal string "null" when Adjust has none yet.
	 */
	private void checkADJustID() {
		String adid = Adjust.getAdid();
		if(adid != null && adid.length() > 0)
		{
			PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_USER_ADJUSTID_RESP.getValue(), adid);
		}
		else
		{
			PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_USER_ADJUSTID_RESP.getValue(), "null");
		}
	}

	/**
	 * Sends a notify only when the privacy settings button is enabled; otherwise the game gets no
	 * reply at all.
	 */
	private void checkGDPR() {
		if(HwAdsInterface.isPrivacySettingsButtonEnabled())
		{
			PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_CHECK_GDPR_NOTIFY.getValue(), "showGDPR");
		}
	}

	/**
	 * Reads eventToken, fbEmail and fbLoginID from the JSON msg; with fastjson's getString, a
	 * missing key comes through as null.
	 */
	private void dataPointToHwSDK(final String msg) {
		JSONObject data = JSON.parseObject(msg);
		String fbEmail = data.getString("fbEmail");
		String fbLoginID = data.getString("fbLoginID");
		String token = data.getString("eventToken");
		HwAdsInterface.HwAdjustTrackWithFBValue(token, fbEmail, fbLoginID);
	}

	/**
	 * Creates the shared instance on first call; all state lives in instance fields, so preInit
	 * must be called on this same object.
	 */
	public static HWMgr getInstance()
	{
		if(null == instance)
		{
			instance = new HWMgr();
		}
		return instance;
	}
	
	private void initReward() {
		Log.d(TAG, "HWMgr reward 初始化完成");
		setRewardListener();
	}
	/**
	 * The TA ids are handed to the SDK before initSDK runs. The finish flag is set before
	 * initReward and before the replay, so each replayed startABTest(null) takes the initialized
	 * branch and keeps the last stored _abDelayTime instead of adding itself back to the list.
	 */
	private void initSDK(final String msg) {
		if (!_isInitSDKFinish)
		{
			JSONObject data = JSON.parseObject(msg);
			String taDistinctID = data.getString("taDistinctID");
			String taAccountID = data.getString("taAccountID");
			HwAdsInterface.hwAdjustAddTa_distinct_id(taDistinctID, taAccountID);
            packageName = mContext.getPackageName();
			HwAdsInterface.initSDK(mContext, gbID, appToken, packageName, isFireBaseOK, isABTestOpen);
			Log.d(TAG, "HWMgr sdk 初始化完成");
			_isInitSDKFinish = true;
			initReward();
			// Each cached AB request triggers its own startABTest call, so two cached requests
			// produce two replies.
			for (int i = 0; i < _cacheList.size(); i++) 
			{
				if (_cacheList.get(i).equals(GameEventType.HW_SDK_AB_TEST_REQ.getValue()))
				{
					startABTest(null);
				}
			}
			_cacheList.clear();
		}
	}

	/**
	 * Forwards the fbEmail and fbLoginID fields of the JSON msg to the SDK's user analytics.
	 */
	private void reportFBEmailIDToHWSDK(final String msg)
	{
		JSONObject data = JSON.parseObject(msg);
		String fbID = data.getString("fbEmail");
		String fbLoginID = data.getString("fbLoginID");
		HwAdsInterface.HwAnalyticsUserFBValue(fbID, fbLoginID);
	}

	/**
	 * Forwards only the "state" field of the JSON msg.
	 */
	private void reportUserABTestState(final String msg) {
		JSONObject data = JSON.parseObject(msg);
		String ab = data.getString("state");
		HwAdsInterface.HwAnalyticsUserABTestState(ab);
	}

	/**
	 * Registers the callbacks once for each initSDK, through initReward.
	 */
	private void setRewardListener() {

		HwAdsInterface.setHwAdsRewardedVideoListener(new HwAdsRewardVideoListener() {


			@Override
			public void onRewardedVideoStarted() {
			}

			@Override
			public void onRewardedVideoCompleted() {
				Log.i(TAG, "HWMgr 激励奖励下发");
				isReward = true;
				
			}

			// Reports "true" only when a completion fired since the last close, then resets both
			// flags so the next video starts from false.
			@Override
			public void onRewardedVideoClosed() {
				Log.i(TAG, "HWMgr 激励关闭");
				if(isReward)
				{
					Log.d(TAG, "HWMgr 观看完成发放奖励");
					PlatFormMgr.getInstance().sendMsgToGame(GameEventType.VIDEO_CLOSE.getValue(), "true");
				}
				else
				{
					Log.d(TAG, "HWMgr 中途退出不发放奖励");
					PlatFormMgr.getInstance().sendMsgToGame(GameEventType.VIDEO_CLOSE.getValue(), "false");
				}
				isReward = false;
				isADLoadSuccess = false;
			}

			@Override
			public void onRewardedVideoLoadSuccess() {
                Log.i(TAG, "HWMgr 激励加载成功了");
				isADLoadSuccess = true;

			}

			@Override
			public void onRewardedVideoLoadFailure() {
				Log.i(TAG, "HWMgr 激励加载失败");
				isADLoadSuccess = false;
			}

			// Hops to the UI thread and reports code "103" as the message.
			@Override
			public void onRewardedVideoPlaybackError() {
				((AppActivity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "HWMgr 激励播放失败");
						PlatFormMgr.getInstance().sendMsgToGame(GameEventType.VIDEO_ERROR.getValue(), "103");
					}
				});
			}


            // Sends the click event name as both the event type and the payload.
            @Override
            public void onRewardedVideoClicked() {
				((AppActivity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "HWMgr 激励视频被点击");
						PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_REWARDAD_CLICK.getValue(), GameEventType.HW_SDK_REWARDAD_CLICK.getValue());
					}
				});
                
            }
		});
	}
	private void showGDPR() {
		HwAdsInterface.presentCMPForm();
	}
	/**
	 * Takes one of three paths. Before init, the request is cached. Once the "hasGetABTest" marker
	 * exists, the value is queried at once. Otherwise a one-shot Timer queries after _abDelayTime
	 * seconds and then writes the marker, so later runs answer immediately. Either way, an empty
	 * or null value is reported as "noABTest", and checkGDPR follows each reply.
	 */
	private void startABTest(String msg) {

		if(msg != null)
		{
			JSONObject data = JSON.parseObject(msg);
			// getIntValue yields 0 when delayTime is missing, which makes the timer fire without
			// delay.
			int delayTime = data.getIntValue("delayTime");
			_abDelayTime = delayTime;
		}
		if (_isInitSDKFinish)
		{
			if(_storageHelper.contain("hasGetABTest"))
			{
				String abValue = HwAdsInterface.HwABTestValue();
				if(abValue != null && abValue.length() > 0)
				{
					PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), abValue);
				}
				else
				{
					PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), "noABTest");
				}
				checkGDPR();
			}
			else
			{
				((AppActivity)mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The TimerTask runs on the Timer's own background thread, not the UI
						// thread; sendMsgToGame moves the reply to the GL thread.
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								String abValue = HwAdsInterface.HwABTestValue();
								if(abValue != null && abValue.length() > 0)
								{
									PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), abValue);
								}
								else
								{
									PlatFormMgr.getInstance().sendMsgToGame(GameEventType.HW_SDK_AB_TEST_RESP.getValue(), "noABTest");
								}
								checkGDPR();
								// The marker is written only after the reply, so a query that
								// never runs leaves the delayed path in place for the next
								// request.
								_storageHelper.put("hasGetABTest", "hasGetABTest");
								// One-shot: ends the timer's thread once this task is done.
								timer.cancel();
							}
						}, _abDelayTime*1000);
					}
				});
			}
		}
		else
		{
			_cacheList.add(GameEventType.HW_SDK_AB_TEST_REQ.getValue());
		}
	}

	/**
	 * Expects an envelope {eventType, msg}, where msg is usually itself a JSON string. Parsing
	 * happens on the caller's thread and dispatch on the UI thread. An unknown eventType is
	 * ignored, while a missing eventType makes the equals call throw inside run.
	 */
	public void handleGameEvent(String msg)
	{
		Log.i(TAG, "HWMgr handleGameEvent msg = " + msg);
		JSONObject data = JSON.parseObject(msg);
		final String eventType = data.getString("eventType");
		final String msgr = data.getString("msg");
		((AppActivity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(eventType.equals(GameEventType.HW_SDK_INITSDK.getValue()))
				{
					initSDK(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_SHOWREWARD.getValue()))
				{
					showRewardAD(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_REPORT_ADJUST.getValue()))
				{
					reportAdjustPoint(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_REPORT_PURCHASE.getValue()))
				{
					reportPurchasePoint(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_SHOW_GDPR.getValue()))
				{
					showGDPR();
				}
				else if(eventType.equals(GameEventType.HW_SDK_AB_TEST_REQ.getValue()))
				{
					startABTest(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_CHECK_GDPR_REQ.getValue()))
				{
					checkGDPR();
				}
				else if(eventType.equals(GameEventType.HW_SDK_REPORT_USER_AB_TEST_STATE.getValue()))
				{
					reportUserABTestState(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_USER_ADJUSTID_REQ.getValue()))
				{
					checkADJustID();
				}
				else if(eventType.equals(GameEventType.HW_SDK_REPORT_FB_EMAIL_ID.getValue()))
				{
					reportFBEmailIDToHWSDK(msgr);
				}
				else if(eventType.equals(GameEventType.HW_SDK_REPORT_EVENT_FB_EMAIL_ID.getValue()))
				{
					dataPointToHwSDK(msgr);
				}
			}
		});
	}

	private static HWMgr instance = null;
	
    /**
     * Must precede handleGameEvent. Calling it again resets the init flag and replaces the cache,
     * which drops any pending requests. Preferences are kept in the named SharedPreferences file.
     */
    public void preInit(Context context) 
    {
		mContext = context;
        packageName = mContext.getPackageName();
		_isInitSDKFinish = false;
		_cacheList = new ArrayList<>();
		_storageHelper = new SharedPreferencesHelper(context, "com_wrkj_cssc_hwsdk");
    }
    
    public void init(String msg)
  	{

  	}

	/**
	 * Passes msg through raw, without JSON parsing, as the first argument.
	 */
	public void reportAdjustPoint(String msg) {
		HwAdsInterface.HwAnalyticsUserNew(msg, "", "", "");
	}

	/**
	 * orderID goes into the signature argument; price and currency stay strings, with a fixed
	 * "HwPurchase" label and 0.
	 */
	public void reportPurchasePoint(String msg) {
		JSONObject data = JSON.parseObject(msg);
		String token = data.getString("token");
		String signature = data.getString("orderID");
		String productID = data.getString("productID");
		String currency = data.getString("currency");
		String price = data.getString("price");
		HwAdsInterface.HwAnalyticsPurchaseSecondVerify("HwPurchase", price, currency, token, productID, 0, signature, "");
	}
	private void showRewardAD(String msg) {

		PlatFormMgr.getInstance().sendMsgToGame(GameEventType.VIDEO_CLOSE.getValue(), "true");
	}
}
