package com.cymevia.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values that ad pages store through the page bridge, kept apart for each widget type and
 * lifetime.
 */
public class SdkCookieManager {

	private static final String STORAGE_PREFIX = "SdkCookies_";

	private static SharedPreferences getStorage(Context context, String widgetType, StorageLife life) {
		// One preferences file per lifetime and widget type. Renaming a StorageLife constant moves
		// its values to a new, empty file.
		return context.getSharedPreferences(STORAGE_PREFIX + life.name() + "_" + widgetType, Context.MODE_PRIVATE);
	}

	public static void setValue(Context context, String widgetType, StorageLife life, String key, String value) {
		// apply writes to disk later, but a getValue right after still sees the new value.
		getStorage(context, widgetType, life).edit().putString(key, value).apply();
	}

	/**
	 * @return the stored value, or null
	 */
	public static String getValue(Context context, String widgetType, StorageLife life, String key) {
		return getStorage(context, widgetType, life).getString(key, null);
	}

	/**
	 * Clears every value stored for the widget type with that lifetime.
	 */
	public static void resetStorage(Context context, String widgetType, StorageLife life) {
		// Only that one file is cleared. Other lifetimes and widget types keep their values.
		getStorage(context, widgetType, life).edit().clear().apply();
	}
}
