/*
 * Carries out device requests from the game. handleGameEvent parses the JSON message, then on the
 * UI thread picks one action by eventType and passes it the msg string. Most actions start a
 * system screen or service through the stored context. The network-type and cache-path requests
 * instead answer the game through PlatFormMgr.sendMsgToGame, each with its own reply event type.
 */
package com.torvelor;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.cocos2dx.javascript.AppActivity;

/**
 * Device services for the game: clipboard, share, store page, network type, cache folder, alert,
 * settings screen and vibration. Call preInit first, then init, then game events.
 */
public class ComMgr
{
	/**
	 * Set by preInit. It is used both as a Context for system services and cast to AppActivity to
	 * start screens.
	 */
	private Context mContext = null;
	private String TAG = "ComMgr";

	public static ComMgr getInstance()
	{
		if(null == instance)
		{
			instance = new ComMgr();
		}
		return instance;
	}

	private void copy(String msg)
	{
		ClipboardManager clipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is always "text"; the game's msg is the clip's content.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", msg));
	}

	private void systemShare(String msg)
	{
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, msg);
		((AppActivity)mContext).startActivity(Intent.createChooser(send, null));
	}

	private void openGooglePlay()
	{
		Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
		((AppActivity)mContext).startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Answers "wifi", "mobile" for any other connected network, or "none".
	 */
	private void checkNetworkType()
	{
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		String type = "none";
		// A null info means there is no active network; a network that is present but not
		// connected also answers "none".
		if(info != null && info.isConnected())
		{
			type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		}
		PlatFormMgr.getInstance().sendMsgToGame(GameEventType.COM_SDK_NETWORK_TYPE_RESP.getValue(), type);
	}

	private void sendFileCachePath()
	{
		// The reply msg is the absolute path of the app's cache directory; the request's msg is
		// not read.
		PlatFormMgr.getInstance().sendMsgToGame(GameEventType.COM_SDK_FILE_CACHE_PATH_RESP.getValue(), mContext.getCacheDir().getAbsolutePath());
	}

	private void showAlert(String msg)
	{
		new AlertDialog.Builder(mContext)
			.setMessage(msg)
			.setPositiveButton("OK", null)
			.show();
	}

	private void openSetPermission()
	{
		// Opens the system's details screen for this app, where the user can change its
		// permissions; the Uri has the form package:com.torvelor.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", mContext.getPackageName(), null));
		((AppActivity)mContext).startActivity(intent);
	}

	/**
	 * msg is the vibration time in milliseconds.
	 */
	private void vibrate(String msg)
	{
		Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// msg must parse as a long, e.g. "200" vibrates for 200 ms.
		vibrator.vibrate(Long.parseLong(msg));
	}

	/**
	 * The dispatch runs on the UI thread. Event types not listed are dropped without any reply.
	 */
	public void handleGameEvent(String msg)
	{
		Log.i(TAG, "ComMgr handleGameEvent msg = " + msg);
		JSONObject data = JSON.parseObject(msg);
		final String eventType = data.getString("eventType");
		final String msgr = data.getString("msg");
		((AppActivity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(eventType.equals(GameEventType.COM_SDK_COPY.getValue()))
				{
					copy(msgr);
				}
				else if(eventType.equals(GameEventType.COM_SDK_SYSTEM_SHARE.getValue()))
				{
					systemShare(msgr);
				}
				else if(eventType.equals(GameEventType.COM_SDK_OPEN_GOOGLEPAY.getValue()))
				{
					openGooglePlay();
				}
				else if(eventType.equals(GameEventType.COM_SDK_NETWORK_TYPE_REQ.getValue()))
				{
					checkNetworkType();
				}
				else if(eventType.equals(GameEventType.COM_SDK_FILE_CACHE_PATH_REQ.getValue()))
				{
					sendFileCachePath();
				}
				else if(eventType.equals(GameEventType.COM_SDK_SHOW_ALERT_TIP_NOTIFY.getValue()))
				{
					showAlert(msgr);
				}
				else if(eventType.equals(GameEventType.COM_SDK_OPEN_SET_PERMISSION_REQ.getValue()))
				{
					openSetPermission();
				}
				else if(eventType.equals(GameEventType.COM_SDK_VIBATE.getValue()))
				{
					vibrate(msgr);
				}
			}
		});
	}

	private static ComMgr instance = null;

	public void preInit(Context context)
	{
		mContext = context;
	}

	/**
	 * init, enterBack and enterFront do nothing here.
	 */
	public void init(String msg)
	{

	}

	public void enterBack()
	{

	}

	public void enterFront()
	{

	}
}
