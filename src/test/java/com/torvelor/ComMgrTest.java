/*
 * Drives each ComMgr action through a game event and reads its effect from Robolectric's shadows:
 * the clipboard, started intents, the connectivity manager, the latest dialog and the vibrator.
 * Replies to the game are read with received.
 */
package com.torvelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ComMgrTest extends GameTestBase
{
	private void com(String eventType, String msg)
	{
		send("SDK_TYPE_COM", eventType, msg);
	}

	private void setActiveNetwork(NetworkInfo info)
	{
		// Replaces the active network that the shadow connectivity manager reports; null means no
		// network.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	@Test
	public void copyPutsTheMsgOnTheClipboard()
	{
		com("COM_SDK_COPY", "invite-42");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads back the primary clip's first item, where copy put the msg.
		assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void systemShareOpensTheShareSheetWithTheText()
	{
		com("COM_SDK_SYSTEM_SHARE", "come play");
		// The started intent is the chooser, which carries the send intent as its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("come play", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void openGooglePlayAndSettingsOpenThisAppsPages()
	{
		com("COM_SDK_OPEN_GOOGLEPAY", "");
		com("COM_SDK_OPEN_SET_PERMISSION_REQ", "");

		// getNextStartedActivity hands back the latest start first, so the settings intent comes
		// out before the store one even though it was sent second.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// Both pages use the test app's package name, com.torvelor.
		assertEquals("package:com.torvelor", settings.getDataString());
		assertEquals("market://details?id=com.torvelor", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void networkTypeAnswersWifiMobileOrNone()
	{
		// Each step sets the network and then asks; ShadowNetworkInfo builds a NetworkInfo with
		// the given type and state.
		setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		com("COM_SDK_NETWORK_TYPE_REQ", "");
		setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		com("COM_SDK_NETWORK_TYPE_REQ", "");
		// A disconnected Wi-Fi network answers "none", just as no network at all does.
		setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		com("COM_SDK_NETWORK_TYPE_REQ", "");
		setActiveNetwork(null);
		com("COM_SDK_NETWORK_TYPE_REQ", "");

		// One reply per request, in the order sent.
		assertEquals(Arrays.asList("wifi", "mobile", "none", "none"), received("COM_SDK_NETWORK_TYPE_RESP"));
	}

	@Test
	public void alertShowsTheMsgWithAnOkButton()
	{
		com("COM_SDK_SHOW_ALERT_TIP_NOTIFY", "Server busy");
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Server busy", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void vibrateRunsForTheMsgMilliseconds()
	{
		com("COM_SDK_VIBATE", "200");
		assertEquals(200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void otherComEventsAreIgnored()
	{
		// COM_SDK_GAMESTUCK_CHECK_START is not handled by ComMgr, so it sends no reply.
		com("COM_SDK_GAMESTUCK_CHECK_START", "");
		com("COM_SDK_FILE_CACHE_PATH_REQ", "");
		assertEquals(Collections.singletonList(activity.getCacheDir().getAbsolutePath()), received("COM_SDK_FILE_CACHE_PATH_RESP"));
		// There is one script in total, the cache path reply, so the unhandled event sent nothing.
		assertEquals(1, scripts().size());
	}
}
