/*
 * Acts as the hub between the Cocos JS game and the native SDK managers. init stores the Context
 * and calls preInit on every manager before any init runs, and the lifecycle methods fan pause,
 * resume and activity results out to the managers. The game calls the static handleGameEvent,
 * which routes by SDK type to a manager's own handleGameEvent. Managers answer through
 * sendMsgToGame, which escapes both strings and evaluates an eventCenter.emit call on the GL
 * thread. sendMsgToGame and facebookHashKey read the context through the singleton, so init must
 * run first.
 */
package com.torvelor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class PlatFormMgr 
{
	private Context mContext = null;

	/**
	 * From Android 9, WebView needs a separate data directory suffix in each process; the suffix
	 * is set only when the current process name differs from the package name, which is the main
	 * process's name.
	 */
	private static void checkWebviewProcess(Context context)
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName(context);
			String packageName = context.getPackageName();
			if (!packageName.equals(processName)) {
				WebView.setDataDirectorySuffix(processName);
			}
		}
	}
	/**
	 * Logs the Base64 of the SHA-1 digest of each signing certificate, using the singleton's
	 * context.
	 */
	private static void facebookHashKey(){
		try {
			PackageInfo info = mInstance.mContext.getPackageManager().getPackageInfo(mInstance.mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}


	public static PlatFormMgr getInstance()
	{
		if(null == mInstance)
		{
			// 初始化
			mInstance = new PlatFormMgr();
		}
		return mInstance;
	}

	/**
	 * Finds the current pid among the running processes; returns null for a null context or when
	 * no entry matches.
	 */
	private static String getProcessName(Context context) {
		if (context == null) return null;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == android.os.Process.myPid()) {
				return processInfo.processName;
			}
		}
		return null;
	}
	// 游戏向原生层发送消息时调用
	public static String handleGameEvent(String eventType, String msg)
	{
		// The first matching branch wins. USER_LOGOUT fans out to two managers with the same msg,
		// and unmatched types are ignored.
		System.out.println("收到游戏消息！！！！！！！！！！！！" + eventType);
		System.out.println(eventType);

		String log = String.format(Locale.getDefault(), "eventType: %s, msg: %s", eventType, msg);
		System.out.println(log);

		// 这块自行修改调用对应函数
		if(eventType.equals(GameEventType.SDK_TYPE_HW.getValue()))
		{
			HWMgr.getInstance().handleGameEvent(msg);
		}
		else if(eventType.equals(GameEventType.SDK_TYPE_GOOGLEIAP.getValue()))
		{
			GoogleIAP.getInstance().handleGameEvent(msg);
		}
		else if(eventType.equals(GameEventType.SDK_TYPE_ADJUST.getValue()))
		{
			AdjustMgr.getInstance().handleGameEvent(msg);
		}
		else if(eventType.equals(GameEventType.USER_LOGOUT.getValue()))
		{
			FacebookMgr.getInstance().logOut(msg);
			GoogleMgr.getInstance().logOut(msg);
		}
		else if(eventType.equals(GameEventType.SDK_TYPE_COM.getValue()))
		{
			ComMgr.getInstance().handleGameEvent(msg);

		}
		else if(eventType.equals(GameEventType.SDK_TYPE_GOOGLE.getValue()))
		{
			GoogleMgr.getInstance().handleGameEvent(msg);

		}
		else if(eventType.equals(GameEventType.SDK_TYPE_GOOGLEIAP.getValue()))
		{
			GoogleIAP.getInstance().handleGameEvent(msg);

		}
		else if(eventType.equals(GameEventType.SDK_TYPE_FACEBOOK.getValue()))
		{
			FacebookMgr.getInstance().handleGameEvent(msg);
		}
		else if (eventType.equals(GameEventType.SDK_TYPE_FIREBASE.getValue()))
		{
			FireBaseMgr.getInstance().handleGameEvent(msg);
		}
		// The return is always empty; replies reach the game asynchronously through sendMsgToGame.
		return "";
	}

	public void exitGame()
	{
		GoogleIAP.getInstance().exitGame();
	}

	/**
	 * Every manager receives its Context through preInit before any manager's init runs.
	 */
	public void init(Context context)
	{
		mContext = context;
		checkWebviewProcess(mContext);
		AdjustMgr.getInstance().preInit(context);
		HWMgr.getInstance().preInit(context);
		GoogleIAP.getInstance().preInit(context);
		FireBaseMgr.getInstance().preInit(context);
		ComMgr.getInstance().preInit(context);
		GoogleMgr.getInstance().preInit(context);
		FacebookMgr.getInstance().preInit(context);

		AdjustMgr.getInstance().init("");
		FireBaseMgr.getInstance().init("");
		HWMgr.getInstance().init("");
		GoogleIAP.getInstance().init();
		ComMgr.getInstance().init("");
		GoogleMgr.getInstance().init("");
		FacebookMgr.getInstance().init("");

	}

    /**
     * Both managers receive every result; this class does not filter by requestCode.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	GoogleMgr.getInstance().onActivityResult(requestCode, resultCode, data);
    	FacebookMgr.getInstance().onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Set lazily by getInstance; the static helpers read mContext through it.
	 */
	private static PlatFormMgr mInstance;

    public void pause()
    {
		GoogleIAP.getInstance().onPause();
		AdjustMgr.getInstance().onPause();
		ComMgr.getInstance().enterBack();
    }
    public void resume() 
    {
		GoogleIAP.getInstance().onResume();
		AdjustMgr.getInstance().onResume();
		ComMgr.getInstance().enterFront();
    }

	// 转义后放入JS单引号字符串中
	private static String escapeJs(String value)
	{
		// Backslashes are escaped first, so the backslashes added for quotes are not doubled
		// again: it's becomes it\'s. A null returned here is printed by String.format as null, so
		// the JS receives the string 'null'.
		if (value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
    
    /**
     * Uses the singleton's context rather than this. For eventType "a" and msg "x'y", it evaluates
     * eventCenter.emit('a', 'x\'y').
     */
    public void sendMsgToGame(final String eventType, final String msg)
    {
		((AppActivity)mInstance.mContext).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				String log = String.format(Locale.getDefault(), "eventType: %s, msg: %s", eventType, msg);
				System.out.println(log);
				// 在GL线程中执行JS
				Cocos2dxJavascriptJavaBridge.evalString(String.format("eventCenter.emit('%s', '%s')", escapeJs(eventType), escapeJs(msg)));
			}
		});
    }
}
