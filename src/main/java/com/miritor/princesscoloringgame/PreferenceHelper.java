/*
 * Reads and writes integer settings in one private preferences file, which is opened again on each
 * call.
 */
package com.miritor.princesscoloringgame;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings kept in SharedPreferences, so they survive a restart.
 */
public class PreferenceHelper
{
	private static final String PREFS_NAME = "PreferenceHelperPrefs";

	public static int getInt(Context context, String key)
	{
		// A key that was never written reads as 0.
		return prefs(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value)
	{
		// commit writes the value before returning.
		prefs(context).edit().putInt(key, value).commit();
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
