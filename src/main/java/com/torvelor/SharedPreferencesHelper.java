/*
 * Wraps one app-private SharedPreferences file chosen by name, to test for a key and store string
 * values.
 */
package com.torvelor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences of string values.
 */
public class SharedPreferencesHelper
{
	private SharedPreferences mPreferences = null;

	public SharedPreferencesHelper(Context context, String name)
	{
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public boolean contain(String key)
	{
		return mPreferences.contains(key);
	}

	public void put(String key, String value)
	{
		// apply writes to disk in the background, though contain sees the value at once.
		mPreferences.edit().putString(key, value).apply();
	}
}
