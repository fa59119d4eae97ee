/*
 * Base for the tests. Before each test it captures printed game scripts, resets the libraries'
 * static settings, clears every manager singleton and starts AppActivity through Robolectric.
 * Tests then send events with send, which idles the main looper so posted UI work runs. They read
 * replies with received, onlyReceived or awaitReceived from the captured scripts, or read logged
 * messages with logs and connectAttempts.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.hw.hwadssdk.HwAdsInterface;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does and plays the game's side: events go in through
 * PlatFormMgr.handleGameEvent, and what the game receives is read off the engine stand-in's
 * printed scripts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	/**
	 * Every script that reaches the game starts with this text; only such lines are kept.
	 */
	private static final String EMIT = "eventCenter.emit('";
	/**
	 * Copy-on-write, because lines may be printed from other threads while received iterates, as
	 * awaitReceived expects.
	 */
	private final List<String> scripts = new CopyOnWriteArrayList<>();
	private PrintStream systemOut;
	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	@Before
	public void startAfresh()
	{
		systemOut = System.out;
		// Autoflushing, and it passes every line on to the real output. Only println(String) is
		// captured; other print methods go through unrecorded.
		System.setOut(new PrintStream(systemOut, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith(EMIT)) {
					scripts.add(line);
				}
				super.println(line);
			}
		});
		// The stand-ins keep static state across tests in Robolectric's sandbox: each test begins
		// with their defaults.
		HwAdsInterface.setHwABTestValue(null);
		HwAdsInterface.setPrivacySettingsButtonEnabled(false);
		Adjust.setAdid(null);
		BillingClient.setNextPurchaseResult(1);
		BillingClient.setProductDetailsSupported(true);
		BillingClient.setServiceDisconnected(false);
		GoogleApiAvailability.getInstance().setStatus(ConnectionResult.SUCCESS);
		AccessToken.setCurrentAccessToken(null);
		GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
		// Starts last, so the captured stream and the reset settings are in place for what the app
		// does at startup.
		startApp();
	}

	@After
	public void restoreOut()
	{
		// Without this, the next test's stream would wrap this one.
		System.setOut(systemOut);
	}

	/**
	 * The managers keep static state, which outlives one test in Robolectric's sandbox: each start
	 * begins with new ones, as a new process would.
	 */
	protected void startApp()
	{
		for (Class<?> manager : new Class<?>[] {PlatFormMgr.class, HWMgr.class, GoogleIAP.class, GoogleMgr.class,
				AdjustMgr.class, FireBaseMgr.class, FacebookMgr.class, ComMgr.class}) {
			clearSingleton(manager);
		}
		// setup runs create, start and resume, so AppActivity.onCreate initializes the platform
		// layer.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		// Runs the work posted during startup before the test goes on.
		idle();
	}

	private static void clearSingleton(Class<?> manager)
	{
		try {
			for (Field field : manager.getDeclaredFields()) {
				// Only the static field whose type is the class itself, the singleton, is cleared;
				// getInstance then builds a new one.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == manager) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Sends {"eventType":eventType,"msg":msg} under sdkType, then runs what the main looper has due. */
	protected void send(String sdkType, String eventType, String msg)
	{
		Map<String, String> event = new HashMap<>();
		event.put("eventType", eventType);
		event.put("msg", msg);
		// The msg becomes a JSON string value, so fastjson escapes any quotes in it.
		PlatFormMgr.handleGameEvent(sdkType, JSON.toJSONString(event));
		// Runs whatever the event posted to the main looper before the test checks results.
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The scripts the game received, each as eventCenter.emit('TYPE', 'msg'). */
	protected List<String> scripts()
	{
		return scripts;
	}

	/** The msgs the game received under eventType, in order. */
	protected List<String> received(String eventType)
	{
		String prefix = EMIT + eventType + "', '";
		List<String> msgs = new ArrayList<>();
		for (String script : scripts) {
			if (script.startsWith(prefix)) {
				// Strips the prefix and the closing two characters: eventCenter.emit('X', 'abc')
				// gives abc.
				msgs.add(script.substring(prefix.length(), script.length() - 2));
			}
		}
		return msgs;
	}

	/** The one msg the game received under eventType. */
	protected String onlyReceived(String eventType)
	{
		List<String> msgs = received(eventType);
		// The failure message lists what arrived, for the case of zero or several.
		assertEquals(msgs.toString(), 1, msgs.size());
		return msgs.get(0);
	}

	/** A JSON object, to compare whatever the key order. */
	protected static Map<String, Object> json(String text)
	{
		return JSON.parseObject(text);
	}

	/** Waits up to five seconds for a msg under eventType from another thread. */
	protected List<String> awaitReceived(String eventType) throws InterruptedException
	{
		// Up to 100 checks 50 ms apart, about five seconds; an empty list after that means nothing
		// came.
		for (int i = 0; i < 100 && received(eventType).isEmpty(); i++) {
			Thread.sleep(50);
		}
		return received(eventType);
	}

	/** How often GoogleIAP has started to connect to Google Play. */
	protected static int connectAttempts()
	{
		int attempts = 0;
		for (String msg : logs("GoogleIAP")) {
			// Each attempt logs one message containing this text.
			attempts += msg.contains("connectGooglePlay,connectTimesIndex") ? 1 : 0;
		}
		return attempts;
	}

	/** The messages logged under tag. */
	protected static List<String> logs(String tag)
	{
		List<String> msgs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			msgs.add(item.msg);
		}
		return msgs;
	}
}
