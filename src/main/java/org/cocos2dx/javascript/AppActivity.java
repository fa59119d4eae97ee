/*
 * Starts the platform layer when the game's activity is created and forwards pause, resume and
 * activity results to it.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.torvelor.PlatFormMgr;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The app's activity. It starts the platform layer and hands it the activity's lifecycle and the
 * results of the screens it starts.
 */
public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the activity is already created when the managers receive
		// it as their context.
		PlatFormMgr.getInstance().init(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		PlatFormMgr.getInstance().pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		PlatFormMgr.getInstance().resume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Login screens started by the managers report back through here.
		PlatFormMgr.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
