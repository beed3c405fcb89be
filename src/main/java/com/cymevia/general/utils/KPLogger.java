/*
 * A thin wrapper over android.util.Log. Every message goes through String.valueOf, so a null
 * message logs as "null" instead of failing.
 */
package com.cymevia.general.utils;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. The forms without a tag log under DEFAULT_TAG.
 */
public class KPLogger {

	/**
	 * The tag used by the forms that take no tag.
	 */
	private static final String DEFAULT_TAG = "CymeVia";

	public static void d(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void d(String message) {
		d(DEFAULT_TAG, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void w(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}

	public static void w(String message) {
		w(DEFAULT_TAG, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void e(String message) {
		e(DEFAULT_TAG, message);
	}
}
