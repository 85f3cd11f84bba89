/*
 * Each overload opens the default preferences for the context and reads or writes one typed value
 * under a key. The getters return the given default when the key is absent. Each setter and
 * clearAll commits its change at once.
 */
package com.oblevex.commons.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default shared preferences, the same store that
 * CommonPrefUtils reads pref_local_times from.
 */
public class SettingUtils {

	private static SharedPreferences getPreferences(Context context) {
		// Every call resolves the same per-app default store, so a value written here is seen by
		// every reader of that store.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String get(Context context, String key, String defaultValue) {
		// If a key was stored under another type, these getters throw ClassCastException rather
		// than return the default.
		return getPreferences(context).getString(key, defaultValue);
	}

	public static boolean get(Context context, String key, boolean defaultValue) {
		return getPreferences(context).getBoolean(key, defaultValue);
	}

	public static int get(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static void set(Context context, String key, String value) {
		// commit writes synchronously and returns a success flag, which is dropped here.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void set(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void set(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static void clearAll(Context context) {
		getPreferences(context).edit().clear().commit();
	}
}
