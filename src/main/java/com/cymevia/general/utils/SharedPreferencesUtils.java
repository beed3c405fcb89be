/*
 * Reads and writes single values in one private SharedPreferences file, which a helper opens on
 * each call. The boolean and string methods return false or null, or skip the write, when the
 * context or key is null, and they swallow any exception. The long and session methods have no
 * such guards. Writes use apply, except saveSession, which writes a long and a string in one
 * commit.
 */
package com.cymevia.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

	/**
	 * Every method here uses this file name; changing it would leave earlier saved values unread.
	 */
	private static final String SDK_SHARED_PREFERENCES_FILE_NAME = "SDK_SHARED_PREFERENCES_FILE_NAME";

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SDK_SHARED_PREFERENCES_FILE_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns true only when the key is stored, whatever its value type; it returns false on null
	 * input or on any error.
	 */
	public static boolean hasBooleanSharedPreferencesData(Context context,
			String key) {
		boolean isDataFound = false;
		if (context != null && key != null)
			try {
				isDataFound = getSharedPreferences(context).contains(key);
			} catch (Exception ex) {

			}
		return isDataFound;
	}

	/**
	 * A missing key and a stored false both give false.
	 */
	public static boolean loadBooleanValue(Context context, String key) {
		boolean savedValue = false;
		if (context != null && key != null)
			try {
				savedValue = getSharedPreferences(context)
						.getBoolean(key, false);
			} catch (Exception ex) {

			}
		return savedValue;
	}

	/**
	 * Needs a non-null context; defaultValue is returned when the key is absent.
	 */
	public static long loadLongValue(Context context, String key,
			long defaultValue) {
		return getSharedPreferences(context).getLong(key, defaultValue);
	}

	public static String loadStringValue(Context context, String key) {
		String savedValue = null;
		if (context != null && key != null)
			try {
				savedValue = getSharedPreferences(context).getString(key, null);
			} catch (Exception ex) {

			}
		return savedValue;
	}

	/**
	 * A null context or key does nothing; the removal is written with apply, off the calling
	 * thread.
	 */
	public static void removeSharedPreferencesData(Context context, String key) {
		if (context != null && key != null) {
			SharedPreferences.Editor prefsPrivateEditor = getSharedPreferences(context)
					.edit();
			prefsPrivateEditor.remove(key);
			prefsPrivateEditor.apply();
		}
	}

	public static void saveBooleanValue(Context context, String key,
			boolean value) {
		if (context != null)
			try {
				SharedPreferences prefsPrivate = getSharedPreferences(context);
				if (key != null) {
					SharedPreferences.Editor prefsPrivateEditor = prefsPrivate
							.edit();
					prefsPrivateEditor.putBoolean(key, value);
					prefsPrivateEditor.apply();
				}
			} catch (Exception ex) {

			}
	}

	public static void saveLongValue(Context context, String key,
			long countValue) {
		SharedPreferences.Editor prefsPrivateEditor = getSharedPreferences(
				context).edit();
		prefsPrivateEditor.putLong(key, countValue);
		prefsPrivateEditor.apply();
	}

	/**
	 * Uses commit, so both values are written to disk together before the method returns, unlike
	 * the savers that use apply.
	 */
	protected static void saveSession(Context context, String key1, long value1,
			String key2, String value2) {
		SharedPreferences.Editor prefsPrivateEditor = getSharedPreferences(
				context).edit();
		prefsPrivateEditor.putLong(key1, value1);
		prefsPrivateEditor.putString(key2, value2);
		prefsPrivateEditor.commit();
	}

	/**
	 * Passing a null value to putString removes the key.
	 */
	public static void saveStringValue(Context context, String key,
			String value) {
		if (context != null) {
			SharedPreferences prefsPrivate = getSharedPreferences(context);
			if (key != null) {
				try {
					SharedPreferences.Editor prefsPrivateEditor = prefsPrivate
							.edit();
					prefsPrivateEditor.putString(key, value);
					prefsPrivateEditor.apply();
				} catch (Exception ex) {

				}
			}
		}
	}

}
