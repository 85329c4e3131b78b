/*
 * Persists one screen name in a private shared preferences file. save writes it, restore reads it
 * back or returns null when none was saved, and clear empties the whole file.
 */
package com.dratatra.twitter;

import android.content.Context;
import android.content.SharedPreferences;

public class TwitterSessionStore {
	private static final String KEY = "twitter_session";
	private static final String SCREENNAME = "twitter_screenname";

	public static boolean save(String screenName, Context context) {
		SharedPreferences pref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(SCREENNAME, screenName);
		// commit writes synchronously and returns false if the write failed.
		return editor.commit();
	}

	public static String restore(Context context) {
		SharedPreferences pref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return pref.getString(SCREENNAME, null);
	}

	public static void clear(Context context) {
		
		SharedPreferences pref = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in this preferences file, not just the screen name.
		editor.clear();
		editor.commit();
		
	}
}
